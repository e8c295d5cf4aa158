/*
 * Adds a PermissionEntity row for one Permission only when no row with that PERMISSION_TYPE exists
 * yet, and logs either outcome to the caller's logger. The upgrade tasks share it so that running
 * it again does not add a second row.
 */
package eps.focuspro.persistence.upgradetasks;

import com.atlassian.activeobjects.external.ActiveObjects;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.persistence.entities.PermissionEntity;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;

public class CreatePermission {

    private CreatePermission() {
        //hidden constructor in util class
    }
    public static void createPermission(Permission permission, ActiveObjects ao, Logger log) {

        PermissionEntity[] foundEntities = ao.find(PermissionEntity.class, Query.select()
                .where("PERMISSION_TYPE = ?", permission));
        // Any number of matches, not just exactly one, leads to the skip branch.
        if (foundEntities.length == 0) {
            PermissionEntity permissionEntity = ao.create(PermissionEntity.class,
                    new DBParam("PERMISSION_TYPE", permission));
            permissionEntity.save();
            log.info("Created permission entity of type {}", permission.getDisplayName());
        } else {
            log.info("Permission entity of type {} already exists", permission.getDisplayName());
        }
    }
}
