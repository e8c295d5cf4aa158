/*
 * Records an approval of a page's translation for one language. It belongs to a
 * TranslationAggregate, stores the approval and page version numbers, the approver and the date,
 * and lists TranslationApproval rows that each point to one Translation.
 */
package eps.focuspro.persistence.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

@Table("EctPageApproval")
public interface PageTranslationApproval extends Entity {

  TranslationAggregate getTranslationAggregate();
  void setTranslationAggregate(TranslationAggregate translationAggregate);

  /**
   * Current approval version.
   */
  int getApprovalVersion();
  void setApprovalVersion(int version);

  int getPageVersion();
  void setPageVersion(int version);

  String getApprovalLang();
  void setApprovalLang(String lang);

  String getApprover();
  void setApprover(String approver);

  Date getApprovalDate();
  void setApprovalDate(Date date);

  @OneToMany
  TranslationApproval[] getTranslationApprovals();
}
