/*
 * Holds one translated text with a version number, a custom flag, a user key and a creation date.
 * Its parent TargetLanguage lists it through getTranslationArray, and @Preload loads all its
 * columns eagerly.
 */
package eps.focuspro.persistence.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("EctTranslation")
public interface Translation extends Entity {
  /**
   * Version of the text.
   */
  int getVersion();
  void setVersion(int version);

  /**
   * Translated text.
   */
  @StringLength(StringLength.UNLIMITED)
  String getText();

  @StringLength(StringLength.UNLIMITED)
  void setText(String text);

  boolean getCustom();
  void setCustom(boolean bool);

  String getUserKey();
  void setUserKey(String key);

  Date getCreationDate();
  void setCreationDate(Date date);

  TargetLanguage getTargetLanguage();
  void setTargetLanguage(TargetLanguage targetLanguage);

  /**
   * Returns the TranslationApproval rows whose getTranslation points at this row.
   */
  @OneToMany
  TranslationApproval[] getTranslationApproval();
}
