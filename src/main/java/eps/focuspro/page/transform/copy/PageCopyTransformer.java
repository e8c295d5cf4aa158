/*
 * Starts a deep copy of a page with labels, attachments and permissions, translating titles and
 * bodies through ContentTransformer. It returns a future that PageCopyProgressMeter completes with
 * the copy's destination URL.
 */
package eps.focuspro.page.transform.copy;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.persistence.dao.bulk.copy.PageCopyOptions;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import eps.focuspro.page.transform.PageTransformer;
import eps.focuspro.translation.Language;

import java.util.concurrent.CompletableFuture;

public class PageCopyTransformer {
	private final PageTransformer pageTransformer;
	private final PageManager pageManager;

	public PageCopyTransformer(PageTransformer pageTransformer, PageManager pageManager) {
		this.pageTransformer = pageTransformer;
		this.pageManager = pageManager;
	}

	public CompletableFuture<String> clonePageAndApplyTranslation(Page source, Language selectedLanguage) {
		CompletableFuture<String> future = new CompletableFuture<>();
		// The progress meter and the returned future share the same future object, which is how
		// the copy's outcome reaches the caller.
		PageCopyOptions options = PageCopyOptions.builder()
				.withCopyLabel(true)
				.withCopyAttachment(true)
				.withCopyPermission(true)
				.withProgressMeter(new PageCopyProgressMeter(future))
				.withPageContentTranformer(new ContentTransformer(selectedLanguage, pageTransformer))
				.withUser(AuthenticatedUserThreadLocal.get())
				.withMaxProcessedEntries(1)
				.build();

		// The copy is placed under the source's parent, so it becomes a sibling of the source.
		Page target = source.getParent();
		if(target == null) {
			// A page with no parent gets an already-failed future and no copy is started.
			future.completeExceptionally(new NoParentPageException());
		} else {
			pageManager.deepCopyPage(options, source, target);
		}
		return future;
	}
}
