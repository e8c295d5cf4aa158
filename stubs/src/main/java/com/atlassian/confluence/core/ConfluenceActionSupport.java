/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.UserAccessor;

public abstract class ConfluenceActionSupport {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";

    protected UserAccessor userAccessor;

    public String execute() throws Exception {
        return SUCCESS;
    }

    public boolean isPermitted() {
        return true;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }
}
