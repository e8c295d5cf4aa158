/*
 * Registers itself with the Confluence event publisher when constructed and forwards page trash,
 * page create and page copy events to two delegate listeners, which act on translation aggregates.
 * The Spring destroy callback unregisters it, so the publisher stops delivering events once the
 * bean is torn down.
 */
package eps.focuspro.event;

import com.atlassian.confluence.event.events.content.page.PageCopyEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import org.springframework.beans.factory.DisposableBean;

public class PageEventListener implements DisposableBean {

    private final EventPublisher eventPublisher;
    private final PageDeleteEventListener pageDeleteEventListener;
    private final PageCopyEventListener pageCopyEventListener;

    public PageEventListener(EventPublisher eventPublisher, PageDeleteEventListener pageDeleteEventListener,
                             PageCopyEventListener pageCopyEventListener) {
        this.eventPublisher = eventPublisher;
        this.pageDeleteEventListener = pageDeleteEventListener;
        this.pageCopyEventListener = pageCopyEventListener;
        // All fields are assigned before this call, so the delegates are ready for any event
        // delivered right after registration.
        eventPublisher.register(this);
    }

    @EventListener
    public void onDelete(PageTrashedEvent event) {
        pageDeleteEventListener.onPageDelete(event);

    }

    @EventListener
    public void onCopy(PageCreateEvent event) {
        pageCopyEventListener.onSinglePageCopy(event);
    }

    @EventListener
    public void onCopy(PageCopyEvent event) {
       pageCopyEventListener.onPageCopy(event);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }
}
