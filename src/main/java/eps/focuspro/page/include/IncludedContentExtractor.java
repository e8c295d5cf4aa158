/*
 * Finds the Confluence pages that a page pulls in through include or excerpt-include macros,
 * following each included page's own macros in turn. getIncludedContent loads the start page, then
 * extractPagesRecursively parses each page's storage format with jsoup, resolves every matching
 * macro link to a Page and recurses into it. Each branch carries its own list of ancestor pages
 * for cycle checks. Failures are raised as the two nested exceptions and turned into HTTP 404 or
 * 400 responses, and success returns a list of pageId/spaceKey pairs.
 */
package eps.focuspro.page.include;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonProperty;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.ok;
import static javax.ws.rs.core.Response.status;

public class IncludedContentExtractor {
	private final PageManager pageManager;

	private static final String SPACE_KEY_ATTRIBUTE = "ri:space-key";
	private static final String PAGE_TITLE_ATTRIBUTE = "ri:content-title";

	public IncludedContentExtractor(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	/**
	 * Returns 404 when the start page or any included page is missing, 400 on a cycle, and
	 * otherwise 200 with the pairs in the order extractPagesRecursively found them.
	 */
	public Response getIncludedContent(long pageId, IncludedType type) {
		Page sourcePage = pageManager.getPage(pageId);
		if (sourcePage == null) {
			return Response.status(NOT_FOUND)
						   .entity("Confluence page not found")
						   .build();
		}
		try {
			// The start page itself is not in the result, only pages reached through macros.
			List<PageIdAndSpaceKey> result = extractPagesRecursively(sourcePage, new ArrayList<>(), type).stream()
																										 .map(page -> new PageIdAndSpaceKey(page.getId(), page.getSpace()
																																							  .getKey()))
																										 .collect(toList());
			return ok().entity(result).build();
		} catch (IncludeMacroNotFound exception) {
			return status(NOT_FOUND).entity(exception.getMessage()).build();
		} catch (CycleInPageIncludeHierarchy exception) {
			return status(BAD_REQUEST).entity(exception.getMessage()).build();
		}
	}

	/**
	 * Result order is each direct include in document order, followed by what each of those
	 * includes. There is no de-duplication: if A includes B and C and B includes C, extract(A)
	 * gives [B, C] plus extract(B) = [C] plus extract(C) = [], so [B, C, C].
	 */
	private List<Page> extractPagesRecursively(Page sourcePage, List<Page> previousPages, IncludedType type) {
		List<Page> includedPages = getIncludeMacroLinks(sourcePage, type).stream()
																						   .map(element -> getIncludedPage(sourcePage, element))
																						   .collect(toList());
		// Only the ancestors on the current path are checked, so a page reached by two separate
		// branches is not a cycle.
		assertAcyclic(previousPages, includedPages);

		// sourcePage is added after the check, so an include of itself is caught one level down.
		previousPages.add(sourcePage);

		List<Page> result = new ArrayList<>(includedPages);
		for (Page page : includedPages) {
			// Each child gets a copy of the path so sibling branches do not see each other's
			// pages.
			result.addAll(extractPagesRecursively(page, new ArrayList<>(previousPages), type));
		}

		return result;
	}

	private Page getIncludedPage(Page sourcePage, Element linkElement) {
		// A link without an ri:page element resolves to the source page. The recursion into that
		// page then finds it among the ancestors and reports a cycle.
		Element element = linkElement.selectFirst("ri|page");
		if (element == null) {
			return sourcePage;
		}

		String pageName = element.attr(PAGE_TITLE_ATTRIBUTE);
		String spaceKey;
		// Links that omit the space key refer to a page in the source page's space.
		if (element.hasAttr(SPACE_KEY_ATTRIBUTE)) {
			spaceKey = element.attr(SPACE_KEY_ATTRIBUTE);
		} else {
			spaceKey = sourcePage.getSpace().getKey();
		}
		Page includedPage = pageManager.getPage(spaceKey, pageName);
		if (includedPage == null) {
			throw new IncludeMacroNotFound(pageName, spaceKey);
		}
		return includedPage;
	}

	private Elements getIncludeMacroLinks(Page page, IncludedType type) {
		String storageFormat = page.getBodyContent().getBody();
		Document document = Jsoup.parse(storageFormat);
		// Matches ac:link elements inside an ac:parameter of a structured macro whose ac:name
		// equals the type's macroName. The name is placed in the selector without quotes.
		return document.select("ac|structured-macro[ac:name=" + type.macroName + "] > ac|parameter > ac|link");
	}

	private void assertAcyclic(List<Page> previousPages, List<Page> pages) {
		if (pages.stream().anyMatch(previousPages::contains)) {
			throw new CycleInPageIncludeHierarchy();
		}
	}

	static class IncludeMacroNotFound extends RuntimeException {
		public IncludeMacroNotFound(String pageName, String spaceKey) {
			super("The page '" + pageName + "' in the space '" + spaceKey + "' referenced with an include macro could not be found");
		}
	}

	static class CycleInPageIncludeHierarchy extends RuntimeException {
		public CycleInPageIncludeHierarchy() {
			super("Detected cycle in the page include macro hierarchy. " +
				"This can happen when page 'A' includes page 'B' and page 'B' includes page 'A'. " +
				"This is not supported by the Easy Translator.");
		}
	}

	/**
	 * Serialized by Jackson through the annotated package-private fields. Equality uses both the
	 * id and the space key.
	 */
	public static class PageIdAndSpaceKey {
		@JsonProperty
		long pageId;
		@JsonProperty
		String spaceKey;

		public PageIdAndSpaceKey(long pageId, String spaceKey) {
			this.pageId = pageId;
			this.spaceKey = spaceKey;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			PageIdAndSpaceKey that = (PageIdAndSpaceKey) o;
			return pageId == that.pageId &&
				spaceKey.equals(that.spaceKey);
		}

		@Override
		public int hashCode() {
			return Objects.hash(pageId, spaceKey);
		}
	}
}
