/*
 * Reads and deletes the target-language rows that belong to an OriginalText entity. Lookups go
 * through the entity's target-language array, and a null array is treated as empty.
 * getTargetLanguage narrows that list to one language key, and the map builder applies it to a
 * list of texts. Deletion goes downward: each target language is handed to a TargetLanguageDao
 * over the same ActiveObjects instance, which drops its translations before the row itself is
 * deleted.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;

import eps.focuspro.persistence.entities.OriginalText;
import eps.focuspro.persistence.entities.TargetLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginalTextDao {

    private final ActiveObjects ao;
    private final TargetLanguageDao targetLanguageDao;

    private static final Logger log = LoggerFactory.getLogger(OriginalTextDao.class);

    public OriginalTextDao(ActiveObjects ao) {
        this.ao = ao;
        this.targetLanguageDao = new TargetLanguageDao(ao);
    }

    List<TargetLanguage> getTargetLanguagesFor(OriginalText originalText) {
        TargetLanguage[] targetLanguageArray = originalText.getTargetLanguageArray();
        if (targetLanguageArray == null) {
            return new ArrayList<>();
        } else {
            // Arrays.asList gives a fixed-size view of the array, so callers must not add or
            // remove elements. The null branch returns a growable list instead.
            return Arrays.asList(targetLanguageArray);
        }
    }

    Map<OriginalText, TargetLanguage> getOriginalTextToTargetLanguageMap(String targetLangKey, List<OriginalText> originalTexts) {
        Map<OriginalText, TargetLanguage> mapped = new HashMap<>();
        for (OriginalText originalText : originalTexts) {
            TargetLanguage language = getTargetLanguage(originalText, targetLangKey);
            // Texts with no row for the key are left out, so the map can be smaller than the input
            // list.
            if (language != null) {
                mapped.put(originalText, language);
            }
        }
        return mapped;
    }

    void deleteTargetLanguages(OriginalText originalText) {
        List<TargetLanguage> all = getTargetLanguagesFor(originalText);
        for (TargetLanguage targetLanguage : all) {
            // Translations are deleted first, so no translation row is left pointing at a deleted
            // target language.
            targetLanguageDao.deleteTranslations(targetLanguage);
            ao.delete(targetLanguage);
        }
    }

    private TargetLanguage getTargetLanguage(OriginalText originalText, String targetLangKey) {
        List<TargetLanguage> filtered = getTargetLanguagesFor(originalText).stream()
                .filter(targetLanguage -> targetLangKey.equals(targetLanguage.getTargetLangKey()))
                .collect(Collectors.toList());
        if (filtered.isEmpty()) return null;
        if (filtered.size() > 1) {
            log.warn("Found {} target language entities instead of one: {}", filtered.size(), Arrays.toString(filtered.toArray()));
        }
        return filtered.get(0);
    }

}
