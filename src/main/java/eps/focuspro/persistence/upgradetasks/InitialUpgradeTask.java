/*
 * Upgrade task at model version 1 that seeds the access control data. After migrating the base
 * entity tables it creates one PermissionEntity per Permission constant. It then creates a group
 * confluence-administrators linked to every created permission and a group confluence-users linked
 * to VIEW_TRANSLATION alone. The map built in setUpPermissionEntities carries the created entities
 * to the group step, and each link is a separate GroupPermissionAssignment row. Unlike the later
 * tasks, nothing here looks for existing rows before creating them.
 */
package eps.focuspro.persistence.upgradetasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.persistence.entities.GroupPermissionAssignment;
import eps.focuspro.persistence.entities.OriginalText;
import eps.focuspro.persistence.entities.PageTranslationApproval;
import eps.focuspro.persistence.entities.PermissionEntity;
import eps.focuspro.persistence.entities.TargetLanguage;
import eps.focuspro.persistence.entities.Translation;
import eps.focuspro.persistence.entities.TranslationAggregate;
import eps.focuspro.persistence.entities.TranslationApproval;
import eps.focuspro.persistence.entities.UserGroupEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade Task which creates permission objects for each kind of {@link Permission}
 * and some initial example user groups
 */
public class InitialUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(InitialUpgradeTask.class);
    private ActiveObjects ao;

    @Override
    public ModelVersion getModelVersion() {
        // Version 1 places this task before the others in this package, which use 2 to 6.
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        log.info("Initializing access control data");
        // Stored in the field because the helper methods below read ao rather than taking it as a
        // parameter.
        this.ao = ao;

        prepareDataModel();
        Map<Permission, PermissionEntity> createdPermissionEntities = setUpPermissionEntities();
        // Gets one GroupPermissionAssignment for each value in the map, which holds one entity per
        // Permission constant.
        setUpUserGroupWithAssignments("confluence-administrators", createdPermissionEntities.values());
        // The map holds every constant, so this lookup finds the entity made for VIEW_TRANSLATION.
        setUpUserGroupWithAssignments("confluence-users",
                Collections.singleton(createdPermissionEntities.get(Permission.VIEW_TRANSLATION)));
    }

    private Map<Permission, PermissionEntity> setUpPermissionEntities() {
        Map<Permission, PermissionEntity> createdPermissions = new HashMap<>();
        // Each constant is written as PERMISSION_TYPE when its row is created. The map keeps the
        // entity so the group step can link to it without a query.
        for (Permission permission : Permission.values()) {
            PermissionEntity permissionEntity = ao.create(PermissionEntity.class,
                    new DBParam("PERMISSION_TYPE", permission));
            createdPermissions.put(permission, permissionEntity);
            permissionEntity.save();
            log.info("Created permission entity of type {}", permission);
        }
        return createdPermissions;
    }

    private void setUpUserGroupWithAssignments(String userGroupKey,
                                               Collection<PermissionEntity> permissionEntitiesToAssign) {
        UserGroupEntity userGroupEntity = ao.create(UserGroupEntity.class,
                new DBParam("USER_GROUP_KEY", userGroupKey));
        userGroupEntity.save();
        log.info("Created user group entity with group key {}", userGroupKey);
        // An empty collection leaves the group with no assignments.
        for (PermissionEntity permissionEntity : permissionEntitiesToAssign) {
            assignRoleToGroup(userGroupEntity, permissionEntity);
        }
    }

    private void assignRoleToGroup(UserGroupEntity userGroupEntity, PermissionEntity permissionEntity) {
        // The row is created first; the group and the permission are set and saved afterwards.
        GroupPermissionAssignment assignmentEntity = ao.create(GroupPermissionAssignment.class);
        assignmentEntity.setUserGroupEntity(userGroupEntity);
        assignmentEntity.setPermissionEntity(permissionEntity);
        assignmentEntity.save();
        log.info("Assigned permission {} to user group {}",
                permissionEntity.getPermissionType(),
                userGroupEntity.getUserGroupKey());
    }

    private void prepareDataModel() {
        log.info("Preparing data model");
        ao.migrate(OriginalText.class,
                PageTranslationApproval.class,
                TargetLanguage.class,
                Translation.class,
                TranslationAggregate.class,
                TranslationApproval.class,
                UserGroupEntity.class,
                PermissionEntity.class,
                GroupPermissionAssignment.class);
    }
}
