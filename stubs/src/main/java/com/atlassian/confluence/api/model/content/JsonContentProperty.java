/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;

/**
 * build() returns the one mutable object the builder keeps writing to, so later builder calls
 * change an already built property; Confluence's builder creates a new object.
 */
public class JsonContentProperty {
    private Content content;
    private String key;
    private JsonString value;

    public static Builder builder() {
        return new Builder();
    }

    public Content getContent() {
        return content;
    }

    public String getKey() {
        return key;
    }

    public JsonString getValue() {
        return value;
    }

    public static class Builder {
        private final JsonContentProperty property = new JsonContentProperty();

        public Builder content(Content content) {
            property.content = content;
            return this;
        }

        public Builder key(String key) {
            property.key = key;
            return this;
        }

        public Builder value(JsonString value) {
            property.value = value;
            return this;
        }

        public JsonContentProperty build() {
            return property;
        }
    }
}
