/*
 * Stand-in for the remote translation services: DeepL v2, Google Translate v2 and the vendor's
 * evaluation service, behind one local HTTP server. It cannot translate: each text comes back
 * marked with its target language, e.g. "[DE] Hello", after the glossary's entries were applied.
 * Requests arrive as /HOST/PATH, as sent by the host's RequestFactory with focuspro.remote.base set.
 * Start: RemoteServicesServer <port> <key>...; a DeepL key ending in ":fx" is a free key, and
 * "key#N" gives the key a quota of N characters.
 */
package focuspro.stubs;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Picks the service by the first path segment and passes on the rest as its path. Keys and their
 * quotas come from the constructor, and usage is counted per key in shared maps. spend is
 * synchronized, so the check of a key's quota and the update of its used count happen together.
 * The evaluation service registers a licence's quota on that licence's first call.
 */
public class RemoteServicesServer extends HttpServlet {
    private static final String DEEPL_FREE = "api-free.deepl.com";
    private static final String DEEPL_PAID = "api.deepl.com";
    private static final String GOOGLE = "translation.googleapis.com";
    private static final String EVALUATION = "evaluation-service.example";
    /** Characters the evaluation service translates per licence. */
    static final int EVALUATION_QUOTA = 10000;

    private final Map<String, Long> quotas = new ConcurrentHashMap<>();
    private final Map<String, Long> used = new ConcurrentHashMap<>();
    /**
     * Glossaries are shared by every key here, while DeepL keeps each account's glossaries apart.
     */
    private final Map<String, Map<String, Object>> glossaries = new ConcurrentHashMap<>();
    private final Map<String, String> glossaryEntries = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final ObjectMapper json = new ObjectMapper();
    private Server server;

    public RemoteServicesServer(String... keys) {
        for (String key : keys) {
            String[] parts = key.split("#", 2);
            quotas.put(parts[0], parts.length == 2 ? Long.parseLong(parts[1]) : Long.MAX_VALUE);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: RemoteServicesServer <port> <key>...");
            System.exit(2);
        }
        RemoteServicesServer services = new RemoteServicesServer(Arrays.copyOfRange(args, 1, args.length));
        services.start(Integer.parseInt(args[0]));
        System.out.println("Remote translation services stand-in listening on http://localhost:" + services.getPort());
        services.server.join();
    }

    public void start(int port) throws Exception {
        server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(this), "/*");
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] parts = request.getRequestURI().split("/", 3);
        String host = parts.length > 1 ? parts[1] : "";
        String path = parts.length > 2 ? "/" + parts[2] : "/";
        if (host.equals(DEEPL_FREE) || host.equals(DEEPL_PAID)) {
            deepl(host, path, request, response);
        } else if (host.equals(GOOGLE)) {
            google(path, request, response);
        } else if (host.equals(EVALUATION) && path.equals("/translate")) {
            evaluation(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void deepl(String host, String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String header = request.getHeader("Authorization");
        String key = header != null && header.startsWith("DeepL-Auth-Key ")
                ? header.substring("DeepL-Auth-Key ".length()) : request.getParameter("auth_key");
        if (key == null || !quotas.containsKey(key) || key.endsWith(":fx") != host.equals(DEEPL_FREE)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String method = request.getMethod();
        if (path.equals("/v2/usage")) {
            Map<String, Object> usage = new LinkedHashMap<>();
            usage.put("character_count", used.getOrDefault(key, 0L));
            usage.put("character_limit", quotas.get(key));
            write(response, 200, usage);
        } else if (path.equals("/v2/translate") && method.equals("POST")) {
            String[] texts = values(request, "text");
            if (!spend(key, texts)) {
                response.sendError(456, "Quota exceeded");
                return;
            }
            List<Map<String, String>> translations = new ArrayList<>();
            for (String text : texts) {
                // Every text reports EN as its source, while DeepL reports the language it
                // detected or the source_lang that was given.
                translations.add(Maps.map("detected_source_language", "EN",
                        "text", mark(request.getParameter("target_lang"), applyGlossary(request.getParameter("glossary_id"), text))));
            }
            write(response, 200, Maps.map("translations", translations));
        } else if (path.equals("/v2/glossary-language-pairs")) {
            List<Map<String, String>> pairs = new ArrayList<>();
            // Only these four pairs are listed, while DeepL supports many more.
            for (String[] pair : new String[][] {{"en", "de"}, {"de", "en"}, {"en", "fr"}, {"fr", "en"}}) {
                pairs.add(Maps.map("source_lang", pair[0], "target_lang", pair[1]));
            }
            write(response, 200, Maps.map("supported_languages", pairs));
        } else if (path.equals("/v2/glossaries") && method.equals("POST")) {
            write(response, 201, createGlossary(request));
        } else if (path.equals("/v2/glossaries")) {
            write(response, 200, Maps.map("glossaries", new ArrayList<>(glossaries.values())));
        } else if (path.startsWith("/v2/glossaries/")) {
            String[] glossaryPath = path.substring("/v2/glossaries/".length()).split("/");
            Map<String, Object> glossary = glossaries.get(glossaryPath[0]);
            if (glossary == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else if (glossaryPath.length == 2 && glossaryPath[1].equals("entries")) {
                response.setContentType("text/tab-separated-values;charset=UTF-8");
                response.getWriter().write(glossaryEntries.get(glossaryPath[0]));
            } else if (method.equals("DELETE")) {
                glossaries.remove(glossaryPath[0]);
                glossaryEntries.remove(glossaryPath[0]);
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                write(response, 200, glossary);
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private Map<String, Object> createGlossary(HttpServletRequest request) {
        String id = UUID.randomUUID().toString();
        // Entries are always read as tab-separated lines, and entries_format is ignored, which
        // DeepL uses to choose between TSV and CSV.
        String entries = request.getParameter("entries");
        Map<String, Object> glossary = new LinkedHashMap<>();
        glossary.put("glossary_id", id);
        glossary.put("name", request.getParameter("name"));
        glossary.put("ready", true);
        glossary.put("source_lang", request.getParameter("source_lang"));
        glossary.put("target_lang", request.getParameter("target_lang"));
        glossary.put("creation_time", Instant.now().toString());
        glossary.put("entry_count", entries.isEmpty() ? 0 : entries.split("\n").length);
        glossaries.put(id, glossary);
        glossaryEntries.put(id, entries);
        return glossary;
    }

    private String applyGlossary(String glossaryId, String text) {
        String entries = glossaryId == null ? null : glossaryEntries.get(glossaryId);
        if (entries == null) {
            return text;
        }
        for (String line : entries.split("\n")) {
            String[] entry = line.split("\t");
            if (entry.length == 2) {
                text = text.replace(entry[0], entry[1]);
            }
        }
        return text;
    }

    private void google(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String key = request.getParameter("key");
        if (key == null || !quotas.containsKey(key)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (path.equals("/language/translate/v2/languages")) {
            // The language list is always empty, while Google lists the languages it supports.
            write(response, 200, Maps.map("data", Maps.map("languages", new ArrayList<>())));
        } else if (path.equals("/language/translate/v2") && request.getMethod().equals("POST")) {
            List<Map<String, String>> translations = new ArrayList<>();
            for (String text : values(request, "q")) {
                translations.add(Maps.map("translatedText", mark(request.getParameter("target"), text),
                        "detectedSourceLanguage", "en"));
            }
            write(response, 200, Maps.map("data", Maps.map("translations", translations)));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** Answers a token on the first call of a licence and limitReached once its quota is spent. */
    private void evaluation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String license = request.getParameter("license_id");
        if (license == null || license.isEmpty()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String account = "evaluation:" + license;
        quotas.putIfAbsent(account, (long) EVALUATION_QUOTA);
        String[] texts = values(request, "text");
        Map<String, Object> result = new LinkedHashMap<>();
        boolean withinQuota = spend(account, texts);
        List<String> translations = new ArrayList<>();
        if (withinQuota) {
            for (String text : texts) {
                translations.add(mark(request.getParameter("target_lang"), text));
            }
        }
        result.put("translations", translations);
        result.put("usedCharacters", used.getOrDefault(account, 0L));
        result.put("maxCharacters", EVALUATION_QUOTA);
        result.put("limitReached", !withinQuota);
        String token = request.getParameter("token");
        if (token == null || token.isEmpty()) {
            result.put("token", tokens.computeIfAbsent(license, l -> UUID.randomUUID().toString()));
        }
        write(response, 200, result);
    }

    private synchronized boolean spend(String key, String[] texts) {
        long characters = Arrays.stream(texts).mapToLong(String::length).sum();
        long total = used.getOrDefault(key, 0L) + characters;
        if (total > quotas.get(key)) {
            return false;
        }
        used.put(key, total);
        return true;
    }

    private static String mark(String targetLanguage, String text) {
        // A missing target language gives "[NULL]" here, while DeepL and Google both reject a
        // translate request that has none.
        return "[" + String.valueOf(targetLanguage).toUpperCase() + "] " + text;
    }

    private static String[] values(HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        return values == null ? new String[0] : values;
    }

    private void write(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        json.writeValue(response.getWriter(), body);
    }

    /** Small map literals. */
    private static final class Maps {
        static <V> Map<String, V> map(String key, V value) {
            Map<String, V> map = new LinkedHashMap<>();
            map.put(key, value);
            return map;
        }

        static Map<String, String> map(String key1, String value1, String key2, String value2) {
            Map<String, String> map = map(key1, value1);
            map.put(key2, value2);
            return map;
        }
    }
}
