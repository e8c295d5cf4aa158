/*
 * Checks for and deletes the page-level translation approvals of a TranslationAggregate. Deletion
 * removes each approval's child TranslationApproval rows before the approval itself.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;

import eps.focuspro.persistence.entities.PageTranslationApproval;
import eps.focuspro.persistence.entities.TranslationAggregate;
import eps.focuspro.persistence.entities.TranslationApproval;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class PageTranslationApprovalDao {

    private final ActiveObjects ao;

    PageTranslationApprovalDao(ActiveObjects ao) {
        this.ao = ao;
    }

    boolean doesApprovalExist(TranslationAggregate page, int pageVersion, String targetLangKey) {
        PageTranslationApproval[] approvals = page.getPageTranslationApprovals();
        if (approvals == null) return false;
        // A match needs both the language key and the exact page version. For example, an approval
        // for "de" at version 3 does not count when asking about version 4.
        List<PageTranslationApproval> filtered = Arrays.stream(approvals)
                .filter(approval -> targetLangKey.equals(approval.getApprovalLang()) && pageVersion == approval.getPageVersion())
                .collect(Collectors.toList());
        return filtered.size() > 0;
    }

    void deleteApprovals(PageTranslationApproval[] approvals) {
        if (approvals != null) {
            for (PageTranslationApproval approval : approvals) {
                // Children go first, so no TranslationApproval row outlives the approval it
                // belongs to.
                deleteTranslationApprovals(approval.getTranslationApprovals());
                ao.delete(approval);
            }
        }
    }

    private void deleteTranslationApprovals(TranslationApproval[] translationApprovals) {
        if (translationApprovals != null) {
            for (TranslationApproval translationApproval : translationApprovals) {
                ao.delete(translationApproval);
            }
        }
    }


}
