package eps.focuspro.accesscontrol.settings;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.exceptions.LockoutException;

/**
 * Changes the access control settings: the anonymous access and enforcement flags and the
 * permissions assigned to user groups.
 */
public interface AccessControlSettingsManager {

    void setAllowAnonymousAccess(boolean enabled);

    void setGlobalPermissionEnforcement(boolean enabled);

    void assignGlobalPermission(String groupName, Permission permission);

    /**
     * @throws LockoutException if the current user would lose the global admin permission; nothing
     *     is changed then
     */
    void unassignGlobalPermission(String groupName, Permission permission) throws LockoutException;

    void assignSpacePermission(String spaceKey, String groupName, Permission permission);

    void unassignSpacePermission(String spaceKey, String groupName, Permission permission);
}
