/*
 * Stores glossary choices as ActiveObjects entities that belong either to a translation aggregate
 * or to a space configuration. Both public create methods first delete any entity in the owner's
 * current array with the same source and target language. They then build a new entity from the
 * Glossary DTO, link it to its owner and save it. Rows are also looked up by glossary id, so that
 * a replacement id and name can be written to every row that references an old glossary, or all
 * such rows can be deleted.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;

import eps.focuspro.persistence.entities.GlossaryEntity;
import eps.focuspro.persistence.entities.SpaceConfigEntity;
import eps.focuspro.persistence.entities.TranslationAggregate;
import eps.focuspro.translation.dtos.Glossary;

import java.util.Arrays;

import net.java.ao.Query;

public class GlossaryEntityDao {

  private final ActiveObjects ao;

  public GlossaryEntityDao(ActiveObjects ao) {
    this.ao = ao;
  }

  /**
   * A null array is a no-op; otherwise each entity is deleted separately through ActiveObjects.
   */
  public void deleteGlossaries(GlossaryEntity[] glossaries) {
    if (glossaries == null) {
      return;
    }
    Arrays.stream(glossaries).forEach(ao::delete);
  }

  /**
   * The array is the owner's current glossaries. Calling this twice for the same language pair
   * leaves a single entity, the newer one.
   */
  public GlossaryEntity createGlossaryEntity(TranslationAggregate aggregate, Glossary glossary,
      GlossaryEntity[] glossaries) {
    restoreGlossaryInvariance(glossary, glossaries);
    GlossaryEntity glossaryEntity = createGlossaryEntity(glossary);
    glossaryEntity.setTranslationAggregate(aggregate);
    glossaryEntity.save();
    return glossaryEntity;
  }

  public GlossaryEntity createGlossaryEntity(SpaceConfigEntity entity, Glossary glossary,
      GlossaryEntity[] glossaries) {
    restoreGlossaryInvariance(glossary, glossaries);
    GlossaryEntity glossaryEntity = createGlossaryEntity(glossary);
    glossaryEntity.setSpaceConfigEntity(entity);
    glossaryEntity.save();
    return glossaryEntity;
  }

  /**
   * Only the id and name are rewritten; the stored API and languages of each row stay as they
   * were. No matching row means nothing changes.
   */
  public void replaceGlossaryReferences(Glossary oldGlossary, Glossary newGlossary) {
    GlossaryEntity[] glossaryEntities = getGlossaryEntities(oldGlossary.getId());
    for (GlossaryEntity glossaryEntity : glossaryEntities) {
      glossaryEntity.setGlossaryId(newGlossary.getId());
      glossaryEntity.setName(newGlossary.getName());
      glossaryEntity.save();
    }
  }

  public void deleteGlossaryEntities(String glossaryId) {
    for (GlossaryEntity glossaryEntity : getGlossaryEntities(glossaryId)) {
      ao.delete(glossaryEntity);
    }
  }

  private GlossaryEntity[] getGlossaryEntities(String glossaryId) {
    return ao.find(GlossaryEntity.class, Query.select()
        .where("GLOSSARY_ID = ?", glossaryId));
  }

  /**
   * The entity is created but not saved here; the callers link the owner first and then save.
   */
  private GlossaryEntity createGlossaryEntity(Glossary glossary) {
    GlossaryEntity glossaryEntity = ao.create(GlossaryEntity.class);
    glossaryEntity.setApi(glossary.getApi().getName());
    glossaryEntity.setGlossaryId(glossary.getId());
    glossaryEntity.setName(glossary.getName());
    glossaryEntity.setSourceLanguage(glossary.getSourceLanguage());
    glossaryEntity.setTargetLanguage(glossary.getTargetLanguage());
    return glossaryEntity;
  }

  // Removes existing glossaries with the same language pair so only one remains per pair
  private void restoreGlossaryInvariance(Glossary glossary, GlossaryEntity[] glossaries) {
    // Both languages are compared with String.equals, so adding an EN to DE glossary removes an
    // existing EN to DE entry but keeps EN to FR.
    GlossaryEntity[] toRemove = Arrays.stream(glossaries)
        .filter(e -> e.getSourceLanguage().equals(glossary.getSourceLanguage()))
        .filter(e -> e.getTargetLanguage().equals(glossary.getTargetLanguage()))
        .toArray(GlossaryEntity[]::new);
    deleteGlossaries(toRemove);
  }
}
