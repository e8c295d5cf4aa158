/*
 * Upgrade task at model version 3 that fills in page-derived data on existing translation
 * aggregates. For every TranslationAggregate it looks up the page by the stored page id through
 * the injected PageManager and copies the page's space key onto the aggregate. It also marks each
 * of the aggregate's original texts as page title or not, by comparing its text with the page
 * title. Aggregates whose page is not found are logged and left unchanged. Guava stopwatches log
 * the time of the whole run and of each page.
 */
package eps.focuspro.persistence.upgradetasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.google.common.base.Stopwatch;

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

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageTreeTranslationUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(PageTreeTranslationUpgradeTask.class);
    private final PageManager pageManager;
    private ActiveObjects ao;

    public PageTreeTranslationUpgradeTask(PageManager pageManager) {
        this.pageManager = pageManager;
    }


    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        Stopwatch timer = Stopwatch.createStarted();
        log.info("Initializing page translation date upgrade");
        ao = activeObjects;

        prepareDataModel();
        upgradePageTable();
        // Stopwatch.stop returns the stopwatch itself, whose toString gives the elapsed time for
        // the log line.
        log.info("Completed upgradeTask in {}", timer.stop());
    }

    public void upgradePageTable() {
        // Query.select() with no where clause returns all aggregates.
        TranslationAggregate[] translationAggregates = ao.find(TranslationAggregate.class,
                Query.select());
        for (TranslationAggregate translationAggregate : translationAggregates) {
            upgradeTranslationAggregate(translationAggregate);
        }
    }

    private void upgradeTranslationAggregate(TranslationAggregate translationAggregate) {
        Stopwatch timer = Stopwatch.createStarted();
        long pageId = translationAggregate.getPageId();
        Page page = pageManager.getPage(pageId);

        // A null page takes the warning branch, and neither the aggregate nor its texts are saved.
        if (page != null) {
            String spaceKey = page.getSpaceKey();
            translationAggregate.setSpaceKey(spaceKey);

            for (OriginalText originalText : translationAggregate.getOriginalTexts()) {
                // Uses exact, case-sensitive equality: a text Home against the title Home is set
                // true, while home or Home with a trailing space gives false. Every other text is
                // set false explicitly rather than left as it was.
                originalText.setIsPageTitle(originalText.getOriginalText().equals(page.getTitle()));
                originalText.save();
            }
            // The aggregate is saved after its texts, so the new space key is written once per
            // page.
            translationAggregate.save();
            log.info("Page {} was updated successfully in {}", pageId, timer.stop());
        } else {
            log.warn("Page with translation could not be found for page {} with aggregateId {}",
                    pageId, translationAggregate.getID());
        }
    }

    private void prepareDataModel() {
        log.info("Preparing data model");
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
                SpaceCategoryEntity.class,
                SpaceConfigEntity.class);
    }
}
