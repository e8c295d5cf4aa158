/*
 * Serves JSON endpoints under /accessControl that report the caller's permissions for a space and
 * let administrators change access settings: anonymous access, permission enforcement globally and
 * per space, group permissions globally and per space, blocked space categories and blocked page
 * ids. Every endpoint body runs as a lambda through safeExecution, which turns a LockoutException
 * into 400 LOCKOUT_PREVENTION and any other non-web exception into a logged 500. Each write checks
 * the caller's rights through accessControlManager before any assign, unassign, store or delete
 * call. Group permission writes assign NONE when a group's last permission at a scope is removed
 * and unassign NONE once a real permission is added.
 */
package eps.focuspro.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.user.User;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.SpaceCategory;
import eps.focuspro.accesscontrol.UserGroup;
import eps.focuspro.accesscontrol.settings.AccessControlSettingsManager;
import eps.focuspro.accesscontrol.settings.BaseAccessControlSettingsManager;
import eps.focuspro.accesscontrol.validation.AccessControlManager;
import eps.focuspro.exceptions.LockoutException;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.SpaceCategoryRepository;
import eps.focuspro.persistence.dao.SpaceConfigRepository;
import eps.focuspro.persistence.dao.UserGroupRepository;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/accessControl")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AccessControl {

    /**
     * Its assert methods return nothing, so a denied request can only be stopped by an exception,
     * which safeExecution either passes on or maps to a response.
     */
    private final AccessControlManager accessControlManager;
    /**
     * Writes global and per-space permission assignments and the global flags; the constructor
     * receives a BaseAccessControlSettingsManager, which this field holds through the
     * AccessControlSettingsManager type.
     */
    private final AccessControlSettingsManager acSettingsManager;
    /**
     * Read only by getCurrentUsersPermissions, for the enforcement and anonymous-access flags it
     * returns.
     */
    private final GlobalSettingsManager globalSettingsManager;

    /**
     * Holds space categories with a blocked flag; categoryAlreadyBlocked treats a null load as not
     * blocked.
     */
    private final SpaceCategoryRepository spaceCategoryRepository;
    /**
     * Holds the per-space enforcement flag and the list of blocked page ids for each space key.
     */
    private final SpaceConfigRepository spaceConfigRepository;
    /**
     * Loads user groups by name; the result is unwrapped with orElse(null), and the group's
     * assigned global and per-space permissions drive the NONE handling.
     */
    private final UserGroupRepository userGroupRepository;
    /**
     * Resolves a space key to the space object that hasPermissionToBlockPages expects.
     */
    private final SpaceManager spaceManager;

    private static final Logger log = LoggerFactory.getLogger(AccessControl.class);

    /**
     * Every collaborator is passed in and kept in a final field; none is created here.
     */
    public AccessControl(final AccessControlManager accessControlManager,
                         final BaseAccessControlSettingsManager accessControlSettingsManager,
                         final GlobalSettingsManager globalSettingsManager,
                         final SpaceCategoryRepository spaceCategoryRepository,
                         final SpaceConfigRepository spaceConfigRepository,
                         final UserGroupRepository userGroupRepository,
                         final SpaceManager spaceManager) {
        this.accessControlManager = accessControlManager;
        this.acSettingsManager = accessControlSettingsManager;
        this.globalSettingsManager = globalSettingsManager;

        this.spaceCategoryRepository = spaceCategoryRepository;
        this.spaceConfigRepository = spaceConfigRepository;
        this.userGroupRepository = userGroupRepository;
        this.spaceManager = spaceManager;
    }

    /**
     * Anonymous callers are allowed and no assert is made, so this read returns whatever
     * accessControlManager grants the current user in spaceKey.
     */
    @GET
    @Path("/{spaceKey}")
    @ReadOnlyAccessAllowed
    @AnonymousAllowed
    public Response getCurrentUsersPermissions(@PathParam("spaceKey") final String spaceKey) {
        return safeExecution(() -> {
            // Taken from the request thread rather than a parameter, so a caller can only ask
            // about their own permissions.
            final User currentUser = AuthenticatedUserThreadLocal.get();

            final Collection<Permission> assignedPermissions = accessControlManager.getPermissions(currentUser, spaceKey);

            // The body pairs the per-user permissions with two global flags, written as
            // assignedPermissions, enforcementEnabled and anonymousAccessAllowed.
            return Response
                    .ok()
                    .entity(new AccessControlContextDto(
                            assignedPermissions,
                            globalSettingsManager.load().isPermissionsEnforced(),
                            globalSettingsManager.load().isAnonymousAccessAllowed()
                    ))
                    .build();
        });
    }


    /**
     * The request body is a bare JSON boolean such as true, bound to enabled.
     */
    @POST
    @Path("/anonymousAccess")
    @ReadOnlyAccessAllowed
    public Response setAnonymousAccess(boolean enabled) {
        return safeExecution(() -> {
            // only admins are allowed to modify this
            accessControlManager.assertCurrentUserHasGlobalAdminPermission();

            acSettingsManager.setAllowAnonymousAccess(enabled);

            return Response.ok().build();
        });
    }


    /**
     * Same shape as setAnonymousAccess: a bare JSON boolean body, global admins only.
     */
    @POST
    @Path("/enforcement")
    @ReadOnlyAccessAllowed
    public Response setGlobalPermissionEnforcement(boolean enabled) {
        return safeExecution(() -> {
            // only admins are allowed to toggle permission enforcement
            accessControlManager.assertCurrentUserHasGlobalAdminPermission();

            acSettingsManager.setGlobalPermissionEnforcement(enabled);

            return Response.ok().build();
        });
    }


    /**
     * The path names the group and the Permission constant; the body is a bare JSON boolean, true
     * to assign and false to unassign.
     */
    @POST
    @Path("/{groupName}/{permissionName}")
    @ReadOnlyAccessAllowed
    public Response assignGlobalPermission(@PathParam("groupName") String groupName,
                                           @PathParam("permissionName") String permissionName,
                                           boolean assigned) {
        return safeExecution(() -> {
            // only global admins can modify permission assignments on a global level
            accessControlManager.assertCurrentUserHasGlobalAdminPermission();

            // Loaded once, before any change, and afterwards only read for the NONE checks.
            UserGroup userGroup = userGroupRepository
                    .load(groupName)
                    .orElse(null);
            // A group the repository does not know is answered with 401 and a text message,
            // without reaching the settings manager.
            if (userGroup == null) {
                return Response
                        .status(Response.Status.UNAUTHORIZED)
                        .entity("Could not find userGroup")
                        .build();
            }

            // valueOf needs the exact constant name; an unknown name throws
            // IllegalArgumentException, which safeExecution logs and turns into a 500.
            Permission permission = Permission.valueOf(permissionName);
            if (assigned) {
                // The real permission is assigned before NONE is removed, so the group holds the
                // new permission between the two calls.
                acSettingsManager.assignGlobalPermission(groupName, permission);

                // remove NONE (if present)
                if (userGroup.getAssignedGlobalPermissions().contains(Permission.NONE)) {
                    acSettingsManager.unassignGlobalPermission(groupName, Permission.NONE);
                }
            } else {
                acSettingsManager.unassignGlobalPermission(groupName, permission);

                // add NONE if otherwise the user group would have no permissions assigned
                if (userGroup.getAssignedGlobalPermissions().size() <= 1) {
                    // Example: a group holding only PERMISSION_MANAGEMENT that has it unassigned
                    // counts 1 in the group loaded above, so NONE is assigned; a group holding two
                    // permissions counts 2 and keeps its remaining one.
                    acSettingsManager.assignGlobalPermission(groupName, Permission.NONE);
                }
            }

            return Response.ok().build();
        });
    }


    /**
     * Assigns the user group with the NONE permission (globally or for the given space).
     * Later on it can be changed, e.g., via assignGlobalPermission or assignSpacePermission.
     */
    @POST
    @Path("/userGroup")
    public Response addUserGroup(@QueryParam("groupName") String groupName,
                                 @QueryParam("spaceKey") String spaceKey) {
        return safeExecution(() -> {
            // Runs before the scope-specific rights check, so an unknown group name is rejected
            // here whatever the caller's rights.
            accessControlManager.assertUserGroupExists(groupName);

            // admin shall be able to set it globally
            if (StringUtils.isBlank(spaceKey)) {
                // Reached when spaceKey is null, empty or whitespace, for example when the query
                // parameter is left out; the global scope requires a global admin.
                accessControlManager.assertCurrentUserHasGlobalAdminPermission();
                acSettingsManager.assignGlobalPermission(groupName, Permission.NONE);
            }

            // space admin shall be able to set space-specif permissions
            else {
                // Either of the two permissions in this space is enough; global scope needs no
                // space rights and space scope needs no global admin.
                accessControlManager.assertCurrentUserHasAnyPermission(
                        EnumSet.of(Permission.SPACE_PERMISSION_MANAGEMENT, Permission.PERMISSION_MANAGEMENT),
                        spaceKey
                );
                // The group starts in this space with only NONE; a later assignSpacePermission
                // call with true adds a real permission and removes NONE.
                acSettingsManager.assignSpacePermission(spaceKey, groupName, Permission.NONE);
            }

            return Response.ok().build();
        });
    }


    /**
     * Removes any permission for the given group (globally or for the given space).
     */
    @DELETE
    @Path("/userGroup")
    public Response removeUserGroup(@QueryParam("groupName") String groupName,
                                    @QueryParam("spaceKey") String spaceKey) {
        return safeExecution(() -> {
            // The existence assert and the repository load below both look the group up; only the
            // load supplies the permission sets to remove.
            accessControlManager.assertUserGroupExists(groupName);

            UserGroup userGroup = userGroupRepository
                    .load(groupName)
                    .orElse(null);
            // Same 401 answer as the assign endpoints when the repository has no such group.
            if (userGroup == null) {
                return Response
                        .status(Response.Status.UNAUTHORIZED)
                        .entity("Could not find userGroup")
                        .build();
            }

            // admin shall be able to set it globally
            if (StringUtils.isBlank(spaceKey)) {
                accessControlManager.assertCurrentUserHasGlobalAdminPermission();
                // Unassigns each global permission the loaded group holds, NONE included if
                // present, and assigns nothing in its place.
                for (Permission permission : userGroup.getAssignedGlobalPermissions()) {
                    acSettingsManager.unassignGlobalPermission(groupName, permission);
                }
            }

            // space admin shall be able to set space-specific permissions
            else {
                accessControlManager.assertCurrentUserHasAnyPermission(
                        EnumSet.of(Permission.SPACE_PERMISSION_MANAGEMENT, Permission.PERMISSION_MANAGEMENT),
                        spaceKey
                );
                // Only this space's permissions are unassigned; the group's global and other-space
                // assignments are not touched by this branch.
                for (Permission permission : userGroup.getAssignedSpacePermissionsForSpace(spaceKey)) {
                    acSettingsManager.unassignSpacePermission(spaceKey, groupName, permission);
                }
            }

            return Response.ok().build();
        });
    }


    /**
     * Marks a space category as blocked, global admins only; blocking a category that is already
     * blocked answers 409 and changes nothing.
     */
    @POST
    @Path("/spaceCategories/block/{categoryName}")
    public Response blockSpaceCategory(@PathParam("categoryName") String categoryName) {
        return safeExecution(() -> {
            // only admins are allowed to modify this
            accessControlManager.assertCurrentUserHasGlobalAdminPermission();

            if (categoryAlreadyBlocked(categoryName)) {
                return Response
                        .status(Response.Status.CONFLICT)
                        .entity("Category already blocked")
                        .build();
            }

            // Stores the category with its blocked flag true; a category stored earlier with the
            // flag false also reaches this line.
            spaceCategoryRepository.storeSpaceCategory(new SpaceCategory(categoryName, true));
            return Response.ok().build();
        });
    }


    /**
     * Unblocking deletes the stored category record rather than storing it with the flag false.
     */
    @DELETE
    @Path("/spaceCategories/unblock/{categoryName}")
    public Response unblockSpaceCategory(@PathParam("categoryName") String categoryName) {
        return safeExecution(() -> {
            // only admins are allowed to modify this
            accessControlManager.assertCurrentUserHasGlobalAdminPermission();

            if (!categoryAlreadyBlocked(categoryName)) {
                // A category that is missing or stored unblocked gets a plain 500 with no body.
                return Response.serverError().build();
            }

            // Loaded again because categoryAlreadyBlocked returns only a boolean, while
            // deleteSpaceCategory takes the category object.
            final SpaceCategory existingSpaceCategory = spaceCategoryRepository.loadSpaceCategory(categoryName);
            spaceCategoryRepository.deleteSpaceCategory(existingSpaceCategory);

            return Response.ok().build();
        });
    }


    /**
     * The body is a bare JSON boolean stored for this space key; only the space-level rights below
     * are checked, not global admin.
     */
    @POST
    @Path("/spaceConfig/enforcement/{spaceKey}")
    public Response setSpacePermissionEnforcement(@PathParam("spaceKey") final String spaceKey,
                                                  final boolean enforcementEnabled) {
        return safeExecution(() -> {
            accessControlManager.assertCurrentUserHasAnyPermission(
                    EnumSet.of(Permission.SPACE_PERMISSION_MANAGEMENT, Permission.PERMISSION_MANAGEMENT),
                    spaceKey
            );

            spaceConfigRepository.storeSpaceEnforcement(spaceKey, enforcementEnabled);

            return Response.ok().build();
        });
    }


    /**
     * Space-scoped twin of assignGlobalPermission: same 401 for unknown groups and same NONE
     * handling, applied to the group's permissions for spaceKey only.
     */
    @POST
    @Path("/spaceConfig/{spaceKey}/{groupName}/{permissionName}")
    @ReadOnlyAccessAllowed
    public Response assignSpacePermission(@PathParam("spaceKey") String spaceKey,
                                          @PathParam("groupName") String groupName,
                                          @PathParam("permissionName") String permissionName,
                                          boolean assigned) {
        return safeExecution(() -> {
            // only global admins and space admins can modify permission assignments on a space level
            accessControlManager.assertCurrentUserHasAnyPermission(
                    EnumSet.of(Permission.SPACE_PERMISSION_MANAGEMENT, Permission.PERMISSION_MANAGEMENT),
                    spaceKey
            );

            UserGroup userGroup = userGroupRepository
                    .load(groupName)
                    .orElse(null);
            if (userGroup == null) {
                return Response
                        .status(Response.Status.UNAUTHORIZED)
                        .entity("Could not find userGroup")
                        .build();
            }

            Permission permission = Permission.valueOf(permissionName);
            if (assigned) {
                acSettingsManager.assignSpacePermission(spaceKey, groupName, permission);

                // remove NONE if present
                if (userGroup.getAssignedSpacePermissionsForSpace(spaceKey).contains(Permission.NONE)) {
                    // NONE is unassigned only if the loaded group held it in this space, after the
                    // real permission has been assigned.
                    acSettingsManager.unassignSpacePermission(spaceKey, groupName, Permission.NONE);
                }
            } else {
                acSettingsManager.unassignSpacePermission(spaceKey, groupName, permission);

                // add NONE if otherwise the user group would have no permissions assigned
                if (userGroup.getAssignedSpacePermissionsForSpace(spaceKey).size() <= 1) {
                    // Example: a group whose only permission in this space is
                    // SPACE_PERMISSION_MANAGEMENT counts 1 when that permission is unassigned, so
                    // NONE is assigned for the space.
                    acSettingsManager.assignSpacePermission(spaceKey, groupName, Permission.NONE);
                }
            }

            return Response.ok().build();
        });
    }


    /**
     * Adds a page id to the space's blocked list; an id already present answers 200 without
     * storing, so repeating the call changes nothing.
     */
    @POST
    @Path("/spaceConfig/{spaceKey}/{pageId}")
    public Response addBlockedPage(@PathParam("spaceKey") final String spaceKey,
                                   @PathParam("pageId") final String pageId) {
        return safeExecution(() -> {
            // hasPermissionToBlockPages returns a boolean rather than throwing, so the denial is
            // answered here with a 403 and no body.
            if (!accessControlManager.hasPermissionToBlockPages(
                    AuthenticatedUserThreadLocal.get(),
                    spaceManager.getSpace(spaceKey)
            )) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            final List<Long> blockedPageIds = spaceConfigRepository.loadBlockedPageIds(spaceKey);
            // A non-numeric pageId throws NumberFormatException, which safeExecution turns into a
            // 500; parsing to Long lets contains compare by value with the stored ids.
            final Long newPageId = Long.parseLong(pageId);

            if (blockedPageIds.contains(newPageId)) {
                return Response.ok().build();
            }

            // The loaded list is changed in place and then written back whole.
            blockedPageIds.add(newPageId);
            spaceConfigRepository.storeBlockedPageIds(spaceKey, blockedPageIds);
            return Response.ok().build();
        });
    }


    /**
     * Removes a page id from the space's blocked list; an id not on the list answers 200 without
     * storing.
     */
    @DELETE
    @Path("/spaceConfig/{spaceKey}/{pageId}")
    public Response removeBlockedPage(@PathParam("spaceKey") final String spaceKey,
                                      @PathParam("pageId") final String pageId) {
        return safeExecution(() -> {
            if (!accessControlManager.hasPermissionToBlockPages(
                    AuthenticatedUserThreadLocal.get(),
                    spaceManager.getSpace(spaceKey)
            )) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            final List<Long> blockedPageIds = spaceConfigRepository.loadBlockedPageIds(spaceKey);
            final Long newPageId = Long.parseLong(pageId);

            if (!blockedPageIds.contains(newPageId)) {
                return Response.ok().build();
            }

            // newPageId is a Long, so List.remove(Object) removes that value; an int argument
            // would pick remove(int) and delete by index instead.
            blockedPageIds.remove(newPageId);
            spaceConfigRepository.storeBlockedPageIds(spaceKey, blockedPageIds);
            return Response.ok().build();
        });
    }


    /**
     * Runs an endpoint body and maps its failures: WebApplicationException is rethrown unchanged
     * so the framework answers with the status it carries, LockoutException becomes 400 with body
     * LOCKOUT_PREVENTION, and any other exception is logged and becomes a 500 with no body.
     */
    private Response safeExecution(final Callable<Response> cb) {
        try {
            return cb.call();
        } catch (WebApplicationException e) {
            // Caught ahead of Exception so the status it carries survives instead of being turned
            // into a 500.
            throw e;
        } catch (LockoutException e) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity("LOCKOUT_PREVENTION")
                    .build();
        } catch (Exception e) {
            log.error("Unexpected exception in execution", e);
            return Response.serverError().build();
        }
    }


    /**
     * True only for a stored category whose blocked flag is set; a category that was never stored
     * counts as not blocked.
     */
    private boolean categoryAlreadyBlocked(final String categoryName) {
        SpaceCategory existingCategory = spaceCategoryRepository.loadSpaceCategory(categoryName);
        if (existingCategory == null) {
            return false;
        }

        return existingCategory.getIsBlocked();
    }


    /**
     * Response body of getCurrentUsersPermissions; Jackson writes each field under its own name,
     * for example {assignedPermissions: [NONE], enforcementEnabled: true, anonymousAccessAllowed:
     * false}.
     */
    private static class AccessControlContextDto {
        @JsonProperty
        public Collection<Permission> assignedPermissions;
        @JsonProperty
        public boolean enforcementEnabled;
        @JsonProperty
        public boolean anonymousAccessAllowed;

        public AccessControlContextDto(final Collection<Permission> assignedPermissions,
                                       final boolean enforcementEnabled, final boolean anonymousAccessAllowed) {
            this.assignedPermissions = assignedPermissions;
            this.enforcementEnabled = enforcementEnabled;
            this.anonymousAccessAllowed = anonymousAccessAllowed;
        }
    }

}
