/*
 * Supplies the text of a page's active translations to the search index through an extractor the
 * platform calls for each object. It handles only pages, and only when the global setting for
 * indexing translations is on. Otherwise, or on any exception, it returns an empty builder so
 * indexing of the object goes on without translations. It contributes no extra fields.
 */
package eps.focuspro.indexing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.persistence.entities.Translation;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Extractor implements Extractor2 {
    private static final Logger log = LoggerFactory.getLogger(Extractor.class);
    private final MainDao mainDao;
    private final GlobalSettingsManager globalSettingsManager;

    public Extractor(MainDao mainDao, GlobalSettingsManager globalSettingsManager) {
        this.mainDao = mainDao;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public StringBuilder extractText(Object o) {
        try {
            // The setting is read through load() on every call rather than kept in this class.
            if(globalSettingsManager.load().indexTranslations() && o instanceof AbstractPage)
                return addTranslations((AbstractPage) o);
        } catch (Exception e) {
            log.warn("An error occurred while indexing translations", e);
        }
        // Reached both for non-page objects and after a caught exception, so callers never receive
        // null.
        return new StringBuilder();
    }

    private StringBuilder addTranslations(AbstractPage abstractPage) {
        StringBuilder builder = new StringBuilder();
        mainDao.getAllActiveTranslations(abstractPage).stream().map(Translation::getText).forEach(translationText -> {
            log.trace("Adding translation to index: {}", translationText);
            // A space follows each translation: texts "a" and "b" give "a b ".
            builder.append(translationText).append(' ');
        });
        return builder;
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object o) {
        return new ArrayList<>();
    }
}
