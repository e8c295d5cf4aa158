/*
 * Creates, reads and deletes the versioned Translation rows of a TargetLanguage. Versions are
 * numbered per target language. The newest translation is the one with the highest version, and
 * each new translation gets that number plus one, so a language's history is kept rather than
 * overwritten.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import eps.focuspro.persistence.entities.OriginalText;
import eps.focuspro.persistence.entities.TargetLanguage;
import eps.focuspro.persistence.entities.Translation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetLanguageDao {

    private final ActiveObjects ao;

    public TargetLanguageDao(ActiveObjects ao) {
        // Fails fast with a NullPointerException when no ActiveObjects instance is given.
        this.ao = Preconditions.checkNotNull(ao);
    }

    Translation saveNewTranslation(TargetLanguage targetLanguage, String translationText, boolean custom, String userKey, Date date) {
        // Computed before the new row is created and linked, so it reads only the existing
        // translations.
        int version = getVersion(targetLanguage);
        Translation newTranslation = ao.create(Translation.class);
        newTranslation.setCustom(custom);
        newTranslation.setTargetLanguage(targetLanguage);
        newTranslation.setText(translationText);
        newTranslation.setUserKey(userKey);
        newTranslation.setCreationDate(date);
        newTranslation.setVersion(version);
        newTranslation.save();
        return newTranslation;
    }

    Map<String, Translation> getOriginalTextToNewestTranslationMap(Map<OriginalText, TargetLanguage> langMap) {
        Map<String, Translation> map = new HashMap<>();
        langMap.forEach((originalText, targetLanguage) -> {
            Translation translation = getNewestTranslation(targetLanguage);
            if (translation != null) {
                // Keyed by the text's hash, not the entity. Texts without any translation get no
                // entry, and texts sharing a hash end up as one entry.
                map.put(originalText.getHash(), translation);
            }
        });
        return map;
    }

    int getVersion(TargetLanguage targetLanguage) {
        Translation oldTranslation = getNewestTranslation(targetLanguage);
        if (oldTranslation == null) {
            return 1;
        } else {
            // Example: existing versions 1, 2 and 3 give 4, and no translations give 1.
            return oldTranslation.getVersion() + 1;
        }
    }

    void deleteTranslations(TargetLanguage targetLanguage) {
        List<Translation> allTranslations = getTranslations(targetLanguage);
        for (Translation translation : allTranslations) {
            ao.delete(translation);
        }
    }

    Translation getNewestTranslation(TargetLanguage targetLanguage) {
        return getTranslations(targetLanguage).stream()
                    .max(Comparator.comparing(Translation::getVersion))
                    .orElse(null);
    }

    private List<Translation> getTranslations(TargetLanguage targetLanguage) {
        Translation[] translationArray = targetLanguage.getTranslationArray();
        if (translationArray == null) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(translationArray);
        }
    }
}
