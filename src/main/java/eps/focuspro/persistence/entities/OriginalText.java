/*
 * Stores one source text with its hash and a page-title flag; @Preload fetches all columns
 * eagerly. The text column has unlimited length, and its TargetLanguage rows, which point back
 * through getOriginalText, are listed by getTargetLanguageArray.
 */
package eps.focuspro.persistence.entities;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("EctOrignalText")
public interface OriginalText extends Entity {

  String getHash();
  void setHash(String hash);

  boolean getIsPageTitle();
  void setIsPageTitle(boolean isPageTitle);

  @StringLength(StringLength.UNLIMITED)
  String getOriginalText();

  @StringLength(StringLength.UNLIMITED)
  void setOriginalText(String originalText);

  @Deprecated
  TranslationAggregate getTranslationAggregate();
  void setTranslationAggretate(TranslationAggregate translationAggregate);

  /**
   * Reads the relation that setTranslationAggretate writes.
   */
  TranslationAggregate getTranslationAggretate();

  @OneToMany
  TargetLanguage[] getTargetLanguageArray();
}
