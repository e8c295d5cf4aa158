/*
 * One row per Permission value, enforced by @Unique and @NotNull, created on first use by the
 * repository; getUserGroupEntities resolves groups through GroupPermissionAssignment rows.
 */
package eps.focuspro.persistence.entities;

import eps.focuspro.accesscontrol.Permission;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("EctACPermissions")
public interface PermissionEntity extends Entity {

  @Unique
  @NotNull
  Permission getPermissionType();
  void setPermissionType(Permission permission);

  @ManyToMany(GroupPermissionAssignment.class)
  UserGroupEntity[] getUserGroupEntities();
}
