/*
 * Stores a glossary's api, id, name, and source and target language as strings. It is optionally
 * linked to a TranslationAggregate and a SpaceConfigEntity, both nullable here, and each of them
 * lists it through getGlossaries.
 */
package eps.focuspro.persistence.entities;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("EctGlossary")
public interface GlossaryEntity extends Entity {

  @Nullable
  TranslationAggregate getTranslationAggregate();
  void setTranslationAggregate(TranslationAggregate translationAggregate);

  @Nullable
  SpaceConfigEntity getSpaceConfigEntity();
  void setSpaceConfigEntity(SpaceConfigEntity spaceConfigEntity);

  String getApi();
  void setApi(String api);
  String getGlossaryId();
  void setGlossaryId(String glossaryId);
  String getName();
  void setName(String name);
  String getSourceLanguage();
  void setSourceLanguage(String sourceLanguage);
  String getTargetLanguage();
  void setTargetLanguage(String targetLanguage);

}
