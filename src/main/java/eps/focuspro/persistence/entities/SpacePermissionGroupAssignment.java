/*
 * Grants one PermissionEntity to one UserGroupEntity within the space named by the space key, so
 * one permission in two spaces takes two rows.
 */
package eps.focuspro.persistence.entities;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("EctACSpaceAssign")
public interface SpacePermissionGroupAssignment extends Entity {

  String getSpaceKey();
  void setSpaceKey(String spaceKey);

  UserGroupEntity getUserGroupEntity();
  void setUserGroupEntity(UserGroupEntity entity);

  PermissionEntity getPermissionEntity();
  void setPermissionEntity(PermissionEntity entity);

}
