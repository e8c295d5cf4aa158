/*
 * A text node for a page title, tied to its page by id and flagged as a title when constructed.
 */
package eps.focuspro.rest.dto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TitleNodeDto extends TextNodeDto {
    @JsonProperty
    public long pageId;

    public TitleNodeDto() {
        isPageTitle = true;
    }
}
