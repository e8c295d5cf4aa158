/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.pages;

import java.util.Calendar;

public class BlogPost extends AbstractPage {
    private Calendar postingDate;

    public Calendar getPostingCalendarDate() {
        return postingDate;
    }

    public void setPostingCalendarDate(Calendar postingDate) {
        this.postingDate = postingDate;
    }
}
