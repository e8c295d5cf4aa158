/*
 * Plugs the translation into Confluence's bulk page copy, which calls transform with each page's
 * XHTML. The target's title is translated first, then the body, both from the source page's
 * translations in the language fixed at construction.
 */
package eps.focuspro.page.transform.copy;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.persistence.dao.bulk.PageContentTransformer;

import eps.focuspro.page.transform.PageTransformer;
import eps.focuspro.translation.Language;

public class ContentTransformer implements PageContentTransformer {
	private final Language language;
	private final PageTransformer pageTransformer;

	public ContentTransformer(Language language, PageTransformer pageTransformer) {
		this.language = language;
		this.pageTransformer = pageTransformer;
	}

	@Override
	public String transform(String xhtmlPageContent, Page source, Page target) {
		pageTransformer.transformPageTitle(source, target, language);
		return pageTransformer.transform(source, xhtmlPageContent, language);
	}
}
