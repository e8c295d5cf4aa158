/*
 * Checks the data the upgrade tasks leave behind when the host installs the plugin, and runs the
 * language key task by hand. The first test counts permission rows against the Permission enum and
 * reads the seeded groups. The second writes an old-style target language row and allowed language
 * list, runs the task from model version 4, and reads both back rewritten.
 */
package eps.focuspro.persistence.upgradetasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;

import eps.focuspro.HostTestSupport;
import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.UserGroupRepository;
import eps.focuspro.persistence.entities.PermissionEntity;
import eps.focuspro.persistence.entities.TargetLanguage;
import eps.focuspro.translation.Language;

import java.util.Arrays;
import java.util.EnumSet;

import net.java.ao.Query;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The upgrade tasks the host ran on install, and the language key rewrite of model version 5.
 */
public class UpgradeTasksTest extends HostTestSupport {

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @Test
    public void installCreatesEveryPermissionOnceAndTheSeedGroups() {
        ActiveObjects ao = host.getComponent(ActiveObjects.class);
        // A row count equal to the enum's size shows that the permissions were created without
        // duplicates.
        assertEquals(Permission.values().length, ao.find(PermissionEntity.class, Query.select()).length);

        UserGroupRepository groups = host.getComponent(UserGroupRepository.class);
        // Administrators get every permission, ordinary users only viewing, and anonymous users
        // none.
        assertEquals(EnumSet.allOf(Permission.class),
                groups.load("confluence-administrators").get().getAssignedGlobalPermissions());
        assertEquals(EnumSet.of(Permission.VIEW_TRANSLATION),
                groups.load("confluence-users").get().getAssignedGlobalPermissions());
        assertTrue(groups.load("Anonymous").get().getAssignedGlobalPermissions().isEmpty());
    }

    @Test
    public void oldLanguageKeysAreRewritten() {
        ActiveObjects ao = host.getComponent(ActiveObjects.class);
        TargetLanguage english = ao.create(TargetLanguage.class);
        english.setApi("deepl");
        english.setTargetLangKey("en");
        english.save();
        GlobalSettingsManager settingsManager = host.getComponent(GlobalSettingsManager.class);
        GlobalSettings settings = settingsManager.load();
        // The Hebrew shortcut holds two codes in one string, which the task cuts to the first;
        // German already fits and stays.
        settings.setAllowedLanguages(Arrays.asList(new Language("Hebrew", "google", "he or iw"),
                new Language("German", "deepl", "de")));
        settingsManager.store(settings);

        // Passing model version 4 runs the task as an upgrade from the model before version 5.
        new LanguageKeyUpgradeTask(settingsManager).upgrade(ModelVersion.valueOf("4"), ao);

        // A DeepL target key of plain en becomes en-us; the row is found again by its ID.
        assertEquals("en-us", ao.find(TargetLanguage.class, Query.select()
                .where("ID = ?", english.getID()))[0].getTargetLangKey());
        assertEquals(Arrays.asList(new Language("Hebrew", "google", "he"), new Language("German", "deepl", "de")),
                settingsManager.load().getAllowedLanguages());
    }
}
