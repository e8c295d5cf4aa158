package eps.focuspro.event;

import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;

import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.persistence.entities.TranslationAggregate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageDeleteEventListener {

    private static final Logger log = LoggerFactory.getLogger(PageDeleteEventListener.class);
    private final MainDao mainDao;

    /**
     * Constructor for the PageDeleteEventListener class
     *
     * @param mainDao   the main DAO object
     */
    public PageDeleteEventListener(MainDao mainDao) {
        this.mainDao = mainDao;
    }

    /**
     * Reacts on a confluence event within which a page is trashed. <p> It will delete the
     * translation aggregate associated with the trashed page, if one exists.</p>
     *
     * @param event the page delete event
     */
    public void onPageDelete(PageTrashedEvent event) {
        // Failures are logged, not rethrown, so the trash event handling continues.
        try {
            long eventTriggeringPageId = event.getPage().getId();
            // The lookup ensures deleteAggregate is only called for pages that have an aggregate.
            TranslationAggregate aggregate = mainDao.getAggregateById(eventTriggeringPageId);
            if (aggregate != null) {
                mainDao.deleteAggregate(eventTriggeringPageId);
            }
        } catch (Exception e) {
            log.error("Error occurred while attempting to delete translation aggregate entity on page delete event", e);
        }
    }
}
