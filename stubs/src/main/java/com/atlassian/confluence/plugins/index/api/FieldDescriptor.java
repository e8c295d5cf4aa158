/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
    private final String name;
    private final String value;

    public FieldDescriptor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
