package eps.focuspro.accesscontrol.validation;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import eps.focuspro.accesscontrol.Permission;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Checks the current user's permissions for REST calls and answers a refusal with a
 * WebApplicationException: 404 for a missing page or space, 403 otherwise.
 */
public class AssertUserPermission {
    private final PermissionManager permissionManager;
    private final AccessControlManager accessControlManager;

    public AssertUserPermission(final PermissionManager permissionManager,
                                final AccessControlManager accessControlManager) {
        this.permissionManager = permissionManager;
        this.accessControlManager = accessControlManager;
    }

    /**
     * Passes when the current user may view the page or space in Confluence and holds the
     * permission in its space.
     *
     * @return the page or space passed in
     */
    public <T> T assertPermission(final T pageOrSpace, final Permission permission) {
        if (pageOrSpace == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        final String spaceKey = pageOrSpace instanceof Space
                ? ((Space) pageOrSpace).getKey()
                : ((AbstractPage) pageOrSpace).getSpaceKey();
        if (!permissionManager.hasPermission(currentUser, com.atlassian.confluence.security.Permission.VIEW, pageOrSpace)
                || !accessControlManager.hasPermission(currentUser, permission, spaceKey)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return pageOrSpace;
    }

    public void assertGlobalPermission(final Permission permission) {
        if (!accessControlManager.hasPermission(AuthenticatedUserThreadLocal.get(), permission)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Space admins and global admins pass.
     */
    public void assertSpaceAdmin(final Space space) {
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (!accessControlManager.hasSpaceAdminPermission(currentUser, space)
                && !accessControlManager.hasGlobalAdminPermission(currentUser)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }
}
