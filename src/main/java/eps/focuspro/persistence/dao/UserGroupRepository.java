/*
 * Maps UserGroup objects to and from ActiveObjects rows: one UserGroupEntity row keyed by the
 * group name, GroupPermissionAssignment rows for global permissions, and
 * SpacePermissionGroupAssignment rows that also carry a space key for per-space permissions. Both
 * assignment kinds point at PermissionEntity rows, which are shared across groups. load reads the
 * group row, collects global permissions through the entity's many-to-many getter, and rebuilds
 * the per-space map by grouping assignment rows by space key. store either creates the group row
 * or deletes every existing assignment, then writes one assignment row per permission. delete
 * removes both assignment kinds before the group row. Every public method first resolves the group
 * by name through a lookup that raises an AssertionError on more than one match.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.UserGroup;
import eps.focuspro.persistence.entities.GroupPermissionAssignment;
import eps.focuspro.persistence.entities.PermissionEntity;
import eps.focuspro.persistence.entities.SpacePermissionGroupAssignment;
import eps.focuspro.persistence.entities.UserGroupEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupRepository {
  private static final Logger log = LoggerFactory.getLogger(UserGroupRepository.class);

  /**
   * Every find, create and delete in this class goes through this handle; no method here wraps its
   * several writes in a transaction of its own.
   */
  private final ActiveObjects ao;

  public UserGroupRepository(final ActiveObjects ao) {
    this.ao = ao;
  }

  /**
   * Loads a {@link UserGroup} object identified by the passed string.
   *
   * @param userGroupName
   *     the name of the {@code UserGroupEntity} of which the representation shall be loaded
   * @return an {@code UserGroup} object that represents the state of the {@code
   *     UserGroupEntity} identified by the passed key, or an empty {@code Optional} if no
   *     such {@code UserGroupEntity} exists
   */
  public Optional<UserGroup> load(String userGroupName) {

    // StringUtils.isBlank is true for null, empty and whitespace-only names, so all three throw
    // IllegalArgumentException instead of returning an empty Optional.
    if (StringUtils.isBlank(userGroupName)) {
      log.error("Tried to load a UserGroup with blank name: {}",
          userGroupName);
      throw new IllegalArgumentException(
          "Tried to load UserGroup object with blank name");
    }

    // Zero matches give null and so an empty Optional; two or more matches throw AssertionError
    // from loadUserGroupEntity.
    UserGroupEntity userGroupEntity = loadUserGroupEntity(userGroupName);

    if (userGroupEntity == null) {
      return Optional.empty();
    }

    // The name is taken from the stored row, not from the argument.
    String groupName = userGroupEntity.getUserGroupKey();
    // getPermissionEntities resolves the group's GroupPermissionAssignment rows; collecting into
    // an EnumSet drops duplicates, so two rows for the same permission yield one entry.
    EnumSet<Permission> globalPermissions = Arrays
        .stream(userGroupEntity.getPermissionEntities())
        .map(PermissionEntity::getPermissionType)
        .collect(
            Collectors.toCollection(() -> EnumSet.noneOf(Permission.class)));

    // Looks the group up by name a second time; only spaces with at least one assignment row
    // appear in the result.
    Map<String, Set<Permission>> spacePermissions =
        getPermissionsPerSpace(userGroupName);

    return Optional.of(
        new UserGroup(groupName, globalPermissions, spacePermissions));
  }

  /**
   * Stores the state represented by the passed {@link UserGroup} object to the database.
   *
   * @param userGroup
   *     the {@code UserGroup} object to store
   */
  public void store(UserGroup userGroup) {

    // Existence is decided by name alone; if the name matches a stored row, that row's permissions
    // are replaced completely, not merged.
    UserGroupEntity existingEntity = loadUserGroupEntity(userGroup.name());

    if (existingEntity == null) {
      // we have to create a new database entry for the EctACGroups entity, we directly
      // store all permissions
      storeNewUserGroupEntity(userGroup);
    } else {
      // we have to update an existing database entry
      updateExistingUserGroupEntity(existingEntity, userGroup);
    }
  }

  /**
   * Deletes a {@link UserGroup} object from the database.
   *
   * @param userGroup
   *     the {@code UserGroup} object to delete
   */
  public void delete(UserGroup userGroup) {

    UserGroupEntity userGroupEntityToDelete = loadUserGroupEntity(userGroup.name());

    // An unknown name is logged with the whole UserGroup and rejected, rather than ignored.
    if (userGroupEntityToDelete == null) {
      log.error(
          "Attempted to delete nonexistent UserGroupEntity.\n" +
          "UserGroup was {}",
          userGroup
      );
      throw new IllegalArgumentException(
          "Cannot delete nonexistent UserGroupEntity with key " + userGroup.name()
      );
    }

    // Both assignment kinds reference the group through the USER_GROUP_ENTITY_ID column, so these
    // two queries find every row that points at the group.
    GroupPermissionAssignment[] globalPermissionAssignments =
        ao.find(
            GroupPermissionAssignment.class,
            Query.select()
                 .where("USER_GROUP_ENTITY_ID = ?",
                     userGroupEntityToDelete.getID()
                 )
        );

    SpacePermissionGroupAssignment[] spacePermissionAssignments =
        ao.find(
            SpacePermissionGroupAssignment.class,
            Query.select()
                 .where("USER_GROUP_ENTITY_ID = ?",
                     userGroupEntityToDelete.getID()
                 )
        );

    // Assignment rows go first because they hold the group's id; removing the group row before
    // them would leave rows pointing at a deleted id. PermissionEntity rows are kept, since other
    // groups may share them.
    ao.delete(spacePermissionAssignments);
    ao.delete(globalPermissionAssignments);
    ao.delete(userGroupEntityToDelete);
  }

  /**
   * The unique key is set at insert time; then one assignment row is written per global permission
   * and one per (space, permission) pair.
   */
  private void storeNewUserGroupEntity(UserGroup newUserGroup) {
    UserGroupEntity
        newUserGroupEntity =
        ao.create(
            UserGroupEntity.class,
            new DBParam(
                "USER_GROUP_KEY",
                newUserGroup.name()
            )
        );

    newUserGroupEntity.save();

    assignGlobalPermissionsToUserGroupEntity(
        newUserGroupEntity,
        newUserGroup.getAssignedGlobalPermissions()
    );

    assignSpacePermissionsToUserGroupEntity(
        newUserGroupEntity,
        newUserGroup.getAssignedSpacePermissions()
    );
  }

  /**
   * Replaces rather than diffs: all assignments of both kinds are deleted, then the new state is
   * written in full. Example: a group stored with three global rows and updated to two permissions
   * ends with exactly two new rows, even if both were present before. The group row, including its
   * key, is not changed.
   */
  private void updateExistingUserGroupEntity(
      UserGroupEntity existingEntity,
      UserGroup newUserGroupState
  ) {
    // Delete old global permission assignments
    GroupPermissionAssignment[] oldGlobalPermissionAssignments =
        ao.find(
            GroupPermissionAssignment.class,
            Query.select()
                 .where("USER_GROUP_ENTITY_ID = ?", existingEntity.getID())
        );

    ao.delete(oldGlobalPermissionAssignments);

    // Delete old space permission assignments
    SpacePermissionGroupAssignment[] oldSpacePermissionAssignments =
        ao.find(
            SpacePermissionGroupAssignment.class,
            Query.select()
                 .where("USER_GROUP_ENTITY_ID = ?", existingEntity.getID())
        );

    ao.delete(oldSpacePermissionAssignments);

    assignGlobalPermissionsToUserGroupEntity(
        existingEntity,
        newUserGroupState.getAssignedGlobalPermissions()
    );

    assignSpacePermissionsToUserGroupEntity(
        existingEntity,
        newUserGroupState.getAssignedSpacePermissions()
    );
  }

  /**
   * Writes one GroupPermissionAssignment per permission; an empty set writes nothing, leaving the
   * group with no global permissions.
   */
  private void assignGlobalPermissionsToUserGroupEntity(
      UserGroupEntity userGroupEntity,
      Set<Permission> permissionsToAssign
  ) {
    for (Permission permissionToAssign : permissionsToAssign) {
      // Load information of the PermissionEntity to add to the assign table
      PermissionEntity permissionEntity = loadPermissionEntity(permissionToAssign);

      GroupPermissionAssignment assignment =
          ao.create(GroupPermissionAssignment.class);

      assignment.setPermissionEntity(permissionEntity);
      assignment.setUserGroupEntity(userGroupEntity);

      assignment.save();
    }
  }

  /**
   * Flattens the map into one row per (space key, permission). Example: one space with two
   * permissions and another with one create three rows. A space with an empty set creates no row,
   * so after a reload that key is absent from the map.
   */
  private void assignSpacePermissionsToUserGroupEntity(
      UserGroupEntity userGroupEntity,
      Map<String, Set<Permission>> permissionsToAssign
  ) {
    for (Map.Entry<String, Set<Permission>> entry :
         permissionsToAssign.entrySet()) {

      String spaceKey = entry.getKey();
      Set<Permission> spacePermissions = entry.getValue();

      for (Permission permission : spacePermissions) {
        PermissionEntity permissionEntity = loadPermissionEntity(permission);
        SpacePermissionGroupAssignment assignment =
            ao.create(SpacePermissionGroupAssignment.class);

        assignment.setSpaceKey(spaceKey);
        assignment.setUserGroupEntity(userGroupEntity);
        assignment.setPermissionEntity(permissionEntity);

        assignment.save();
      }
    }
  }

  /**
   * Groups the group's SpacePermissionGroupAssignment rows by space key, instead of using
   * getSpacePermissionEntities, whose result has no space key.
   */
  private Map<String, Set<Permission>> getPermissionsPerSpace(String userGroupName) {
    UserGroupEntity userGroupEntity = loadUserGroupEntity(userGroupName);

    if (userGroupEntity == null) {
      // This empty map is immutable, unlike the HashMap returned otherwise.
      return Collections.emptyMap();
    }

    SpacePermissionGroupAssignment[] spacePermissionAssignments =
        ao.find(
            SpacePermissionGroupAssignment.class,
            Query.select()
                 .where("USER_GROUP_ENTITY_ID = ?", userGroupEntity.getID())
        );

    HashMap<String, Set<Permission>> allSpacePermissions =
        new HashMap<>();

    for (SpacePermissionGroupAssignment assignment : spacePermissionAssignments) {
      String spaceKey = assignment.getSpaceKey();
      Permission permission = assignment.getPermissionEntity().getPermissionType();

      // The first row for a space creates its set, and later rows add to it. Example: rows (S1,
      // P), (S1, Q), (S2, P) give {S1: {P, Q}, S2: {P}}.
      if (allSpacePermissions.containsKey(spaceKey)) {
        Set<Permission> existingPermissions =
            allSpacePermissions.get(spaceKey);
        existingPermissions.add(permission);
      } else {
        Set<Permission> newPermissions = new HashSet<>();
        newPermissions.add(permission);
        allSpacePermissions.put(spaceKey, newPermissions);
      }
    }

    return allSpacePermissions;
  }

  /**
   * Exact-match lookup on the USER_GROUP_KEY column: no row gives null, one row is returned, and
   * more than one logs every match and throws.
   */
  private UserGroupEntity loadUserGroupEntity(String userGroupName) {

    UserGroupEntity[] foundEntities = ao.find(
        UserGroupEntity.class,
        Query.select()
             .where("USER_GROUP_KEY = ?", userGroupName)
    );

    if (foundEntities.length == 0) {
      return null;
    } else {
      if (foundEntities.length == 1) {
        return foundEntities[0];
      } else {
        log.error(
            "Uniqueness of UserGroupEntity key violation " +
            "detected on load.\n" +
            "Attempted to load entity for key {}", userGroupName);

        for (UserGroupEntity entity : foundEntities) {
          log.error("Found entity: {}", entity);
        }

        // AssertionError is an Error, so handlers that catch Exception do not intercept it;
        // reaching this branch means the stored rows break the @Unique declared on
        // UserGroupEntity.
        throw new AssertionError("UserGroupEntity key not unique");
      }
    }
  }

  private PermissionEntity loadPermissionEntity(Permission permission) {
    // look if permission was assigned once before
    PermissionEntity[] foundEntities = ao.find(
        PermissionEntity.class,
        Query.select()
             .where("PERMISSION_TYPE = ?", permission)
    );

    if (foundEntities.length > 1) {
      throw new AssertionError(
          "Found multiple RoleEntities with same permission type");
    }

    if (foundEntities.length == 1) {
      return foundEntities[0];
    }

    // if the permission was not assigned once before we create a new entity
    PermissionEntity permissionEntity =
        ao.create(
            PermissionEntity.class,
            new DBParam(
                "PERMISSION_TYPE",
                permission
            )
        );
    permissionEntity.save();
    return permissionEntity;
  }
}
