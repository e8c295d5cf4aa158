/*
 * Request body for translating one page version: the inherited space, target language and API
 * fields, plus the text nodes taken from that page.
 */
package eps.focuspro.rest.dto;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentTranslationRequestDto extends TranslationRequestDto {
    @JsonProperty
    public long pageId;

    @JsonProperty
    public int pageVersion;

    @JsonProperty
    public List<TextNodeDto> textNodes;
}
