/*
 * Selects which Confluence macro IncludedContentExtractor follows, through the macro name compared
 * with the macro's ac:name attribute.
 */
package eps.focuspro.page.include;

public enum IncludedType {
	Page("include"),
	Excerpt("excerpt-include");

	public final String macroName;

	IncludedType(String macroName) {
		this.macroName = macroName;
	}
}
