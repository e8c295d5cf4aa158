/*
 * Applies the changes from the settings interface by load, modify, store: the two flags go through
 * one GlobalSettings object, and every group change builds a new UserGroup from the loaded one and
 * stores it whole. Global and space permission edits share the helper that copies a set and adds
 * or removes one permission. Unassigning a global permission reads the current user's admin state
 * through AccessControlManager before and after storing, and stores the old row again if that
 * state was lost.
 */
package eps.focuspro.accesscontrol.settings;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.UserGroup;
import eps.focuspro.accesscontrol.validation.AccessControlManager;
import eps.focuspro.exceptions.LockoutException;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.UserGroupRepository;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the flags through the GlobalSettingsManager and the group permissions through the
 * UserGroupRepository. A group without a stored row is created on its first assignment.
 */
public class BaseAccessControlSettingsManager implements AccessControlSettingsManager {
    private static final Logger log = LoggerFactory.getLogger(BaseAccessControlSettingsManager.class);

    private final GlobalSettingsManager globalSettingsManager;
    private final UserGroupRepository userGroupRepository;
    private final AccessControlManager accessControlManager;

    public BaseAccessControlSettingsManager(final GlobalSettingsManager globalSettingsManager,
                                            final UserGroupRepository userGroupRepository,
                                            final AccessControlManager accessControlManager) {
        this.globalSettingsManager = globalSettingsManager;
        this.userGroupRepository = userGroupRepository;
        this.accessControlManager = accessControlManager;
    }

    @Override
    public void setAllowAnonymousAccess(final boolean enabled) {
        // Each setter loads the current settings first, so the other flag and the remaining fields
        // are kept when the object is stored back.
        final GlobalSettings settings = globalSettingsManager.load();
        settings.setAnonymousAccessAllowed(enabled);
        globalSettingsManager.store(settings);
    }

    @Override
    public void setGlobalPermissionEnforcement(final boolean enabled) {
        final GlobalSettings settings = globalSettingsManager.load();
        settings.setPermissionsEnforced(enabled);
        globalSettingsManager.store(settings);
    }

    @Override
    public void assignGlobalPermission(final String groupName, final Permission permission) {
        // A group without a row gets one here; its space permissions are carried over unchanged.
        final UserGroup userGroup = loadOrCreate(groupName);
        userGroupRepository.store(new UserGroup(groupName,
                changed(userGroup.getAssignedGlobalPermissions(), permission, true), userGroup.getAssignedSpacePermissions()));
    }

    /**
     * The change is stored first and undone when the current user was a global admin before and
     * is not one afterwards.
     */
    @Override
    public void unassignGlobalPermission(final String groupName, final Permission permission) throws LockoutException {
        final UserGroup userGroup = loadOrCreate(groupName);
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Read before storing, because hasGlobalAdminPermission looks at the stored group rows;
        // read afterwards it would already see the change.
        final boolean wasGlobalAdmin = accessControlManager.hasGlobalAdminPermission(currentUser);

        // As in the other changes, a group without a row still gets one stored, with empty sets.
        userGroupRepository.store(new UserGroup(groupName,
                changed(userGroup.getAssignedGlobalPermissions(), permission, false), userGroup.getAssignedSpacePermissions()));

        // Only a user who was a global admin can trigger the restore. Example: mia holds
        // PERMISSION_MANAGEMENT only through managers; before it is true, after the removal false,
        // so the old row is stored and LockoutException is thrown. Confluence admins stay admins
        // whatever is stored.
        if (wasGlobalAdmin && !accessControlManager.hasGlobalAdminPermission(currentUser)) {
            log.warn("Unassigning {} from {} would lock the current user out, restoring", permission, groupName);
            // Stores the group as loaded, space permissions included, so the row is exactly as
            // before. If the group had no row before, the empty group created by loadOrCreate is
            // stored instead.
            userGroupRepository.store(userGroup);
            throw new LockoutException();
        }
    }

    @Override
    public void assignSpacePermission(final String spaceKey, final String groupName, final Permission permission) {
        storeSpacePermission(spaceKey, groupName, permission, true);
    }

    @Override
    public void unassignSpacePermission(final String spaceKey, final String groupName, final Permission permission) {
        storeSpacePermission(spaceKey, groupName, permission, false);
    }

    private void storeSpacePermission(final String spaceKey, final String groupName, final Permission permission,
                                      final boolean assigned) {
        final UserGroup userGroup = loadOrCreate(groupName);
        // Copied because the loaded group hands out its own map, and the new UserGroup is built
        // from this one.
        final Map<String, Set<Permission>> spacePermissions = new HashMap<>(userGroup.getAssignedSpacePermissions());
        // Replaces this space's entry; unassigning in a space with no entry stores an empty set
        // for that key.
        spacePermissions.put(spaceKey, changed(userGroup.getAssignedSpacePermissionsForSpace(spaceKey), permission, assigned));
        userGroupRepository.store(new UserGroup(groupName, userGroup.getAssignedGlobalPermissions(), spacePermissions));
    }

    private static Set<Permission> changed(final Set<Permission> permissions, final Permission permission,
                                           final boolean assigned) {
        // Works on a copy, so the loaded group's set stays as it was for the restore in
        // unassignGlobalPermission. Example: {VIEW_TRANSLATION, CREATE_TRANSLATION} with
        // CREATE_TRANSLATION and false gives {VIEW_TRANSLATION}; adding a permission already held,
        // or removing one that is not held, gives an equal set.
        final Set<Permission> result = EnumSet.noneOf(Permission.class);
        result.addAll(permissions);
        if (assigned) {
            result.add(permission);
        } else {
            result.remove(permission);
        }
        return result;
    }

    private UserGroup loadOrCreate(final String groupName) {
        // The empty group is not stored here; it is only persisted once the caller stores its
        // changed copy.
        return userGroupRepository.load(groupName)
                .orElseGet(() -> new UserGroup(groupName, EnumSet.noneOf(Permission.class), Collections.emptyMap()));
    }
}
