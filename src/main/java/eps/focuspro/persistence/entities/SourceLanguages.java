/*
 * Holds two nullable string columns, read by getDeepl and getGoogle, and is referenced, possibly
 * null, from TranslationAggregate.getSourceLanguages.
 */
package eps.focuspro.persistence.entities;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("EctSourceLanguages")
public interface SourceLanguages extends Entity {

  @Nullable
  String getDeepl();
  void setDeepl(String deepl);

  @Nullable
  String getGoogle();
  void setGoogle(String google);


}
