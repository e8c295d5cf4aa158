/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.pages.persistence.dao.bulk;

import com.atlassian.confluence.pages.Page;

public interface PageContentTransformer {
    String transform(String xhtmlPageContent, Page source, Page target);
}
