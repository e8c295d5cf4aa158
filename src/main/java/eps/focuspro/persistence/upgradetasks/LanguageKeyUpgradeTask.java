/*
 * Upgrade task at model version 5 that rewrites six language shortcuts to new values in two
 * places: the TARGET_LANG_KEY column of TargetLanguage rows and the allowed-language list in the
 * global settings. Each OLD_/NEW_ constant pair defines one mapping under the deepl or google API.
 * upgradeActiveObjects applies the pairs to the database through convertActiveObjectsLanguageKey.
 * upgradeGlobalSettings applies the same pairs to settings loaded from, and stored back through,
 * the injected GlobalSettingsManager. The schema is migrated before any query so that the tables
 * match the entities.
 */
package eps.focuspro.persistence.upgradetasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.entities.GroupPermissionAssignment;
import eps.focuspro.persistence.entities.OriginalText;
import eps.focuspro.persistence.entities.PageTranslationApproval;
import eps.focuspro.persistence.entities.PermissionEntity;
import eps.focuspro.persistence.entities.SpaceCategoryEntity;
import eps.focuspro.persistence.entities.SpaceConfigEntity;
import eps.focuspro.persistence.entities.SpacePermissionGroupAssignment;
import eps.focuspro.persistence.entities.TargetLanguage;
import eps.focuspro.persistence.entities.Translation;
import eps.focuspro.persistence.entities.TranslationAggregate;
import eps.focuspro.persistence.entities.TranslationApproval;
import eps.focuspro.persistence.entities.UserGroupEntity;
import eps.focuspro.translation.Language;

import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageKeyUpgradeTask implements ActiveObjectsUpgradeTask {

    /**
     * API names used both in the database query and in the comparison against a Language's getApi
     * value; a language under any other API is never changed.
     */
    private static final String DEEPL_API ="deepl";
    private static final Language OLD_ENGLISH = new Language("English", DEEPL_API, "en");
    private static final Language OLD_PORTUGUESE = new Language("Portuguese", DEEPL_API, "pt");
    private static final Language NEW_ENGLISH = new Language("English (American)", DEEPL_API, "en-us");
    private static final Language NEW_PORTUGUESE = new Language("Portuguese (European)", DEEPL_API, "pt-pt");
    private static final String GOOGLE_API = "google";
    private static final Language OLD_CEBUANO = new Language("Cebuano", GOOGLE_API, "ceb (ISO-639-2)");
    private static final Language NEW_CEBUANO = new Language("Cebuano", GOOGLE_API, "ceb");
    private static final Language OLD_HAWAIIAN = new Language("Hawaiian", GOOGLE_API, "haw (ISO-639-2)");
    private static final Language NEW_HAWAIIAN = new Language("Hawaiian", GOOGLE_API, "haw");
    private static final Language OLD_HEBREW = new Language("Hebrew", GOOGLE_API, "he or iw");
    private static final Language NEW_HEBREW = new Language("Hebrew", GOOGLE_API, "he");
    private static final Language OLD_HMONG = new Language("Hmong", GOOGLE_API, "hmn (ISO-639-2)");
    private static final Language NEW_HMONG = new Language("Hmong", GOOGLE_API, "hmn");
    /**
     * Injected through the package-private constructor and used only for the settings step.
     */
    private final GlobalSettingsManager globalSettingsManager;
    private static final Logger log = LoggerFactory.getLogger(LanguageKeyUpgradeTask.class);
    private ActiveObjects ao;

    LanguageKeyUpgradeTask(GlobalSettingsManager globalSettingsManager) {
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("5");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        log.info("Starting language key upgrade");
        ao = activeObjects;
        prepareDataModel();
        upgradeActiveObjects();
        // Database rows are updated before the settings, which are loaded, changed and stored as a
        // single object.
        upgradeGlobalSettings();
    }

    private void upgradeGlobalSettings() {
        GlobalSettings settings = globalSettingsManager.load();
        // Matches on the API first and then on the shortcut alone, so the stored display name
        // plays no part. For example, a deepl entry with shortcut en is replaced by NEW_ENGLISH,
        // named English (American) with shortcut en-us, while a google entry with shortcut en is
        // kept.
        List<Language> newList = settings.getAllowedLanguages()
                .stream()
                .map(l -> {
                    if (l.getApi().equals(DEEPL_API)) {
                        if (l.getShortCut().equals(OLD_ENGLISH.getShortCut())) {
                            return NEW_ENGLISH;
                        } else if (l.getShortCut().equals(OLD_PORTUGUESE.getShortCut())) {
                            return NEW_PORTUGUESE;
                        }
                    } else if (l.getApi().equals(GOOGLE_API)) {
                        if (l.getShortCut().equals(OLD_CEBUANO.getShortCut())) {
                            return NEW_CEBUANO;
                        } else if (l.getShortCut().equals(OLD_HAWAIIAN.getShortCut())) {
                            return NEW_HAWAIIAN;
                        } else if (l.getShortCut().equals(OLD_HEBREW.getShortCut())) {
                            return NEW_HEBREW;
                        } else if (l.getShortCut().equals(OLD_HMONG.getShortCut())) {
                            return NEW_HMONG;
                        }
                    }
                    // Entries that match no pair, including ones that already carry a new
                    // shortcut, are returned unchanged, so applying the mapping twice gives the
                    // same list.
                    return l;
                })
                .collect(Collectors.toList());
        // The list keeps its original order and length; only the matched entries are swapped.
        settings.setAllowedLanguages(newList);
        globalSettingsManager.store(settings);

    }

    private void upgradeActiveObjects() {
        // Each call is independent; a pair with no matching rows updates nothing.
        convertActiveObjectsLanguageKey(OLD_ENGLISH, NEW_ENGLISH, DEEPL_API);
        convertActiveObjectsLanguageKey(OLD_PORTUGUESE, NEW_PORTUGUESE, DEEPL_API);
        convertActiveObjectsLanguageKey(OLD_CEBUANO, NEW_CEBUANO, GOOGLE_API);
        convertActiveObjectsLanguageKey(OLD_HAWAIIAN, NEW_HAWAIIAN, GOOGLE_API);
        convertActiveObjectsLanguageKey(OLD_HEBREW, NEW_HEBREW, GOOGLE_API);
        convertActiveObjectsLanguageKey(OLD_HMONG, NEW_HMONG, GOOGLE_API);
    }

    private void convertActiveObjectsLanguageKey(Language from, Language to, String api) {
        // Both the API and the old shortcut must match, so a google row with key en is left alone.
        // Each matched row is saved with the new key, one save per row.
        TargetLanguage[] targetLanguages = ao.find(TargetLanguage.class,
                Query.select().where("API = ? AND TARGET_LANG_KEY = ?", api,from.getShortCut()));
        for (TargetLanguage targetLanguage : targetLanguages) {
            targetLanguage.setTargetLangKey(to.getShortCut());
            targetLanguage.save();
        }
    }

    private void prepareDataModel() {
        log.info("Preparing data model");
        // Same entity list as the tasks at versions 2 to 4.
        ao.migrate(OriginalText.class,
                PageTranslationApproval.class,
                TargetLanguage.class,
                Translation.class,
                TranslationAggregate.class,
                TranslationApproval.class,
                UserGroupEntity.class,
                PermissionEntity.class,
                GroupPermissionAssignment.class,
                SpacePermissionGroupAssignment.class,
                SpaceCategoryEntity.class, SpaceConfigEntity.class);
    }
}
