/*
 * Reports that a page to copy has no parent page under which the copy could be placed.
 */
package eps.focuspro.page.transform.copy;

public class NoParentPageException extends IllegalStateException {
	private static final String DESCRIPTION = "No parent page found. This can be the case when the space has no homepage";

	public NoParentPageException() {
		super(DESCRIPTION);
	}
}
