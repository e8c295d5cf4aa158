/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;

public interface ContentPropertyService {
    JsonContentProperty create(JsonContentProperty property);

    void delete(JsonContentProperty property);

    ContentPropertyFinder find();

    interface ContentPropertyFinder {
        ContentPropertyFinder withContentId(ContentId contentId);

        ContentPropertyFinder withPropertyKey(String key);

        JsonContentProperty fetchOrNull();
    }
}
