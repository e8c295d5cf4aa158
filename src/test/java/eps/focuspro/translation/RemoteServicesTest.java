/*
 * Drives the plugin's settings and translation REST endpoints against a remote translation server
 * that setUp starts with a fixed set of accepted keys, covering DeepL, Google and the evaluation
 * service. Each test starts the host itself, mostly with a valid licence, and then usually saves
 * keys as admin, because the saved keys decide which service answers. translate() then posts
 * CONTENT as tina. Translations are stored, so the later existing, pageTree and edit calls read
 * them back without the remote, even after it is stopped.
 */
package eps.focuspro.translation;

import com.sun.net.httpserver.HttpServer;

import eps.focuspro.HostTestSupport;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;

import focuspro.stubs.HttpRequestFactory;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs that call DeepL, Google and the evaluation service, here the local stand-in server.
 */
public class RemoteServicesTest extends HostTestSupport {
    /**
     * %s takes the api name. The two nodes, hashed h1 and h2, let each test check that a
     * translation sits on its own original; for example, index 1 must read [DE] Good morning.
     */
    private static final String CONTENT = "{\"pageId\": 102, \"spaceKey\": \"DOC\", \"targetLangKey\": \"de\", \"api\": \"%s\","
            + " \"textNodes\": [{\"originalText\": \"Hello world\", \"hash\": \"h1\"},"
            + " {\"originalText\": \"Good morning\", \"hash\": \"h2\"}]}";
    /**
     * path() gives a missing node instead of null, so a wrong path fails on the asserted value
     * rather than with an exception.
     */
    private final ObjectMapper json = new ObjectMapper();

    @Before
    public void setUp() throws Exception {
        // Runs before startHost in every test, so the host always meets a remote that already
        // knows these keys.
        startRemote("free-key:fx", "paid-key", "google-key", "tiny-key#5");
    }

    /**
     * Saves as admin with the evaluation service off and no allowed languages, so the saved keys
     * pick the service. An empty string leaves that service unset, as the Google-only test relies
     * on.
     */
    private Reply saveSettings(String deeplKey, String googleKey) throws Exception {
        return rest("POST", "/settings/global/save", "admin", "{\"deeplAuthKey\": \"" + deeplKey + "\", \"googleAuthKey\": \""
                + googleKey + "\", \"useEvalService\": false, \"allowedLanguages\": []}");
    }

    /**
     * Reads the persisted settings straight from the component, so the assertions see what the
     * save endpoint actually stored.
     */
    private GlobalSettings settings() {
        return host.getComponent(GlobalSettingsManager.class).load();
    }

    /**
     * Any non-200 reply fails the test with the reply in the message. Service errors still come
     * back as 200, with responseStatus and responseMessage in the body.
     */
    private JsonNode translate(String api) throws Exception {
        Reply reply = rest("POST", "/translation/translate", "tina", String.format(CONTENT, api));
        assertEquals(reply.toString(), 200, reply.status);
        return json.readTree(reply.body);
    }

    @Test
    public void savingSettingsDetectsTheDeeplApiAndChecksTheKeys() throws Exception {
        startHost();
        // A key ending in :fx must be detected as the free API, and a plain key as the paid one.
        assertEquals(200, saveSettings("free-key:fx", "").status);
        assertEquals(DeeplApi.FREE, settings().getDeeplApi());
        assertEquals(200, saveSettings("paid-key", "google-key").status);
        assertEquals(DeeplApi.PAID, settings().getDeeplApi());
        assertEquals(GoogleApi.BASIC, settings().getGoogleApi());

        // Reply's toString joins the status and the body, so this checks both the 400 and the
        // exact message.
        assertEquals("400 Please provide a valid DeepL authorisation key", saveSettings("wrong", "").toString());
        assertEquals("400 Please provide a valid Google authorisation key", saveSettings("", "wrong").toString());
        // A non-admin is refused with 403 even when the body is empty.
        assertEquals(403, rest("POST", "/settings/global/save", "tina", "{}").status);
    }

    @Test
    public void translatesOnceAndServesTheSecondCallFromTheDatabase() throws Exception {
        startHost(validLicense());
        saveSettings("paid-key", "google-key");
        JsonNode first = translate("deepl");
        assertEquals("[DE] Hello world", first.path("textNodes").path(0).path("translation").path("translationText").getTextValue());

        // With the remote stopped, the repeated request can only succeed from stored translations,
        // and it must return identical nodes.
        remote.stop();
        JsonNode second = translate("deepl");
        assertEquals(first.path("textNodes"), second.path("textNodes"));
        assertTrue(rest("GET", "/translation/existing/102", "tina", null).body.contains("\"de\""));
    }

    @Test
    public void translatesThroughGoogle() throws Exception {
        startHost(validLicense());
        saveSettings("", "google-key");
        assertEquals("[DE] Good morning", translate("google").path("textNodes").path(1).path("translation")
                .path("translationText").getTextValue());
    }

    @Test
    public void refusedKeysAndSpentQuotasComeBackAsTheMappedMessages() throws Exception {
        startHost(validLicense());
        // Translating the two texts with this key makes the remote report a spent quota, which
        // arrives as status 456 with the mapped message.
        saveSettings("tiny-key", "");
        JsonNode quota = translate("deepl");
        assertEquals(456, quota.path("responseStatus").getIntValue());
        assertEquals("Quota exceeded, the set character limit for your DeepL account has been reached",
                quota.path("responseMessage").getTextValue());

        // The restarted remote accepts only other-key, so the still-saved tiny-key is now refused
        // and mapped to 403.
        remote.stop();
        startRemote("other-key");
        JsonNode refused = translate("deepl");
        assertEquals(403, refused.path("responseStatus").getIntValue());
        assertEquals("Authorization for the DeepL api failed, please supply a valid auth-key",
                refused.path("responseMessage").getTextValue());
    }

    @Test
    public void aTextTheServiceLeavesUntranslatedDoesNotShiftTheOthers() throws Exception {
        startHost(validLicense());
        saveSettings("paid-key", "");
        // A DeepL that answers no translation for the first text it gets and marks the others.
        String[] skipped = new String[1];
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer deepl = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        deepl.createContext("/", exchange -> {
            List<String> translations = new ArrayList<>();
            // Reads the whole form body in one token, because \A never matches again, and walks
            // the parameters in the order they were sent.
            for (String parameter : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
                if (parameter.startsWith("text=")) {
                    String text = URLDecoder.decode(parameter.substring("text=".length()), "UTF-8");
                    if (translations.isEmpty()) {
                        skipped[0] = text;
                        // An explicit null keeps the answer array as long as the texts sent, so
                        // each later entry still matches its own text.
                        translations.add("{\"text\": null}");
                    } else {
                        translations.add("{\"text\": \"[DE] " + text + "\"}");
                    }
                }
            }
            byte[] body = ("{\"translations\": [" + String.join(", ", translations) + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        deepl.start();
        // Set before translate() so that this call's DeepL request reaches this server.
        System.setProperty(HttpRequestFactory.REMOTE_BASE, "http://localhost:" + deepl.getAddress().getPort());
        JsonNode translated;
        try {
            translated = translate("deepl").path("textNodes");
        } finally {
            // In finally, so that a failing translate does not leave the server running.
            deepl.stop(0);
        }
        // Loads what was stored for the same content, to prove the null was saved against the
        // skipped text and not moved onto its neighbour.
        JsonNode loaded = json.readTree(rest("POST", "/translation/existing", "tina", String.format(CONTENT, "deepl")).body).path("textNodes");
        for (JsonNode node : Arrays.asList(translated.path(0), translated.path(1), loaded.path(0), loaded.path(1))) {
            String original = node.path("originalText").getTextValue();
            // The plugin's sending order decides which text is skipped, so the expected value is
            // chosen per node: null for the skipped original, otherwise [DE] followed by the
            // original.
            assertEquals(original.equals(skipped[0]) ? null : "[DE] " + original,
                    node.path("translation").path("translationText").getTextValue());
        }
    }

    @Test
    public void pageTreeTitlesAreTranslatedAndLoaded() throws Exception {
        startHost(validLicense());
        saveSettings("paid-key", "");
        String tree = "{\"spaceKey\": \"DOC\", \"targetLangKey\": \"de\", \"api\": \"deepl\"}";
        // Titles come back in titleNodes, in the same translation shape as text nodes.
        JsonNode translated = json.readTree(rest("POST", "/translation/pageTree/translate", "tina", tree).body);
        assertEquals("[DE] Home", translated.path("titleNodes").path(0).path("translation").path("translationText").getTextValue());

        // A second, read-only call must return the stored titles; index 1 is expected to be Guide.
        JsonNode loaded = json.readTree(rest("POST", "/translation/pageTree/existing", "tina", tree).body);
        assertEquals("[DE] Guide", loaded.path("titleNodes").path(1).path("translation").path("translationText").getTextValue());
    }

    @Test
    public void aHandEditAddsANewVersion() throws Exception {
        startHost(validLicense());
        saveSettings("paid-key", "");
        // The stored row id of the first translation is the handle the edit call needs.
        int id = translate("deepl").path("textNodes").path(0).path("translation").path("databaseId").getIntValue();

        JsonNode edited = json.readTree(rest("POST", "/translation/updateTranslation", "tina",
                "{\"databaseId\": " + id + ", \"translation\": \"Hallo Welt\", \"spaceKey\": \"DOC\"}").body);
        // The new version is marked custom and credited to tina's key.
        assertTrue(edited.path("custom").getBooleanValue());
        assertEquals("key-tina", edited.path("creator").getTextValue());

        // Reloading must now serve the hand edit instead of the machine translation.
        JsonNode loaded = json.readTree(rest("POST", "/translation/existing", "tina", String.format(CONTENT, "deepl")).body);
        assertEquals("Hallo Welt", loaded.path("textNodes").path(0).path("translation").path("translationText").getTextValue());
    }

    @Test
    public void theEvaluationServiceTranslatesForALicence() throws Exception {
        startHost(validLicense());
        // No keys are saved here, so translate() below can only succeed through the evaluation
        // service, which the check must report as reachable and must give a token.
        assertEquals("{\"connectionUp\":true,\"translationAvailable\":true}",
                rest("GET", "/settings/global/evalServiceCheck", "admin", null).body);
        assertFalse(settings().getEvaluationToken().isEmpty());
        assertEquals("[DE] Hello world", translate("deepl").path("textNodes").path(0).path("translation")
                .path("translationText").getTextValue());
    }
}
