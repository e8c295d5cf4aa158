/*
 * Holds one target language key and api value for an OriginalText and owns its Translation rows.
 * @Implementation routes the methods that TargetLanguageImpl defines, here toString, to that
 * class.
 */
package eps.focuspro.persistence.entities;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("EctTargetLanguage")
@Implementation(TargetLanguageImpl.class)
public interface TargetLanguage extends Entity {
  String getTargetLangKey();
  void setTargetLangKey(String key);

  String getApi();
  void setApi(String api);

  OriginalText getOriginalText();
  void setOriginalText(OriginalText originalText);

  @OneToMany
  Translation[] getTranslationArray();
}
