/*
 * Drives the plugin through the hooks the host calls, over HTTP. setUp starts the remote
 * translation service, starts the host with a valid licence, and saves global settings that allow
 * German via DeepL and enable translated pages. Most tests first store a German translation of
 * page 102 through the translate job. They then trigger a hook (copy, trash, translated copy,
 * export, search, web items or action screens) and check its effect through the REST layer or the
 * host's components. Calls that send the cookie constant get German content; calls without it get
 * untranslated content or an error.
 */
package eps.focuspro.event;

import eps.focuspro.HostTestSupport;
import eps.focuspro.persistence.dao.MainDao;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What Confluence calls in the plugin: page events, the translated copy, export, the search
 * index, web item conditions and the configuration screens.
 */
public class HostHooksTest extends HostTestSupport {
    /**
     * Cookie that the translated-copy and export hooks read to pick the target language; it joins
     * the language shortcut and the API name.
     */
    private static final String COOKIE = "ectSelectedLanguage=de.deepl";

    @Before
    public void setUp() throws Exception {
        startRemote("paid-key");
        startHost(validLicense());
        // Indexing of translations starts on; the indexing test switches it off and back on
        // itself.
        saveSettings(true);
    }

    /**
     * Posts the whole global settings object as admin and asserts 200. Only the index flag varies,
     * so each call also re-sends the key, the German language and translated page creation.
     */
    private void saveSettings(boolean indexTranslations) throws Exception {
        assertEquals(200, rest("POST", "/settings/global/save", "admin", "{\"deeplAuthKey\": \"paid-key\", \"googleAuthKey\": \"\","
                + " \"useEvalService\": false, \"createTranslatedPages\": true,"
                + " \"allowedLanguages\": [{\"language\": \"German\", \"api\": \"deepl\", \"shortCut\": \"de\"}],"
                + " \"indexTranslations\": " + indexTranslations + "}").status);
    }

    /**
     * Translates two text nodes of the page into German through DeepL as the plain user and
     * asserts 200; the hashes identify the nodes.
     */
    private void translate(long pageId) throws Exception {
        assertEquals(200, rest("POST", "/translation/translate", "tina", "{\"pageId\": " + pageId + ", \"spaceKey\": \"DOC\","
                + " \"targetLangKey\": \"de\", \"api\": \"deepl\", \"textNodes\": [{\"originalText\": \"Hello world\", \"hash\": \"h1\"},"
                + " {\"originalText\": \"Good morning\", \"hash\": \"h2\"}]}").status);
    }

    /**
     * Returns the raw JSON list of languages the page has translations in; callers only check it
     * for the German shortcut.
     */
    private String languages(String pageId) throws Exception {
        return rest("GET", "/translation/existing/" + pageId, "tina", null).body;
    }

    @Test
    public void trashedPagesLoseTheirTranslationsAndCopiesKeepThem() throws Exception {
        translate(102);
        // The copy hook answers with the new page's id as its body, so the copy can be queried
        // like any other page.
        String copyId = call("POST", "/host/copy/102", "tina", null).body;
        assertTrue(languages(copyId).contains("\"de\""));

        // Trashing removes the original's stored aggregate, yet the copy made before keeps its
        // German translation, so the copy's data outlives the source's.
        assertEquals(200, call("POST", "/host/trash/102", "tina", null).status);
        assertNull(host.getComponent(MainDao.class).getAggregateById(102));
        assertTrue(languages(copyId).contains("\"de\""));
    }

    @Test
    public void createsATranslatedCopyUnderTheParent() throws Exception {
        translate(102);
        Reply created = call("PUT", REST + "/createTranslatedPage/102", "tina", null, "Cookie", COOKIE);
        assertEquals(200, created.status);
        // Everything after the pageId= marker is parsed as the new page's id; for example, a body
        // ending in pageId=105 yields 105.
        long copyId = Long.parseLong(created.body.substring(created.body.indexOf("pageId=") + "pageId=".length()));
        assertTrue(host.getSite().getPage(copyId).getBodyAsString().contains("<p>[DE] Hello world</p>"));
        // The copy lands under 101, the parent of the source page.
        assertEquals(101, host.getSite().getPage(copyId).getParent().getId());
        assertTrue(languages(Long.toString(copyId)).contains("\"de\""));

        // Without the language cookie the job answers 400.
        assertEquals(400, call("PUT", REST + "/createTranslatedPage/102", "tina", null).status);
        // Page 101 has no parent, so the job fails with 500 and this message; Reply.toString joins
        // the status and the body for the comparison.
        Reply noParent = call("PUT", REST + "/createTranslatedPage/101", "tina", null, "Cookie", COOKIE);
        assertEquals("500 No parent page found. This can be the case when the space has no homepage", noParent.toString());
    }

    @Test
    public void exportsAreTranslatedIntoTheCookiesLanguage() throws Exception {
        translate(102);
        String pdf = call("GET", "/host/export/102?type=pdf", "tina", null, "Cookie", COOKIE).body;
        assertTrue(pdf.contains("[DE] Good morning"));
        // Preformatted text must keep its double space and line break through the export; the body
        // doubles as the failure message.
        assertTrue(pdf, pdf.contains("<pre>Keep  two\n spaces</pre>"));
        assertTrue(call("GET", "/host/export/102?type=word", "tina", null, "Cookie", COOKIE).body.contains("[DE] Hello world"));
        // The display type stays untranslated even with the cookie.
        String view = call("GET", "/host/export/102?type=display", "tina", null, "Cookie", COOKIE).body;
        assertTrue(view.contains("<p>Hello world</p>"));
        // Without the cookie, no export is translated.
        assertFalse(call("GET", "/host/export/102?type=pdf", "tina", null).body.contains("[DE]"));
    }

    @Test
    public void translationsAreIndexedWhileIndexingIsOn() throws Exception {
        // With indexing off, a search for the translated prefix finds nothing, even after a
        // translation.
        saveSettings(false);
        translate(102);
        assertEquals("[]", call("GET", "/host/search?q=%5Bde%5D+hello", "tina", null).body);

        // The page is translated again after indexing is re-enabled, and only then is the search
        // expected to return 102.
        saveSettings(true);
        translate(102);
        assertEquals("[102]", call("GET", "/host/search?q=%5Bde%5D+hello", "tina", null).body);
    }

    @Test
    public void webItemsFollowPermissionsAndBlocking() throws Exception {
        // Web items vary by caller. The plain user sees translate and profile, the user with space
        // rights also sees page tools and space access control, and admin with no page sees the
        // global screens.
        assertEquals("[translate-page, profile-settings]", call("GET", "/host/webitems?pageId=102", "tina", null).body);
        assertEquals("[translate-page, page-tools, space-access-control-config, profile-settings]",
                call("GET", "/host/webitems?pageId=102", "sam", null).body);
        assertEquals("[global-config, access-control-config, glossary-config, profile-settings]",
                call("GET", "/host/webitems", "admin", null).body);

        // Blocking 102 in DOC hides translate there. Blocking the public space category then hides
        // it on 103, but not on 201 in HR.
        rest("POST", "/accessControl/spaceConfig/DOC/102", "sam", null);
        assertEquals("[profile-settings]", call("GET", "/host/webitems?pageId=102", "tina", null).body);
        rest("POST", "/accessControl/spaceCategories/block/public", "admin", null);
        assertEquals("[profile-settings]", call("GET", "/host/webitems?pageId=103", "tina", null).body);
        assertEquals("[translate-page, profile-settings]", call("GET", "/host/webitems?pageId=201", "tina", null).body);
    }

    @Test
    public void screensOpenForPermittedUsersOnly() throws Exception {
        // Each row holds the action path, a user allowed to open it, and text its page must
        // contain.
        String[][] screens = {
                {"globalConfig", "admin", "paid-key"},
                {"accessControlConfig", "admin", "confluence-administrators"},
                {"accessControlSpaceConfig?key=DOC", "sam", "Translation permissions of DOC"},
                {"glossaryConfig", "admin", "Language pairs"},
                {"glossarySpaceConfig?key=DOC", "admin", "DeepL glossaries of DOC"},
                {"userProfileSettings", "tina", "German (de)"}};
        for (String[] screen : screens) {
            Reply permitted = call("GET", "/host/actions/" + screen[0], screen[1], null);
            assertEquals(screen[0], 200, permitted.status);
            assertTrue(screen[0] + ": " + permitted.body, permitted.body.contains(screen[2]));
            // The profile screen is checked against an anonymous caller and every other screen
            // against the plain user; both must get 403.
            assertEquals(screen[0], 403, call("GET", "/host/actions/" + screen[0], screen[0].equals("userProfileSettings") ? null : "tina", null).status);
        }
    }
}
