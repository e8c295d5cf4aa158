/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {
    /**
     * A profile belongs to a logged-in user.
     */
    @Override
    public boolean isPermitted() {
        return !AuthenticatedUserThreadLocal.isAnonymousUser();
    }
}
