/*
 * Links one Translation to the PageTranslationApproval that approved it; the approval record lists
 * these rows through getTranslationApprovals.
 */
package eps.focuspro.persistence.entities;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("EctTranslationAppr")
public interface TranslationApproval extends Entity {
  void setTranslation(Translation translation);

  Translation getTranslation();

  void setPageTranslationApproval(PageTranslationApproval pageTranslationApproval);

  PageTranslationApproval getPageTranslationApproval();

}
