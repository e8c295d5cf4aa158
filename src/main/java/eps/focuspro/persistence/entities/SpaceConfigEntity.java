/*
 * Per-space configuration keyed by a unique, non-null space key. It holds blocked page ids in one
 * unlimited-length string and a flag for enforcing space permissions, and lists the GlossaryEntity
 * rows whose getSpaceConfigEntity points here.
 */
package eps.focuspro.persistence.entities;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("EctSpaceConfig")
public interface SpaceConfigEntity extends Entity {
  @Unique
  @NotNull
  String getSpaceKey();
  void setSpaceKey(String key);

  @StringLength(StringLength.UNLIMITED)
  String getBlockedPageIds();
  void setBlockedPageIds(String ids);

  boolean getSpacePermissionsEnforced();
  void setSpacePermissionsEnforced(boolean enforcePermissions);

  @OneToMany
  GlossaryEntity[] getGlossaries();
}
