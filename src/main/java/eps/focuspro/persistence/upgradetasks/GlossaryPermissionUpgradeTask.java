/*
 * Upgrade task at model version 6 that brings the ActiveObjects schema up to date for the listed
 * entities, including the glossary and source language tables, and then adds the MANAGE_GLOSSARY
 * permission row through CreatePermission. The ActiveObjects instance passed to upgrade is kept in
 * a field for prepareDataModel to read, so upgrade must assign it before that call.
 */
package eps.focuspro.persistence.upgradetasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.persistence.entities.GlossaryEntity;
import eps.focuspro.persistence.entities.GroupPermissionAssignment;
import eps.focuspro.persistence.entities.OriginalText;
import eps.focuspro.persistence.entities.PageTranslationApproval;
import eps.focuspro.persistence.entities.PermissionEntity;
import eps.focuspro.persistence.entities.SourceLanguages;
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
 * Upgrade Task which creates the permission object for {@link Permission#MANAGE_GLOSSARY}
 */
public class GlossaryPermissionUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(GlossaryPermissionUpgradeTask.class);
    private ActiveObjects ao;

    @Override
    public ModelVersion getModelVersion() {
        // ActiveObjects compares this against the stored model version when choosing which tasks
        // to run; the other tasks in this package use 1 to 5.
        return ModelVersion.valueOf("6");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        log.info("Initializing permission data upgrade");
        ao = activeObjects;

        prepareDataModel();
        // Runs after migrate so that the permission table matches the entity before it is queried;
        // an existing MANAGE_GLOSSARY row is left as it is.
        CreatePermission.createPermission(Permission.MANAGE_GLOSSARY, ao, log);
    }

    private void prepareDataModel() {
        log.info("Preparing data model");
        // GlossaryEntity and SourceLanguages appear only in this task's list.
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
                SpaceCategoryEntity.class, SpaceConfigEntity.class,
                GlossaryEntity.class, SourceLanguages.class);
    }
}
