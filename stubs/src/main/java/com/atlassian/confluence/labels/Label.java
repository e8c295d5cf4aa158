/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.labels;

public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
