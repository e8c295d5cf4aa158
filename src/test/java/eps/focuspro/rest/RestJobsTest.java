/*
 * Calls the plugin's REST jobs over HTTP. The host is started without a licence and no remote
 * service is started, so only jobs needing neither can succeed. storeTranslation writes
 * translations straight through MainDao, since the translate job itself is refused without a
 * licence. GERMAN and FRENCH are JSON forms of the allowed languages; expected replies strip their
 * spaces because the server writes compact JSON. The permissions helper cuts the permission array
 * out of an access control reply.
 */
package eps.focuspro.rest;

import eps.focuspro.HostTestSupport;
import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.rest.dto.ContentTranslationRequestDto;
import eps.focuspro.rest.dto.TextNodeDto;
import eps.focuspro.rest.dto.TranslationDto;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The REST jobs, called over HTTP on the plugin running in the stand-in host.
 */
public class RestJobsTest extends HostTestSupport {
    private static final String GERMAN = "{\"language\": \"German\", \"api\": \"deepl\", \"shortCut\": \"de\"}";
    private static final String FRENCH = "{\"language\": \"French\", \"api\": \"deepl\", \"shortCut\": \"fr\"}";

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    /** Stores a German translation of a text on the page, as a translate call would. */
    private void storeGermanTranslation(long pageId) {
        storeTranslation(pageId, "deepl", "de");
    }

    /**
     * Saves one node, hash h1, for the page in DOC under the given API and language, with a fixed
     * German text.
     */
    private void storeTranslation(long pageId, String api, String language) {
        ContentTranslationRequestDto request = new ContentTranslationRequestDto();
        request.pageId = pageId;
        request.spaceKey = "DOC";
        request.targetLangKey = language;
        request.api = api;
        TextNodeDto node = new TextNodeDto();
        node.originalText = "Hello world";
        node.hash = "h1";
        node.translation = TranslationDto.fromRemoteService(api, "key-tina", new Date(), "Hallo Welt");
        host.getComponent(MainDao.class).saveTranslations(request, Collections.singletonList(node));
    }

    @Test
    public void listsTheLanguagesOfAPageAndOfABlogPost() throws Exception {
        storeGermanTranslation(102);
        // The reply is compact JSON, so the constant is compared with its spaces removed.
        assertEquals("[" + GERMAN.replace(" ", "") + "]", rest("GET", "/translation/existing/102", "tina", null).body);
        // A blog post found by space, title and date has no translations and yields an empty list;
        // an unknown page id gives 404.
        assertEquals("[]", rest("GET", "/translation/existing/blog?spaceKey=DOC&blogTitle=News&blogPostDate=2026/12/01",
                "tina", null).body);
        assertEquals(404, rest("GET", "/translation/existing/999", "tina", null).status);
    }

    @Test
    public void findsABlogPostsIdAndAPagesSpaceKey() throws Exception {
        // The blog post resolves to id 401. Another date finds nothing (404), and an anonymous
        // caller is refused with 403.
        assertEquals("401", rest("GET", "/translation/getPageId?spaceKey=DOC&blogTitle=News&blogPostDate=2026/12/01",
                "tina", null).body);
        assertEquals(404, rest("GET", "/translation/getPageId?spaceKey=DOC&blogTitle=News&blogPostDate=2026/12/02",
                "tina", null).status);
        assertEquals(403, rest("GET", "/translation/getPageId?spaceKey=DOC&blogTitle=News&blogPostDate=2026/12/01",
                null, null).status);
        assertEquals("HR", rest("GET", "/translation/getSpaceKey?pageId=201", "tina", null).body);
    }

    @Test
    public void pageBlockingDecidesWhetherTranslationIsAllowed() throws Exception {
        // isAllowed answers anonymous callers. Blocking a page needs space rights, so the plain
        // user gets 403 and the space user 200.
        assertEquals("true", rest("GET", "/translation/isAllowed?pageId=102", null, null).body);
        assertEquals(403, rest("POST", "/accessControl/spaceConfig/DOC/102", "tina", null).status);
        assertEquals(200, rest("POST", "/accessControl/spaceConfig/DOC/102", "sam", null).status);
        assertEquals("false", rest("GET", "/translation/isAllowed?pageId=102", null, null).body);
        assertEquals(200, rest("DELETE", "/accessControl/spaceConfig/DOC/102", "sam", null).status);
        assertEquals("true", rest("GET", "/translation/isAllowed?pageId=102", null, null).body);
    }

    @Test
    public void preselectsTheUsersFirstTranslatedLanguage() throws Exception {
        storeGermanTranslation(102);
        // With no preselected languages in the profile, the body is empty.
        assertEquals("", rest("GET", "/translation/preselectedLanguage/102", "tina", null).body);
        // French comes first in the preselection, but the page has no French translation, so
        // German, the first one that exists, is returned.
        assertEquals(200, rest("POST", "/settings/user/save", "tina", "{\"allowedLanguages\": [" + GERMAN + "],"
                + " \"preselectedLanguages\": [" + FRENCH + ", " + GERMAN + "]}").status);
        assertTrue(rest("GET", "/translation/preselectedLanguage/102", "tina", null).body.contains("\"de\""));
        // Anonymous callers are refused while anonymous access is off.
        assertEquals(403, rest("GET", "/translation/preselectedLanguage/102", null, null).status);

        // The page now also has an English Google translation. Once anonymous access and anonymous
        // preselection are on, anonymous callers get English, even though the global language list
        // is empty.
        storeTranslation(102, "google", "en");
        rest("POST", "/accessControl/anonymousAccess", "admin", "true");
        rest("POST", "/settings/global/save", "admin", "{\"deeplAuthKey\": \"\", \"googleAuthKey\": \"\","
                + " \"allowedLanguages\": [], \"preselectLanguageForAnonymous\": true}");
        assertEquals("{\"language\":\"English\",\"api\":\"google\",\"shortCut\":\"en\"}",
                rest("GET", "/translation/preselectedLanguage/102", null, null).body);
    }

    @Test
    public void deletesTranslationsOfAPageALanguageAndASpace() throws Exception {
        storeGermanTranslation(102);
        // Deleting by API and language, and then the whole page, each empties the list. Deleting a
        // whole space's translations needs space rights.
        assertEquals(200, rest("DELETE", "/translation/existing/102/deepl/de", "tina", null).status);
        assertEquals("[]", rest("GET", "/translation/existing/102", "tina", null).body);

        storeGermanTranslation(102);
        assertEquals(200, rest("DELETE", "/translation/existing/102", "tina", null).status);
        assertEquals("[]", rest("GET", "/translation/existing/102", "tina", null).body);

        storeGermanTranslation(103);
        assertEquals(403, rest("DELETE", "/translation/space/DOC", "tina", null).status);
        assertEquals(200, rest("DELETE", "/translation/space/DOC", "sam", null).status);
        assertEquals("[]", rest("GET", "/translation/existing/103", "tina", null).body);
    }

    @Test
    public void allowedLanguagesAreTheGlobalOnesTheUserEnabled() throws Exception {
        // The global list, which includes French, comes back by default. After the user saves
        // German alone, only German returns for them, while other users still see French.
        assertTrue(rest("GET", "/translation/getAllowedLanguages/DOC", "tina", null).body.contains("\"fr\""));
        rest("POST", "/settings/user/save", "tina", "{\"allowedLanguages\": [" + GERMAN + "]}");
        assertEquals("[" + GERMAN.replace(" ", "") + "]", rest("GET", "/translation/getAllowedLanguages/DOC", "tina", null).body);
        assertTrue(rest("GET", "/translation/getAllowedLanguages/DOC", "sam", null).body.contains("\"fr\""));
    }

    @Test
    public void listsNestedIncludesAndRefusesCycles() throws Exception {
        // Nested includes of 102 come back as one list of page and space pairs. Excerpts of 103
        // point to 101, a cycle under 104 gives 400, and a missing page gives 404.
        assertEquals("[{\"pageId\":103,\"spaceKey\":\"DOC\"},{\"pageId\":201,\"spaceKey\":\"HR\"}]",
                rest("GET", "/getIncludedContent/pages?pageId=102", null, null).body);
        assertEquals("[{\"pageId\":101,\"spaceKey\":\"DOC\"}]",
                rest("GET", "/getIncludedContent/excerpts?pageId=103", null, null).body);
        assertEquals(400, rest("GET", "/getIncludedContent/pages?pageId=104", null, null).status);
        assertEquals(404, rest("GET", "/getIncludedContent/pages?pageId=999", null, null).status);
    }

    @Test
    public void storesTheSourceLanguagePerApi() throws Exception {
        assertEquals(200, rest("PUT", "/sourceLanguage/102", "tina",
                "{\"language\": \"en\", \"spaceKey\": \"DOC\", \"api\": \"Deepl\"}").status);
        String languages = rest("GET", "/sourceLanguage/102", "tina", null).body;
        assertTrue(languages.contains("\"shortCut\":\"en\",\"isSelected\":true"));
        assertFalse(languages.substring(languages.indexOf("\"google\"")).contains("\"isSelected\":true"));
    }

    @Test
    public void readsTheTwoGlobalFlagsAnonymously() throws Exception {
        // Both flags are readable without a login: tree translation is off and translated page
        // creation on.
        assertEquals("false", rest("GET", "/settings/global/translatePageTree", null, null).body);
        assertEquals("true", rest("GET", "/settings/global/createTranslatedPages", null, null).body);
    }

    @Test
    public void onlyAdminsToggleAnonymousAccessAndEnforcement() throws Exception {
        // An anonymous caller gets 401 and a non-admin 403, so neither flag changes until admin
        // sets them.
        assertEquals(401, rest("POST", "/accessControl/anonymousAccess", null, "true").status);
        assertEquals(403, rest("POST", "/accessControl/enforcement", "tina", "true").status);
        assertEquals(200, rest("POST", "/accessControl/anonymousAccess", "admin", "true").status);
        assertEquals(200, rest("POST", "/accessControl/enforcement", "admin", "true").status);
        // The plain user holds only viewing in DOC, and the reply carries both flags just set.
        assertEquals("{\"assignedPermissions\":[\"VIEW_TRANSLATION\"],\"enforcementEnabled\":true,"
                + "\"anonymousAccessAllowed\":true}", rest("GET", "/accessControl/DOC", "tina", null).body);
    }

    @Test
    public void groupsAreAddedAssignedAndRemovedGloballyAndPerSpace() throws Exception {
        rest("POST", "/accessControl/enforcement", "admin", "true");
        // Adding a group the host does not know gives 404.
        assertEquals(404, rest("POST", "/accessControl/userGroup?groupName=nobody", "admin", null).status);
        assertEquals(200, rest("POST", "/accessControl/userGroup?groupName=translators", "admin", null).status);
        assertEquals(200, rest("POST", "/accessControl/translators/CREATE_TRANSLATION", "admin", "true").status);
        // The plain user's permissions now include the group's create permission next to viewing.
        assertEquals("[\"VIEW_TRANSLATION\",\"CREATE_TRANSLATION\"]", permissions("tina", "DOC"));

        // With space enforcement on in DOC, the space-level assignment replaces the global ones
        // there. Only EDIT_TRANSLATION shows, and unassigning it leaves none.
        assertEquals(200, rest("POST", "/accessControl/spaceConfig/enforcement/DOC", "admin", "true").status);
        assertEquals(200, rest("POST", "/accessControl/userGroup?groupName=translators&spaceKey=DOC", "admin", null).status);
        assertEquals(200, rest("POST", "/accessControl/spaceConfig/DOC/translators/EDIT_TRANSLATION", "admin", "true").status);
        assertEquals("[\"EDIT_TRANSLATION\"]", permissions("tina", "DOC"));
        assertEquals(200, rest("POST", "/accessControl/spaceConfig/DOC/translators/EDIT_TRANSLATION", "admin", "false").status);
        assertEquals("[]", permissions("tina", "DOC"));

        // After the group is removed, HR, which has no space enforcement, falls back to viewing
        // alone.
        assertEquals(200, rest("DELETE", "/accessControl/userGroup?groupName=translators", "admin", null).status);
        assertEquals("[\"VIEW_TRANSLATION\"]", permissions("tina", "HR"));
    }

    @Test
    public void refusesToUnassignTheCallersLastAdminPermission() throws Exception {
        rest("POST", "/accessControl/userGroup?groupName=managers", "admin", null);
        rest("POST", "/accessControl/managers/PERMISSION_MANAGEMENT", "admin", "true");
        // The caller tries to take PERMISSION_MANAGEMENT from a group that grants it to them. This
        // is refused with 400 and the LOCKOUT_PREVENTION code, and the caller keeps the
        // permission.
        Reply reply = rest("POST", "/accessControl/managers/PERMISSION_MANAGEMENT", "mia", "false");
        assertEquals(400, reply.status);
        assertEquals("LOCKOUT_PREVENTION", reply.body);
        assertTrue(permissions("mia", "DOC").contains("PERMISSION_MANAGEMENT"));
    }

    @Test
    public void spaceCategoriesAreBlockedOnce() throws Exception {
        // Blocking the same category twice conflicts with 409. The internal category covers page
        // 201, which unblocking frees again.
        assertEquals(200, rest("POST", "/accessControl/spaceCategories/block/internal", "admin", null).status);
        assertEquals(409, rest("POST", "/accessControl/spaceCategories/block/internal", "admin", null).status);
        assertEquals("false", rest("GET", "/translation/isAllowed?pageId=201", null, null).body);
        assertEquals(200, rest("DELETE", "/accessControl/spaceCategories/unblock/internal", "admin", null).status);
        assertEquals("true", rest("GET", "/translation/isAllowed?pageId=201", null, null).body);
    }

    @Test
    public void licensedJobsStopAtTheLicenceCheck() throws Exception {
        String content = "{\"pageId\": 102, \"spaceKey\": \"DOC\", \"targetLangKey\": \"de\", \"api\": \"deepl\","
                + " \"textNodes\": [{\"originalText\": \"Hello world\", \"hash\": \"h1\"}]}";
        String tree = "{\"spaceKey\": \"DOC\", \"targetLangKey\": \"de\", \"api\": \"deepl\"}";
        // Each licensed job is refused with 403 and NO_LICENSE, and nothing gets stored, as the
        // empty language list afterwards shows.
        for (String[] call : new String[][] {{"/translation/translate", content}, {"/translation/existing", content},
                {"/translation/pageTree/existing", tree}, {"/translation/pageTree/translate", tree},
                {"/translation/updateTranslation", "{\"databaseId\": 1, \"translation\": \"x\", \"spaceKey\": \"DOC\"}"}}) {
            Reply reply = rest("POST", call[0], "tina", call[1]);
            assertEquals(call[0], "403 NO_LICENSE", reply.toString());
        }
        assertEquals("[]", rest("GET", "/translation/existing/102", "tina", null).body);
    }

    /**
     * Takes the text from the first [ to the first ], which is the assignedPermissions array,
     * since it leads the reply.
     */
    private String permissions(String user, String spaceKey) throws Exception {
        String body = rest("GET", "/accessControl/" + spaceKey, user, null).body;
        return body.substring(body.indexOf('['), body.indexOf(']') + 1);
    }
}
