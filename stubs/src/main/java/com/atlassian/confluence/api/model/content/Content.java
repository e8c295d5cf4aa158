/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

public class Content {
    private ContentId id;

    public static Builder builder() {
        return new Builder();
    }

    public ContentId getId() {
        return id;
    }

    public static class Builder {
        private final Content content = new Content();

        public Builder id(ContentId id) {
            content.id = id;
            return this;
        }

        public Content build() {
            return content;
        }
    }
}
