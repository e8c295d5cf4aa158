/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
    private Page parent;

    public Page getParent() {
        return parent;
    }

    public void setParent(Page parent) {
        this.parent = parent;
    }
}
