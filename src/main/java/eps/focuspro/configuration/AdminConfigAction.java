/*
 * Base for global admin configuration actions, supplying an isPermitted check that subclasses
 * share.
 */
package eps.focuspro.configuration;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserManager;

/**
 * Base class for Focus configuration global-admin actions
 */
public abstract class AdminConfigAction extends ConfluenceActionSupport {
    private final UserManager userManager;

    protected AdminConfigAction(final UserManager userManager) {
        this.userManager = userManager;
    }

    public boolean isPermitted() {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // An anonymous or null user is refused before the user key is read; otherwise either the
        // admin role or the system admin role is enough.
        return (!AuthenticatedUserThreadLocal.isAnonymousUser() && user != null)
            && (userManager.isAdmin(user.getKey()) || userManager.isSystemAdmin(user.getKey()));
    }
}
