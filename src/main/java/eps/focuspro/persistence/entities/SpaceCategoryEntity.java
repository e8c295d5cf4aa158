/*
 * Stores one row per category name, which is unique and never null. Each row has a blocked flag
 * and an allowed flag, both declared not null.
 */
package eps.focuspro.persistence.entities;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("EctSpaceCategory")
public interface SpaceCategoryEntity extends Entity {
  @Unique
  @NotNull
  String getCategoryName();
  void setCategoryName(String name);

  @NotNull
  boolean getIsBlocked();
  void setIsBlocked(boolean isBlocked);

  @NotNull
  boolean getIsAllowed();
  void setIsAllowed(boolean isAllowed);
}
