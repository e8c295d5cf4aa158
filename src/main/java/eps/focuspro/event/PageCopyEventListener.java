package eps.focuspro.event;

import com.atlassian.confluence.event.events.content.page.PageCopyEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.persistence.entities.TranslationAggregate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clones a page's translation aggregate onto its copy, for both single-page create events and page
 * copy events.
 */
public class PageCopyEventListener {

    private static final Logger log = LoggerFactory.getLogger(PageCopyEventListener.class);
    private final MainDao mainDao;

    /**
     * Constructor for the PageCopyEventListener class
     *
     * @param mainDao       the main DAO object
     */
    public PageCopyEventListener(MainDao mainDao) {
        this.mainDao = mainDao;
    }

    /**
     * Reacts on a page create event that carries the id of a copied page.
     * The translation aggregate of the source page, if any, is cloned for the new page.
     *
     * @param event the page create event after page copies.
     */
    public void onSinglePageCopy(PageCreateEvent event) {
        handleException(() -> {
            // Only creates whose context carries "idOfPageToCopy" as a String count as copies;
            // other page creates are ignored. A non-numeric id throws and is logged by
            // handleException.
            Object sourcePageIdObject = event.getContextMap().get("idOfPageToCopy");
            if (sourcePageIdObject instanceof String) {
                long sourcePageId = Long.parseLong((String) sourcePageIdObject);
                copy(sourcePageId, event.getPage());
            }
        });
    }

    /**
     * Reacts on a confluence event within which a page is copied.
     * <p> The translation aggregate of the origin page, if any, is cloned for the destination page.</p>
     *
     * @param copyEvent the page copy event
     */
    public void onPageCopy(PageCopyEvent copyEvent) {
        handleException(() -> {
            Page origin = copyEvent.getOrigin();
            Page destination = copyEvent.getDestination();

            copy(origin.getId(), destination);
        });
    }


    private void copy(long sourcePageId, AbstractPage destinationPage) {
        // A source page without an aggregate leaves the destination untouched.
        TranslationAggregate translation = mainDao.getAggregateById(sourcePageId);
        if (translation != null) {
            mainDao.clone(translation, destinationPage);
        }
    }

    private void handleException(Runnable r) {
        // Any failure is logged and swallowed, so an error never leaves the listener.
        try {
            r.run();
        } catch (Exception e) {
            log.error("Error occurred while handling the page copy event", e);
        }
    }
}
