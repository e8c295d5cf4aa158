/*
 * Reads the OriginalText rows of a TranslationAggregate and deletes them along with everything
 * below them. Lookups go through the aggregate's original-text array, and a null aggregate or null
 * array gives an empty list. Deletion hands each text to an OriginalTextDao over the same
 * ActiveObjects instance.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import eps.focuspro.persistence.entities.OriginalText;
import eps.focuspro.persistence.entities.TranslationAggregate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationAggregateDao {

    private final ActiveObjects ao;
    private final OriginalTextDao originalTextDao;

    private static final Logger log = LoggerFactory.getLogger(TranslationAggregateDao.class);

    public TranslationAggregateDao(ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
        this.originalTextDao = new OriginalTextDao(ao);
    }

    List<OriginalText> getOriginalTextsByHashes(TranslationAggregate translationAggregate, Set<String> hashList) {
        List<OriginalText> allById = getOriginalTexts(translationAggregate);
        // Only texts whose hash is in the given set are kept. Hashes with no matching text are
        // ignored.
        return allById.stream()
                .filter(originalText -> hashList.contains(originalText.getHash()))
                .collect(Collectors.toList());
    }

    void deleteOriginalTexts(TranslationAggregate aggregate) {
        List<OriginalText> originalTextsById = getOriginalTexts(aggregate);
        for (OriginalText originalText : originalTextsById) {
            // Deletes bottom-up: translations, then target languages, then the original text
            // itself.
            originalTextDao.deleteTargetLanguages(originalText);
            ao.delete(originalText);
        }
    }

    List<OriginalText> getOriginalTexts(TranslationAggregate translationAggregate) {
        if (translationAggregate == null) {
            return new ArrayList<>();
        }
        OriginalText[] originalTextArray = translationAggregate.getOriginalTexts();
        if (originalTextArray == null) {
            return new ArrayList<>();
        } else {
            // Fixed-size view of the array, so callers must not add or remove elements.
            return Arrays.asList(originalTextArray);
        }
    }

}
