/*
 * Manages DeepL glossaries through the plugin's REST jobs, against a DeepL server started with a
 * paid key. setUp saves that key globally as admin and creates one glossary, Terms, mapping Hello
 * to Servus from English to German, keeping its id. The tests then carry it through global reads,
 * a rename that re-keys it, activation per space, and activation per page. The last test shows
 * that a page's active glossary is applied when the page is translated.
 */
package eps.focuspro.rest.glossary;

import eps.focuspro.HostTestSupport;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Global, space and page DeepL glossaries, against the stand-in DeepL server.
 */
public class GlossaryJobsTest extends HostTestSupport {
    private static final String GLOSSARY = "{\"name\": \"Terms\", \"entries\": [{\"sourceText\": \"Hello\","
            + " \"translationText\": \"Servus\"}], \"languagePair\": {\"source_lang\": \"en\", \"target_lang\": \"de\"}}";
    private final ObjectMapper json = new ObjectMapper();
    /**
     * The remote's id for the glossary created in setUp, read from glossary_id.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        startRemote("paid-key");
        startHost(validLicense());
        rest("POST", "/settings/global/save", "admin",
                "{\"deeplAuthKey\": \"paid-key\", \"googleAuthKey\": \"\", \"useEvalService\": false, \"allowedLanguages\": []}");
        id = read(rest("PUT", "/glossaries/deepl", "admin", GLOSSARY)).path("glossary_id").getTextValue();
    }

    /**
     * Asserts 200 first, with the whole reply as the message, then parses the body.
     */
    private JsonNode read(Reply reply) throws Exception {
        assertEquals(reply.toString(), 200, reply.status);
        return json.readTree(reply.body);
    }

    @Test
    public void globalGlossariesAreCreatedReadReKeyedAndDeleted() throws Exception {
        // Creating needs admin rights, while reading works for the plain user.
        assertEquals(403, rest("PUT", "/glossaries/deepl", "tina", GLOSSARY).status);
        assertEquals(id, read(rest("GET", "/glossaries/deepl", "tina", null)).path("glossaries").path(0).path("glossary_id").getTextValue());
        assertEquals("Terms", read(rest("GET", "/glossaries/deepl/" + id, "tina", null)).path("name").getTextValue());
        assertEquals("{\"entries\":[{\"sourceText\":\"Hello\",\"translationText\":\"Servus\"}]}",
                rest("GET", "/glossaries/deepl/" + id + "/entries", "admin", null).body);

        // The glossary is activated in DOC before re-keying, so the test can check that the
        // activation follows the new id.
        rest("PUT", "/glossaries/deepl/space/DOC/" + id, "admin", null);
        // Saving new entries under a new name yields a glossary with a fresh id. Reading the old
        // id then fails with 500.
        JsonNode rekeyed = read(rest("PUT", "/glossaries/deepl/" + id + "/entries?newName=Words", "admin",
                "[{\"sourceText\": \"Hello\", \"translationText\": \"Hallo\"}]"));
        String newId = rekeyed.path("glossary_id").getTextValue();
        assertNotEquals(id, newId);
        assertEquals("Words", rekeyed.path("name").getTextValue());
        assertEquals(500, rest("GET", "/glossaries/deepl/" + id, "admin", null).status);
        JsonNode space = read(rest("GET", "/glossaries/deepl/space/DOC", "tina", null)).path("glossaries");
        assertEquals(newId, space.path(0).path("id").getTextValue());
        assertTrue(space.path(0).path("isActive").getBooleanValue());

        // Deleting the new id removes it both from the global list and from DOC's list.
        assertEquals(200, rest("DELETE", "/glossaries/deepl/" + newId, "admin", null).status);
        assertEquals(0, read(rest("GET", "/glossaries/deepl", "admin", null)).path("glossaries").size());
        assertEquals(0, read(rest("GET", "/glossaries/deepl/space/DOC", "admin", null)).path("glossaries").size());
    }

    @Test
    public void spacesMarkTheirActiveGlossaries() throws Exception {
        assertFalse(read(rest("GET", "/glossaries/deepl/space/DOC", "tina", null)).path("glossaries").path(0).path("isActive").getBooleanValue());
        assertEquals(403, rest("PUT", "/glossaries/deepl/space/DOC/" + id, "tina", null).status);
        assertEquals(200, rest("PUT", "/glossaries/deepl/space/DOC/" + id, "admin", null).status);
        assertTrue(read(rest("GET", "/glossaries/deepl/space/DOC", "tina", null)).path("glossaries").path(0).path("isActive").getBooleanValue());
        // Blocking and unblocking a page in DOC leaves the space's activation in place.
        rest("POST", "/accessControl/spaceConfig/DOC/102", "admin", null);
        assertEquals(200, rest("DELETE", "/accessControl/spaceConfig/DOC/102", "admin", null).status);
        assertTrue(read(rest("GET", "/glossaries/deepl/space/DOC", "tina", null)).path("glossaries").path(0).path("isActive").getBooleanValue());
        assertEquals(200, rest("DELETE", "/glossaries/deepl/space/DOC/" + id, "admin", null).status);
        assertFalse(read(rest("GET", "/glossaries/deepl/space/DOC", "tina", null)).path("glossaries").path(0).path("isActive").getBooleanValue());
    }

    @Test
    public void aPagesActiveGlossaryIsListedAndSentWithTranslations() throws Exception {
        // A page without a source language gets a message instead of lists, and activating a
        // glossary on it fails with 500.
        assertEquals("No source language selected",
                read(rest("GET", "/glossaries/deepl/page/102", "tina", null)).path("message").getTextValue());
        assertEquals(500, rest("PUT", "/glossaries/deepl/page/102/" + id, "tina", null).status);

        rest("PUT", "/sourceLanguage/102", "tina", "{\"language\": \"en\", \"spaceKey\": \"DOC\", \"api\": \"Deepl\"}");
        // Lists are grouped by target language. There is one group, German, which matches the
        // glossary's target.
        JsonNode lists = read(rest("GET", "/glossaries/deepl/page/102", "tina", null)).path("glossaries");
        assertEquals(1, lists.size());
        assertEquals("de", lists.path(0).path("language").path("shortCut").getTextValue());
        assertFalse(lists.path(0).path("glossaries").path(0).path("isActive").getBooleanValue());

        // The plain user may activate on a page, unlike on a space, where they got 403.
        assertEquals(200, rest("PUT", "/glossaries/deepl/page/102/" + id, "tina", null).status);
        assertTrue(read(rest("GET", "/glossaries/deepl/page/102", "tina", null)).path("glossaries").path(0)
                .path("glossaries").path(0).path("isActive").getBooleanValue());

        JsonNode translated = read(rest("POST", "/translation/translate", "tina", "{\"pageId\": 102, \"spaceKey\": \"DOC\","
                + " \"targetLangKey\": \"de\", \"api\": \"deepl\", \"textNodes\": [{\"originalText\": \"Hello world\", \"hash\": \"h1\"}]}"));
        // The result shows Servus from the active glossary; the prefix and the rest of the text
        // come from the remote's own output.
        assertEquals("[DE] Servus world", translated.path("textNodes").path(0).path("translation").path("translationText").getTextValue());
    }
}
