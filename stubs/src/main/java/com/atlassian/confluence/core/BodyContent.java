/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.core;

public class BodyContent {
    private String body;

    public BodyContent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
