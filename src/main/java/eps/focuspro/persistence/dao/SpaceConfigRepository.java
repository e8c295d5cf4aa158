/*
 * Stores per-space settings in one row keyed by space key: a comma-separated list of blocked page
 * ids, a permission-enforcement flag, and the glossaries attached to the row. Every public method
 * first loads that row. A missing row reads as defaults (no glossaries, no blocked pages,
 * enforcement off), and a row is created only when something non-default must be kept. Blocked ids
 * and enforcement are written together through storeSpaceConfigEntity, so updating one carries the
 * other's current value along. Duplicate rows for a key are deleted on load and then behave as
 * missing.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;

import eps.focuspro.persistence.entities.GlossaryEntity;
import eps.focuspro.persistence.entities.SpaceConfigEntity;
import eps.focuspro.translation.dtos.Glossary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceConfigRepository {

    private static final Logger log = LoggerFactory.getLogger(SpaceConfigRepository.class);

    private final ActiveObjects ao;
    private final GlossaryEntityDao glossaryEntityDao;

    public SpaceConfigRepository(ActiveObjects ao) {
        this.ao = ao;
        glossaryEntityDao = new GlossaryEntityDao(ao);
    }

    public GlossaryEntity[] getGlossaries(String spaceKey) {
        SpaceConfigEntity foundEntity = loadSpaceConfigEntity(spaceKey);
        if (foundEntity == null) {
            return new GlossaryEntity[0];
        } else {
            return foundEntity.getGlossaries();
        }
    }

    public GlossaryEntity setGlossary(String spaceKey, Glossary glossary) {
        SpaceConfigEntity foundEntity = loadSpaceConfigEntity(spaceKey);
        if (foundEntity == null) {
            // A glossary needs a parent row, so one is created even when no blocked ids or
            // enforcement flag exist.
            foundEntity = createNewSpaceConfigEntity(spaceKey);
        }
        // The current glossaries are read again and passed along, so the glossary DAO sees the
        // row's existing set.
        return glossaryEntityDao.createGlossaryEntity(foundEntity, glossary, getGlossaries(spaceKey));
    }

    public void deleteGlossary(GlossaryEntity glossary) {
        ao.delete(glossary);
    }

    public List<Long> loadBlockedPageIds(String spaceKey){
        SpaceConfigEntity foundEntity = loadSpaceConfigEntity(spaceKey);
        if(foundEntity == null){
            return new ArrayList<>();
        } else {
            String rawBlockedPageIds = foundEntity.getBlockedPageIds();
            if (StringUtils.isEmpty(rawBlockedPageIds)) {
                return new ArrayList<>();
            } else {
                // The stored string is split on commas and each piece is parsed as a long, so
                // "3,17" yields [3, 17]. A piece that is not a number makes Long.parseLong throw.
                return Arrays.stream(rawBlockedPageIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            }
        }
    }

    public void storeBlockedPageIds(String spaceKey, List<Long> blockedPageIds) {
        SpaceConfigEntity foundEntity = loadSpaceConfigEntity(spaceKey);
        // Ids are joined with commas, the reverse of loadBlockedPageIds. An empty list gives an
        // empty string.
        String blockedPageIdString = blockedPageIds.stream().map(Objects::toString).collect(Collectors.joining(","));
        // With no row, enforcement is stored as false. storeSpaceConfigEntity then creates a row
        // only if the id list is non-empty. A row that parents glossaries is kept.
        if (foundEntity == null) {
            storeSpaceConfigEntity(spaceKey, blockedPageIdString, false);
        } else if (blockedPageIds.isEmpty() && !foundEntity.getSpacePermissionsEnforced()
                && foundEntity.getGlossaries().length == 0) {
            deleteSpaceConfigEntity(spaceKey);
        } else {
            // The current enforcement flag is passed through unchanged, so only the id list is
            // replaced.
            storeSpaceConfigEntity(spaceKey, blockedPageIdString, foundEntity.getSpacePermissionsEnforced());
        }
    }

    public boolean loadSpaceEnforcement(String spaceKey) {
        SpaceConfigEntity foundEntity = loadSpaceConfigEntity(spaceKey);
        if (foundEntity == null) {
            return false;
        }
        return foundEntity.getSpacePermissionsEnforced();
    }

    public void storeSpaceEnforcement(String spaceKey, boolean spacePermissionEnforcement) {
        SpaceConfigEntity foundEntity = loadSpaceConfigEntity(spaceKey);
        if (foundEntity == null) {
            // With no row yet, the id list is empty, so a row is created only if enforcement is
            // being switched on.
            storeSpaceConfigEntity(spaceKey, "", spacePermissionEnforcement);
        } else {
            storeSpaceConfigEntity(spaceKey, foundEntity.getBlockedPageIds(), spacePermissionEnforcement);
        }
    }

    private void storeSpaceConfigEntity(String spaceKey, String newBlockedPageIds, boolean spacePermissionEnforced) {
        // Loads the row again rather than taking it from the caller, so this path also goes
        // through duplicate cleanup.
        SpaceConfigEntity existingEntity = loadSpaceConfigEntity(spaceKey);
        if (existingEntity != null) {
            existingEntity.setBlockedPageIds(newBlockedPageIds);
            existingEntity.setSpacePermissionsEnforced(spacePermissionEnforced);
            existingEntity.save();
        } else {
            // Skips creating a row that would hold only defaults: an empty id string and
            // enforcement off.
            if (!newBlockedPageIds.isEmpty() || spacePermissionEnforced) {
                SpaceConfigEntity entity = createNewSpaceConfigEntity(spaceKey);
                entity.setBlockedPageIds(newBlockedPageIds);
                entity.setSpacePermissionsEnforced(spacePermissionEnforced);
                entity.save();
            }
        }
    }

    private SpaceConfigEntity createNewSpaceConfigEntity(String spaceKey) {
        SpaceConfigEntity newSpaceConfigEntity = ao.create(SpaceConfigEntity.class,
                new DBParam("SPACE_KEY", spaceKey));
        newSpaceConfigEntity.save();
        return newSpaceConfigEntity;
    }

    private SpaceConfigEntity loadSpaceConfigEntity(String spaceKey) {
        SpaceConfigEntity[] foundEntities = ao.find(SpaceConfigEntity.class, Query.select().where("SPACE_KEY = ?", spaceKey));
        if (foundEntities.length == 0) {
            return null;
        } else if (foundEntities.length == 1) {
            return foundEntities[0];
        } else {
            log.warn("Uniqueness of SpaceKey violation detected on load.\nAttempted to find entity with SpaceKey {}", foundEntities[0].getSpaceKey());
            for (SpaceConfigEntity entity : foundEntities) {
                log.warn("Found entity: {}", entity);
            }
            log.warn("Duplicate entities will be deleted.");
            // Every duplicate is deleted and null is returned. setGlossary would then create a new
            // row, and storeSpaceConfigEntity would write from scratch.
            ao.delete(foundEntities);
            return null;
        }
    }

    private void deleteSpaceConfigEntity(String spaceKey) {
        SpaceConfigEntity existingEntity = loadSpaceConfigEntity(spaceKey);
        if (existingEntity != null) {
            ao.delete(existingEntity);
        }
    }


}
