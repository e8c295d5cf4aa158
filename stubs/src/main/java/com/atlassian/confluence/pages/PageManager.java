/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.pages.persistence.dao.bulk.copy.PageCopyOptions;
import com.atlassian.confluence.spaces.Space;

import java.util.Calendar;
import java.util.List;

public interface PageManager {
    AbstractPage getAbstractPage(long id);

    Page getPage(long id);

    Page getPage(String spaceKey, String title);

    BlogPost getBlogPost(String spaceKey, String title, Calendar day);

    List<Page> getPages(Space space, boolean currentOnly);

    void deepCopyPage(PageCopyOptions options, Page source, Page destinationParent);
}
