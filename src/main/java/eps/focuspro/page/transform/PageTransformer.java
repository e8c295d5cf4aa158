/*
 * Replaces text in page HTML and in page titles with stored translations for a chosen language.
 * Each entry point checks the VIEW_TRANSLATION permission on the page that owns the translations.
 * It then loads an original-text-to-translation map and runs each non-blank jsoup text node
 * through applyTranslation. Body HTML is parsed, walked depth-first and written back from the body
 * element only.
 */
package eps.focuspro.page.transform;

import com.atlassian.confluence.pages.AbstractPage;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AssertUserPermission;
import eps.focuspro.ect.utils.Utils;
import eps.focuspro.page.WhitespaceSurroundedString;
import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.persistence.entities.Translation;
import eps.focuspro.translation.Language;

import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Document.OutputSettings;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class PageTransformer {
	private final MainDao mainDao;
	private final AssertUserPermission assertUserPermission;
	/**
	 * Pretty printing is off so the written HTML keeps its original whitespace and line breaks.
	 */
	private static final OutputSettings OUTPUT_SETTINGS = new OutputSettings().prettyPrint(false);

	public PageTransformer(MainDao mainDao, AssertUserPermission assertUserPermission) {
		this.mainDao = mainDao;
		this.assertUserPermission = assertUserPermission;
	}

	/**
	 * A null language returns the HTML unchanged without any permission check.
	 */
	public String transform(AbstractPage page, String html, Language language) {
		if (language == null) {
			return html;
		}
		assertUserPermission.assertPermission(page, Permission.VIEW_TRANSLATION);
		return parseHtmlAndTranslateText(html, getOriginalTextToTranslation(page, language));
	}

	public void transformPageTitle(AbstractPage source, AbstractPage target, Language language) {
		// Unlike transform, the permission is checked even when the language is null.
		assertUserPermission.assertPermission(source, Permission.VIEW_TRANSLATION);
		if (language != null) {
			// The title is wrapped in a TextNode so it follows the same lookup and replacement as
			// body text.
			TextNode title = new TextNode(target.getTitle());
			processTextNode(title, getOriginalTextToTranslation(source, language));
			target.setTitle(title.getWholeText());
		}
	}

	private String parseHtmlAndTranslateText(String html, Map<String, Translation> translations) {
		Document document = Jsoup.parse(html);
		traverseRecursively(document.body(), translations);
		// Jsoup.parse wraps fragments in html/body, so only the body's inner HTML is returned.
		return document.outputSettings(OUTPUT_SETTINGS).body().html();
	}

	/**
	 * Visits every text node at any depth, in document order.
	 */
	private void traverseRecursively(Node node, Map<String, Translation> translations) {
		for (Node child : node.childNodes()) {
			if (child instanceof TextNode) {
				processTextNode(((TextNode) child), translations);
			} else {
				traverseRecursively(child, translations);
			}
		}
	}

	private void processTextNode(TextNode textNode, Map<String, Translation> translations) {
		// text() gives jsoup's whitespace-normalized text, and that is the form used for lookup.
		String text = textNode.text();
		// Blank text nodes, and nodes without a translation, are left as they are, so their
		// whitespace is not normalized.
		if(!StringUtils.isBlank(text)) {
			String translated = applyTranslation(text, translations);
			if (!translated.equals(text)) {
				textNode.text(translated);
			}
		}
	}

	private String applyTranslation(String text, Map<String, Translation> translations) {
		WhitespaceSurroundedString string = new WhitespaceSurroundedString(text);
		// The lookup key is the wrapper's getContent(), and on a hit replaceContent builds the
		// result around the translation.
		Translation translation = translations.get(string.getContent());
		if (translation == null) {
			return text;
		}
		return string.replaceContent(translation.getText()).toString();
	}

	/**
	 * Loads the translations of the page, with non-breaking spaces in the original texts replaced by regular spaces
	 */
	private Map<String, Translation> getOriginalTextToTranslation(AbstractPage page, Language language) {
		Map<String, Translation> map = mainDao.getOriginalTextToTranslation(page, language);
		char nonBreakingSpace = 0xa0;
		char space = 0x20;
		Predicate<String> containsNonBreakingSpace = k -> k.indexOf(nonBreakingSpace) != -1;
		UnaryOperator<String> replaceNonBreakingSpaces = k -> k.replace(nonBreakingSpace, space);
		Utils.mapKeys(map, containsNonBreakingSpace, replaceNonBreakingSpaces);
		return map;
	}
}
