/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageCopyEvent extends PageEvent {
    private final Page origin;

    public PageCopyEvent(Page origin, Page destination) {
        super(destination);
        this.origin = origin;
    }

    public Page getOrigin() {
        return origin;
    }

    public Page getDestination() {
        return getPage();
    }
}
