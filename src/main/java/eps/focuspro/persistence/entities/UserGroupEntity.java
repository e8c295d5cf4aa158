/*
 * A group keyed by a unique, non-null key. It offers two many-to-many views of PermissionEntity,
 * one through each assignment table; the space view has no space key, so the repository queries
 * those assignment rows directly.
 */
package eps.focuspro.persistence.entities;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("EctACGroups")
public interface UserGroupEntity extends Entity {

  @Unique
  @NotNull
  String getUserGroupKey();
  void setUserGroupKey(String userGroupKey);

  @ManyToMany(GroupPermissionAssignment.class)
  PermissionEntity[] getPermissionEntities();

  @ManyToMany(SpacePermissionGroupAssignment.class)
  PermissionEntity[] getSpacePermissionEntities();
}
