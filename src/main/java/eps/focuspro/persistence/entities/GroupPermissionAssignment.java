/*
 * Join row linking one UserGroupEntity to one PermissionEntity; it backs the many-to-many getters
 * on both entities.
 */
package eps.focuspro.persistence.entities;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("EctACAssign")
public interface GroupPermissionAssignment extends Entity {

  UserGroupEntity getUserGroupEntity();
  void setUserGroupEntity(UserGroupEntity entity);

  PermissionEntity getPermissionEntity();
  void setPermissionEntity(PermissionEntity entity);

}
