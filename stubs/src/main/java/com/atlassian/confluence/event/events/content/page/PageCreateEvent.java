/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

import java.util.Map;

public class PageCreateEvent extends PageEvent {
    private final Map<String, ?> context;

    public PageCreateEvent(Page page, Map<String, ?> context) {
        super(page);
        this.context = context;
    }

    public Map<String, ?> getContextMap() {
        return context;
    }
}
