/*
 * Keeps one stored row per space category name and maps it to and from the SpaceCategory value
 * with its blocked flag. Every read, write and delete starts with loadSpaceCategoryEntity. That
 * method treats several rows with one name as corrupt: it logs them, deletes them all and reports
 * none, so a following store simply creates one fresh row. Writes are upserts keyed on the
 * category name.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;

import eps.focuspro.accesscontrol.SpaceCategory;
import eps.focuspro.persistence.entities.SpaceCategoryEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceCategoryRepository {

    private static final Logger log = LoggerFactory.getLogger(SpaceCategoryRepository.class);

    private final ActiveObjects ao;

    public SpaceCategoryRepository(ActiveObjects ao){
        this.ao = ao;
    }

    public SpaceCategory loadSpaceCategory(String categoryName){
        SpaceCategoryEntity existingEntity = loadSpaceCategoryEntity(categoryName);
        if(existingEntity == null){
            return null;
        }
        return new SpaceCategory(existingEntity.getCategoryName(), existingEntity.getIsBlocked());
    }

    public List<String> loadBlockedSpaceCategories() {
        // The helper returns null rather than an empty array when nothing is blocked, hence the
        // check.
        SpaceCategoryEntity[] blockedEntities = loadBlockedSpaceCategoryEntities();
        if (blockedEntities == null) {
            return new ArrayList<>();
        } else {
            return Arrays.stream(blockedEntities)
                                 .map(SpaceCategoryEntity::getCategoryName)
                                 .collect(Collectors.toList());
        }
    }

    /**
     * Example: with no row for "finance", a new one is created. On the next call the same name is
     * found and its blocked flag is overwritten.
     */
    public void storeSpaceCategory(SpaceCategory spaceCategory) {
        SpaceCategoryEntity existingEntity = loadSpaceCategoryEntity(spaceCategory.getCategoryName());
        if (existingEntity == null) {
            storeNewSpaceCategoryEntity(spaceCategory);
        } else {
            updateExistingSpaceCategoryEntity(existingEntity, spaceCategory);
        }
    }

    public void deleteSpaceCategory(SpaceCategory spaceCategory) {
        SpaceCategoryEntity existingEntity = loadSpaceCategoryEntity(spaceCategory.getCategoryName());
        if (existingEntity == null) {
            return;
        }
        // The helper looks the entity up again. If the first load found duplicates, it has already
        // deleted them and returned null, so the method stops before reaching here.
        deleteSpaceCategoryEntity(spaceCategory);
    }

    private SpaceCategoryEntity[] loadBlockedSpaceCategoryEntities(){
        SpaceCategoryEntity[] foundEntities = ao.find(SpaceCategoryEntity.class, Query.select().where("IS_BLOCKED = ?", true));
        if(foundEntities.length == 0){
            return null;
        }else{
            return foundEntities;
        }
    }

    private SpaceCategoryEntity loadSpaceCategoryEntity(String categoryName){
        SpaceCategoryEntity[] foundEntities = ao.find(SpaceCategoryEntity.class, Query.select().where("CATEGORY_NAME = ?", categoryName));
        if(foundEntities.length == 0){
            return null;
        } else if(foundEntities.length == 1){
            return foundEntities[0];
        }else {
            log.warn("Uniqueness of SpaceCategory violation detected on load.\nAttempted to find entity with label {}", categoryName);
            for (SpaceCategoryEntity entity : foundEntities) {
                log.warn("Found entity: {}", entity);
            }
            log.warn("Duplicate entities will be deleted.");
            // All matching rows are removed and null is returned, so callers behave as if the
            // category had never been stored.
            ao.delete(foundEntities);
            return null;
        }
    }

    private void storeNewSpaceCategoryEntity(SpaceCategory spaceCategory) {
        // IS_ALLOWED is written as false on create, and the update path also sets it to false, so
        // the stored value is false for every row this class writes.
        SpaceCategoryEntity newSpaceCategoryEntity = ao.create(SpaceCategoryEntity.class,
                new DBParam("CATEGORY_NAME", spaceCategory.getCategoryName()),
                new DBParam("IS_BLOCKED", spaceCategory.getIsBlocked()),
                new DBParam("IS_ALLOWED", false)
        );
        newSpaceCategoryEntity.save();
    }

    private void updateExistingSpaceCategoryEntity(SpaceCategoryEntity existingEntity, SpaceCategory updatedSpaceCategory) {
        existingEntity.setCategoryName(updatedSpaceCategory.getCategoryName());
        existingEntity.setIsAllowed(false);
        existingEntity.setIsBlocked(updatedSpaceCategory.getIsBlocked());
        existingEntity.save();
    }

    private void deleteSpaceCategoryEntity(SpaceCategory spaceCategory) {
        SpaceCategoryEntity existingEntity = loadSpaceCategoryEntity(spaceCategory.getCategoryName());
        if (existingEntity != null) {
            ao.delete(existingEntity);
        }
    }
}
