/*
 * Supplies toString for TargetLanguage entities. ActiveObjects passes the entity to the
 * constructor, and the string reads the api, the id, and the linked OriginalText's hash and text.
 * It throws NullPointerException if no OriginalText is linked.
 */
package eps.focuspro.persistence.entities;

public class TargetLanguageImpl {
  private final TargetLanguage entity;

  public TargetLanguageImpl(TargetLanguage entity) {
    this.entity = entity;
  }

  @Override public String toString() {
    return "TargetLanguageImpl{"
           + "entity=("
           + entity.getApi() + ", "
           + entity.getID() + ", "
           + entity.getOriginalText().getHash() + ", "
           + entity.getOriginalText().getOriginalText()
           + '}';
  }
}
