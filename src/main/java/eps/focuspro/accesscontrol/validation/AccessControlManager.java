package eps.focuspro.accesscontrol.validation;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.User;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.SpaceCategoryRepository;
import eps.focuspro.persistence.dao.SpaceConfigRepository;
import eps.focuspro.persistence.dao.UserGroupRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers which translation permissions a user holds, globally or in a space, and which pages may
 * be translated at all. The assert methods answer refusals with a WebApplicationException.
 */
public class AccessControlManager {
    private static final Logger log = LoggerFactory.getLogger(AccessControlManager.class);

    /**
     * Anonymous visitors get the permissions of the stored group with this name.
     */
    private static final String ANONYMOUS_GROUP = "Anonymous";

    /**
     * Granted to everyone while neither the global nor the space enforcement is on.
     */
    private static final Set<Permission> UNENFORCED_PERMISSIONS = Collections.unmodifiableSet(EnumSet.of(
            Permission.VIEW_TRANSLATION, Permission.CREATE_TRANSLATION, Permission.EDIT_TRANSLATION));

    private final UserGroupRepository userGroupRepository;
    private final SpaceConfigRepository spaceConfigRepository;
    private final SpaceCategoryRepository spaceCategoryRepository;
    private final GlobalSettingsManager globalSettingsManager;
    private final UserAccessor userAccessor;
    private final UserManager userManager;
    private final PermissionManager permissionManager;
    private final LabelManager labelManager;

    public AccessControlManager(final UserGroupRepository userGroupRepository,
                                final SpaceConfigRepository spaceConfigRepository,
                                final SpaceCategoryRepository spaceCategoryRepository,
                                final GlobalSettingsManager globalSettingsManager,
                                final UserAccessor userAccessor,
                                final UserManager userManager,
                                final PermissionManager permissionManager,
                                final LabelManager labelManager) {
        this.userGroupRepository = userGroupRepository;
        this.spaceConfigRepository = spaceConfigRepository;
        this.spaceCategoryRepository = spaceCategoryRepository;
        this.globalSettingsManager = globalSettingsManager;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.permissionManager = permissionManager;
        this.labelManager = labelManager;
    }

    /**
     * The union of the permissions of the user's groups: their space permissions when the space
     * enforces permissions, their global ones otherwise or without a space key. An anonymous user
     * counts as the "Anonymous" group and holds nothing unless anonymous access is allowed. NONE
     * is never part of the result.
     */
    public Collection<Permission> getPermissions(@Nullable final User user, @Nullable final String spaceKey) {
        final Set<Permission> permissions = EnumSet.noneOf(Permission.class);
        final GlobalSettings settings = globalSettingsManager.load();
        if (user == null && !settings.isAnonymousAccessAllowed()) {
            return permissions;
        }

        final boolean spaceEnforced = spaceKey != null && spaceConfigRepository.loadSpaceEnforcement(spaceKey);
        for (final String groupName : getGroupNames(user)) {
            if (StringUtils.isBlank(groupName)) {
                continue;
            }
            userGroupRepository.load(groupName).ifPresent(group -> permissions.addAll(spaceEnforced
                    ? group.getAssignedSpacePermissionsForSpace(spaceKey)
                    : group.getAssignedGlobalPermissions()));
        }
        if (!settings.isPermissionsEnforced() && !spaceEnforced) {
            permissions.addAll(UNENFORCED_PERMISSIONS);
        }
        permissions.remove(Permission.NONE);
        log.trace("Permissions of {} in space {}: {}", user, spaceKey, permissions);
        return permissions;
    }

    public boolean hasPermission(@Nullable final User user, final Permission permission) {
        return hasPermission(user, permission, null);
    }

    public boolean hasPermission(@Nullable final User user, final Permission permission, @Nullable final String spaceKey) {
        return getPermissions(user, spaceKey).contains(permission);
    }

    public boolean hasAnyPermission(@Nullable final User user, final Collection<Permission> permissions,
                                    @Nullable final String spaceKey) {
        return getPermissions(user, spaceKey).stream().anyMatch(permissions::contains);
    }

    /**
     * Confluence admins and system admins, and holders of the global PERMISSION_MANAGEMENT.
     */
    public boolean hasGlobalAdminPermission(@Nullable final User user) {
        if (user instanceof ConfluenceUser) {
            final ConfluenceUser confluenceUser = (ConfluenceUser) user;
            if (userManager.isAdmin(confluenceUser.getKey()) || userManager.isSystemAdmin(confluenceUser.getKey())) {
                return true;
            }
        }
        return hasPermission(user, Permission.PERMISSION_MANAGEMENT);
    }

    /**
     * Confluence's ADMINISTER permission on the space.
     */
    public boolean hasSpaceAdminPermission(@Nullable final User user, final Space space) {
        return permissionManager.hasPermission(user, com.atlassian.confluence.security.Permission.ADMINISTER, space);
    }

    public boolean hasPermissionToBlockPages(@Nullable final User user, final Space space) {
        return hasGlobalAdminPermission(user)
                || hasSpaceAdminPermission(user, space)
                || hasAnyPermission(user, EnumSet.of(Permission.SPACE_PERMISSION_MANAGEMENT,
                Permission.PERMISSION_MANAGEMENT), space.getKey());
    }

    /**
     * False for a blocked page, for a page in a space of a blocked category, and for a page in a
     * personal space while personal spaces are not translated.
     */
    public boolean isAllowedPage(final AbstractPage page) {
        final String spaceKey = page.getSpaceKey();
        if (spaceConfigRepository.loadBlockedPageIds(spaceKey).contains(page.getId())) {
            return false;
        }
        final List<String> blockedCategories = spaceCategoryRepository.loadBlockedSpaceCategories();
        if (labelManager.getTeamLabelsForSpace(spaceKey).stream().map(Label::getName).anyMatch(blockedCategories::contains)) {
            return false;
        }
        return !page.getSpace().isPersonal() || globalSettingsManager.load().translatePersonalSpaces();
    }

    public void assertCurrentUserHasGlobalAdminPermission() {
        if (!hasGlobalAdminPermission(AuthenticatedUserThreadLocal.get())) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Global admins pass as well.
     */
    public void assertCurrentUserHasAnyPermission(final Collection<Permission> permissions, final String spaceKey) {
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        if (!hasAnyPermission(currentUser, permissions, spaceKey) && !hasGlobalAdminPermission(currentUser)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Answers 404 for a group that Confluence does not know.
     */
    public void assertUserGroupExists(final String groupName) {
        if (StringUtils.isBlank(groupName) || userAccessor.getGroup(groupName) == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }

    private List<String> getGroupNames(@Nullable final User user) {
        if (user == null) {
            return Collections.singletonList(ANONYMOUS_GROUP);
        }
        return userAccessor.getGroupNames(user);
    }
}
