/*
 * Upgrade task at model version 4 that migrates the entity tables and then adds the permission row
 * for Permission.NONE through CreatePermission, which leaves an existing row in place. The
 * ActiveObjects instance from upgrade is kept in a field for prepareDataModel, so it has to be
 * assigned before that method runs.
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
import eps.focuspro.persistence.entities.SpaceCategoryEntity;
import eps.focuspro.persistence.entities.SpaceConfigEntity;
import eps.focuspro.persistence.entities.SpacePermissionGroupAssignment;
import eps.focuspro.persistence.entities.TargetLanguage;
import eps.focuspro.persistence.entities.Translation;
import eps.focuspro.persistence.entities.TranslationAggregate;
import eps.focuspro.persistence.entities.TranslationApproval;
import eps.focuspro.persistence.entities.UserGroupEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade Task which creates the permission object for {@link Permission#NONE}
 */
public class NonePermissionUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(NonePermissionUpgradeTask.class);
    private ActiveObjects ao;

    @Override
    public ModelVersion getModelVersion() {
        // ActiveObjects compares this with the stored model version to decide whether the task
        // runs; it sits between the tasks at versions 3 and 5.
        return ModelVersion.valueOf("4");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        log.info("Initializing permission data upgrade");
        ao = activeObjects;

        prepareDataModel();
        // Migration must come first so that the permission table has its current shape before
        // CreatePermission queries it and inserts into it.
        CreatePermission.createPermission(Permission.NONE, ao, log);
    }

    private void prepareDataModel() {
        log.info("Preparing data model");
        // Same list as the tasks at versions 2, 3 and 5.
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
