/*
 * Backs the per-space access-control admin screen. execute only captures every Permission value.
 * The space-key-taking methods then read the enforcement flag and group permissions for a space,
 * while isPermitted decides whether the current user may manage them. getAction returns the action
 * itself.
 */
package eps.focuspro.configuration;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.UserGroup;
import eps.focuspro.accesscontrol.validation.AccessControlManager;
import eps.focuspro.persistence.dao.SpaceConfigRepository;
import eps.focuspro.persistence.dao.UserGroupRepository;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AccessControlSpaceConfigAction extends SpaceAdminAction {

    private final UserGroupRepository userGroupRepository;
    private final SpaceConfigRepository spaceConfigRepository;
    private final AccessControlManager accessControlManager;
    private List<Permission> allPermissions;

    public AccessControlSpaceConfigAction(final UserGroupRepository userGroupRepository,
                                          final SpaceConfigRepository spaceConfigRepository,
                                          final AccessControlManager accessControlManager) {
        this.userGroupRepository = userGroupRepository;
        this.spaceConfigRepository = spaceConfigRepository;
        this.accessControlManager = accessControlManager;
    }

    @Override
    public String execute() {
        allPermissions = Arrays.asList(Permission.values());
        return SUCCESS;
    }

    /**
     * Reads the stored enforcement flag for the given space on each call; nothing is cached.
     */
    public boolean isEnforcementEnabled(final String spaceKey) {
        return spaceConfigRepository.loadSpaceEnforcement(spaceKey);
    }

    public List<Permission> getAllPermissions() {
        return filterSpacePermissions(allPermissions);
    }

    /**
     * Builds a fresh map on each call from Confluence's group list, keeping only groups whose
     * stored record grants at least one permission in the given space. A space with no grants
     * gives an empty map.
     */
    public Map<String, Set<Permission>> getGroups(final String spaceKey) {
        final Map<String, Set<Permission>> groups = new HashMap<>();
        for (final Group group : userAccessor.getGroupsAsList()) {
            final UserGroup userGroup = userGroupRepository.load(group.getName()).orElse(null);
            if (userGroup != null) {
                if (userGroup.getAssignedSpacePermissionsForSpace(spaceKey).size() > 0) {
                    final Set<Permission> spacePermissions = userGroup.getAssignedSpacePermissionsForSpace(spaceKey);
                    groups.put(group.getName(), spacePermissions);
                }
            }
        }
        return groups;
    }

    /**
     * Permitted when any of three checks passes, evaluated in order with short-circuiting: holding
     * PERMISSION_MANAGEMENT or SPACE_PERMISSION_MANAGEMENT for this space key, being a space admin
     * of this space, or being a global admin.
     */
    public boolean isPermitted() {
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        final String spaceKey = getSpaceKey();
        final Space space = getSpace();
        return accessControlManager.hasAnyPermission(currentUser, EnumSet
                .of(Permission.PERMISSION_MANAGEMENT, Permission.SPACE_PERMISSION_MANAGEMENT), spaceKey)
                || accessControlManager.hasSpaceAdminPermission(currentUser, space)
                || accessControlManager.hasGlobalAdminPermission(currentUser);
    }

    public AccessControlSpaceConfigAction getAction() {
        return this;
    }

    /**
     * The counterpart of the global filter: it keeps SPACE_PERMISSION_MANAGEMENT but drops
     * PERMISSION_MANAGEMENT, CONFIGURATION and NONE.
     */
    private List<Permission> filterSpacePermissions(final List<Permission> permissions) {
        return permissions.stream()
                .filter(permission -> permission != Permission.PERMISSION_MANAGEMENT
                        && permission != Permission.CONFIGURATION
                        && permission != Permission.NONE)
                .collect(Collectors.toList());
    }
}
