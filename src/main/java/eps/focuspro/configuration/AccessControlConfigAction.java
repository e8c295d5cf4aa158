/*
 * Prepares the global access-control admin screen. execute loads the blocked space categories, the
 * global permissions of each Confluence group that has any, the permissions of the "Anonymous"
 * group, and the enforcement and anonymous-access flags, and stores them in fields read through
 * the getters. Permission lists pass through filterGlobalPermissions on every read, so space-level
 * and configuration entries never appear. execute must run before the getters, since they return
 * or filter the fields it fills.
 */
package eps.focuspro.configuration;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.UserGroup;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.SpaceCategoryRepository;
import eps.focuspro.persistence.dao.UserGroupRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AccessControlConfigAction extends AdminConfigAction {

    private final UserAccessor userAccessor;
    private final UserGroupRepository userGroupRepository;
    private final GlobalSettingsManager globalSettingsManager;
    private boolean enforcementEnabled;
    private boolean anonymousAccessAllowed;
    private List<Permission> allPermissions;
    private List<Permission> anonymousPermissions;
    /**
     * Maps each Confluence group name to its assigned global permissions; it holds only groups
     * that have at least one.
     */
    private Map<String, Set<Permission>> groups;
    private final SpaceCategoryRepository spaceCategoryRepository;
    private List<String> blockedSpaceCategories;

    public AccessControlConfigAction(final UserAccessor userAccessor,
                                     final UserGroupRepository userGroupRepository,
                                     final SpaceCategoryRepository spaceCategoryRepository,
                                     final GlobalSettingsManager globalSettingsManager,
                                     final UserManager userManager) {
        super(userManager);
        this.userAccessor = userAccessor;
        this.userGroupRepository = userGroupRepository;
        this.spaceCategoryRepository = spaceCategoryRepository;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public String execute() {
        blockedSpaceCategories = spaceCategoryRepository.loadBlockedSpaceCategories();
        groups = new HashMap<>();
        // Only groups known to Confluence are visited, so stored records under other names are not
        // listed.
        for (final Group group : userAccessor.getGroupsAsList()) {
            final UserGroup userGroup = userGroupRepository.load(group.getName()).orElse(null);
            if (userGroup != null) {
                // Groups with a stored record but an empty global permission set are left out, so
                // the map lists only groups that grant something.
                if (userGroup.getAssignedGlobalPermissions().size() > 0) {
                    final String groupName = group.getName();
                    groups.put(groupName,
                            userGroupRepository.load(groupName)
                                    .map(UserGroup::getAssignedGlobalPermissions).orElse(Collections.emptySet()));
                }
            }
        }
        allPermissions = Arrays.asList(Permission.values());
        // Anonymous permissions come from a stored group record named "Anonymous". If no such
        // record exists, the list is empty instead of null.
        anonymousPermissions = new ArrayList<>(userGroupRepository.load("Anonymous")
                .map(UserGroup::getAssignedGlobalPermissions).orElse(Collections.emptySet()));
        final GlobalSettings settings = globalSettingsManager.load();
        enforcementEnabled = settings.isPermissionsEnforced();
        anonymousAccessAllowed = settings.isAnonymousAccessAllowed();
        return SUCCESS;
    }

    public boolean isEnforcementEnabled() {
        return enforcementEnabled;
    }

    public boolean isAnonymousAccessAllowed() {
        return anonymousAccessAllowed;
    }

    public List<Permission> getAllPermissions() {
        return filterGlobalPermissions(allPermissions);
    }

    public List<Permission> getAnonymousPermissions() {
        return filterGlobalPermissions(anonymousPermissions);
    }

    public Map<String, Set<Permission>> getGroups() {
        return groups;
    }

    public List<String> getBlockedSpaceCategories() {
        return blockedSpaceCategories;
    }

    /**
     * Removes SPACE_PERMISSION_MANAGEMENT, CONFIGURATION and NONE, leaving the permissions
     * grantable globally. For example, the list of all values loses exactly those three.
     */
    private List<Permission> filterGlobalPermissions(final List<Permission> permissions) {
        return permissions.stream()
                .filter(permission -> permission != Permission.SPACE_PERMISSION_MANAGEMENT
                        && permission != Permission.CONFIGURATION
                        && permission != Permission.NONE)
                .collect(Collectors.toList());
    }
}
