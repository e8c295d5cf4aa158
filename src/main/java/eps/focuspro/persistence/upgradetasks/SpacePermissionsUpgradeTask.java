/*
 * Upgrade task at model version 2 that migrates the entity tables and then makes sure two rows
 * exist: the SPACE_PERMISSION_MANAGEMENT permission and a user group with key Anonymous. Each step
 * queries for its row first and creates it only if the query finds nothing, so running the task
 * again adds no duplicates. The two steps are independent and run in a fixed order after
 * migration, sharing only the ActiveObjects field that upgrade sets.
 */
package eps.focuspro.persistence.upgradetasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.UserGroup;
import eps.focuspro.persistence.entities.GroupPermissionAssignment;
import eps.focuspro.persistence.entities.OriginalText;
import eps.focuspro.persistence.entities.PageTranslationApproval;
import eps.focuspro.persistence.entities.PermissionEntity;
import eps.focuspro.persistence.entities.SpaceCategoryEntity;
import eps.focuspro.persistence.entities.SpaceConfigEntity;
import eps.focuspro.persistence.entities.SpacePermissionGroupAssignment;
import eps.focuspro.persistence.entities.TargetLanguage;
import eps.focuspro.persistence.entities.Translation;
import eps.focuspro.persistence.entities.TranslationAggregate;
import eps.focuspro.persistence.entities.TranslationApproval;
import eps.focuspro.persistence.entities.UserGroupEntity;

import java.util.Collections;
import java.util.EnumSet;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade Task which creates the permission object for {@link Permission#SPACE_PERMISSION_MANAGEMENT}
 * and the Anonymous user group, if they do not exist yet
 */
public class SpacePermissionsUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(SpacePermissionsUpgradeTask.class);
    private ActiveObjects ao;

    @Override
    public ModelVersion getModelVersion() {
        // ActiveObjects compares this with the stored model version to decide whether to run the
        // task; it follows the version 1 task that seeds the first permissions and groups.
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        log.info("Initializing access control data upgrade");
        ao = activeObjects;

        prepareDataModel();
        addSpacePermissionManagementToTable();
        addAnonymousGroupToTable();
    }

    private void addSpacePermissionManagementToTable() {
        // The lookup keys on the enum value stored in PERMISSION_TYPE, the same column the create
        // call fills.
        PermissionEntity[] foundEntities = ao.find(PermissionEntity.class, Query.select()
                .where("PERMISSION_TYPE = ?", Permission.SPACE_PERMISSION_MANAGEMENT));
        // One or more matches take the else branch, and nothing is written.
        if (foundEntities.length == 0) {
            PermissionEntity permissionEntity = ao.create(PermissionEntity.class,
                    new DBParam("PERMISSION_TYPE", Permission.SPACE_PERMISSION_MANAGEMENT));
            permissionEntity.save();
            log.info("Created permission entity of type {}", Permission.SPACE_PERMISSION_MANAGEMENT.getDisplayName());
        } else {
            log.info("Permission entity of type {} already exists",
                    Permission.SPACE_PERMISSION_MANAGEMENT.getDisplayName());
        }
    }

    private void addAnonymousGroupToTable() {
        // Compares against the exact string Anonymous; a group stored under another spelling is
        // not found, and a new row is created.
        UserGroupEntity[] foundEntities = ao.find(UserGroupEntity.class, Query.select()
                .where("USER_GROUP_KEY = ?", "Anonymous"));
        if (foundEntities.length == 0) {
            // Only this UserGroup's name reaches the database. Its empty permission set and empty
            // map are not stored, so the new group has no permission assignments.
            UserGroup anonymousGroup = new UserGroup("Anonymous", EnumSet.noneOf(Permission.class),
                    Collections.emptyMap());

            UserGroupEntity userGroupEntity = ao.create(UserGroupEntity.class,
                    new DBParam("USER_GROUP_KEY", anonymousGroup.name()));
            userGroupEntity.save();
            log.info("Created user group entity with group key {}", anonymousGroup.name());
        } else {
            log.info("User group entity with group key Anonymous already exists");
        }
    }

    private void prepareDataModel() {
        log.info("Preparing data model");
        // Same entity list as the tasks at versions 3, 4 and 5.
        ao.migrate(OriginalText.class,
                PageTranslationApproval.class,
                TargetLanguage.class,
                Translation.class,
                TranslationAggregate.class,
                TranslationApproval.class,
                UserGroupEntity.class,
                PermissionEntity.class,
                GroupPermissionAssignment.class,
                SpacePermissionGroupAssignment.class,
                SpaceCategoryEntity.class, SpaceConfigEntity.class);
    }
}
