/*
 * Holds the one field read from the copy status JSON, and unknown properties are ignored so other
 * fields do not break parsing.
 */
package eps.focuspro.page.transform.copy;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class PageCopyStatus {
	public String destinationUrl;
}
