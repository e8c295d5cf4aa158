/*
 * Request body for translating page titles across a page tree; each title node carries its own
 * page id.
 */
package eps.focuspro.rest.dto;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PageTreeTranslationRequestDto extends TranslationRequestDto {
    @JsonProperty
    public List<TitleNodeDto> titleNodes;
}
