/*
 * Exercises the plugin's repositories directly through host components, with no HTTP in between.
 * It covers user groups with global and per-space permissions, a space's blocked pages and
 * enforcement flag, and the main DAO's translation aggregates. The static request and node helpers
 * build the DTOs fed to saveTranslations, all for page 102 in DOC, translated into German via
 * DeepL.
 */
package eps.focuspro.persistence;

import com.atlassian.confluence.pages.PageManager;

import eps.focuspro.HostTestSupport;
import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.UserGroup;
import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.persistence.dao.SpaceConfigRepository;
import eps.focuspro.persistence.dao.UserGroupRepository;
import eps.focuspro.persistence.entities.Translation;
import eps.focuspro.rest.SourceLanguageApi;
import eps.focuspro.rest.dto.ContentTranslationRequestDto;
import eps.focuspro.rest.dto.TextNodeDto;
import eps.focuspro.rest.dto.TranslationDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Round trips through the plugin's repositories on the ActiveObjects stand-in over H2.
 */
public class RepositoryTest extends HostTestSupport {

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @Test
    public void userGroupsRoundTripAndAStoreReplacesTheOldState() {
        UserGroupRepository repository = host.getComponent(UserGroupRepository.class);
        Map<String, Set<Permission>> spaces = new HashMap<>();
        spaces.put("DOC", EnumSet.of(Permission.EDIT_TRANSLATION, Permission.MANAGE_GLOSSARY));
        // A space stored with an empty permission set is not kept, so the loaded map holds only
        // DOC.
        spaces.put("HR", EnumSet.noneOf(Permission.class));
        repository.store(new UserGroup("translators", EnumSet.of(Permission.VIEW_TRANSLATION), spaces));

        UserGroup loaded = repository.load("translators").get();
        assertEquals(EnumSet.of(Permission.VIEW_TRANSLATION), loaded.getAssignedGlobalPermissions());
        assertEquals(Collections.singletonMap("DOC", EnumSet.of(Permission.EDIT_TRANSLATION, Permission.MANAGE_GLOSSARY)),
                loaded.getAssignedSpacePermissions());

        // Storing again under the same group name replaces both global and space permissions;
        // DOC's set is not merged and comes back empty.
        repository.store(new UserGroup("translators", EnumSet.of(Permission.CREATE_TRANSLATION), Collections.emptyMap()));
        loaded = repository.load("translators").get();
        assertEquals(EnumSet.of(Permission.CREATE_TRANSLATION), loaded.getAssignedGlobalPermissions());
        assertTrue(loaded.getAssignedSpacePermissionsForSpace("DOC").isEmpty());

        // Delete takes the loaded group; a later load returns an empty Optional.
        repository.delete(loaded);
        assertFalse(repository.load("translators").isPresent());
    }

    @Test
    public void blockedPagesAndEnforcementKeepEachOther() {
        SpaceConfigRepository repository = host.getComponent(SpaceConfigRepository.class);
        repository.storeBlockedPageIds("DOC", Arrays.asList(12L, 345L));
        repository.storeSpaceEnforcement("DOC", true);
        assertEquals(Arrays.asList(12L, 345L), repository.loadBlockedPageIds("DOC"));

        // Clearing the blocked list leaves enforcement set, since the two are stored apart. A
        // space never stored, such as HR, reads as not enforced.
        repository.storeBlockedPageIds("DOC", Collections.emptyList());
        assertTrue(repository.loadSpaceEnforcement("DOC"));
        assertTrue(repository.loadBlockedPageIds("DOC").isEmpty());
        assertFalse(repository.loadSpaceEnforcement("HR"));
    }

    @Test
    public void translationsAreVersionedClonedAndDeleted() {
        MainDao mainDao = host.getComponent(MainDao.class);
        ContentTranslationRequestDto request = request();
        // Saving the same hash twice for one page and language adds a version: the second text is
        // returned, and its version is 2.
        mainDao.saveTranslations(request, Collections.singletonList(node("Hello world", "h1", "Hallo Welt")));
        mainDao.saveTranslations(request, Collections.singletonList(node("Hello world", "h1", "Hallo, Welt")));

        Map<String, Translation> translations = mainDao.getTranslations(102, "de", Collections.singleton("h1"));
        assertEquals("Hallo, Welt", translations.get("h1").getText());
        assertEquals(2, translations.get("h1").getVersion());

        // The source language is kept per API, so setting DeepL's leaves Google's null.
        mainDao.setSourceLanguage("DOC", 102, "en", SourceLanguageApi.Deepl);
        assertEquals("en", mainDao.getSourceLanguages(102).getDeepl());
        assertNull(mainDao.getSourceLanguages(102).getGoogle());

        PageManager pages = host.getComponent(PageManager.class);
        // Cloning copies the aggregate into page 103 with both versions of the node's translation,
        // while the active translations of 102 count one.
        mainDao.clone(mainDao.getAggregateById(102), pages.getPage(103));
        assertEquals(2, mainDao.getAggregateById(103).getOriginalTexts()[0].getTargetLanguageArray()[0]
                .getTranslationArray().length);
        assertEquals("Hallo, Welt", mainDao.getTranslations(103, "de", Collections.singleton("h1")).get("h1").getText());
        assertEquals(1, mainDao.getAllActiveTranslations(pages.getPage(102)).size());

        // Deleting 102's aggregate leaves the clone's translation readable.
        mainDao.deleteAggregate(102);
        assertNull(mainDao.getAggregateById(102));
        assertEquals(1, mainDao.getTranslations(103, "de", Collections.singleton("h1")).size());
    }

    /**
     * Builds the request used by the DAO test, with the same fields the translate job receives.
     */
    static ContentTranslationRequestDto request() {
        ContentTranslationRequestDto request = new ContentTranslationRequestDto();
        request.pageId = 102;
        request.spaceKey = "DOC";
        request.targetLangKey = "de";
        request.api = "deepl";
        return request;
    }

    static TextNodeDto node(String text, String hash, String translation) {
        TextNodeDto node = new TextNodeDto();
        node.originalText = text;
        node.hash = hash;
        // Marks the translation as returned by DeepL under the named key at the current time.
        node.translation = TranslationDto.fromRemoteService("deepl", "key-tina", new Date(), translation);
        return node;
    }
}
