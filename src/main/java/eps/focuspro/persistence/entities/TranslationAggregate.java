package eps.focuspro.persistence.entities;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

/**
 * Root row for one page, identified by page id and space key. Glossaries, original texts and page
 * approvals reference it.
 */
@Table("EctPage")
public interface TranslationAggregate extends Entity {

  /**
   * The page id (of the original page).
   * @return The page id (of the original page)
   */
  long getPageId();

  void setPageId(long id);

  /**
   * The space key of the page.
   * @return The space key
   */
  String getSpaceKey();
  void setSpaceKey(String key);

  @Nullable
  SourceLanguages getSourceLanguages();
  void setSourceLanguages(SourceLanguages languages);

  @OneToMany
  GlossaryEntity[] getGlossaries();

  @OneToMany
  OriginalText[] getOriginalTexts();

  @OneToMany
  PageTranslationApproval[] getPageTranslationApprovals();
}
