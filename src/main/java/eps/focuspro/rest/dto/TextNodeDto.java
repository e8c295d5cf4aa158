/*
 * Carries one text fragment with its hash and an optional translation through JSON. Unknown
 * properties are skipped when reading.
 */
package eps.focuspro.rest.dto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TextNodeDto {
    @JsonProperty
    public String originalText;

    @JsonProperty
    public String hash;

    @JsonProperty
    public TranslationDto translation;

    /**
     * Defaults to false, and the title subclass sets it in its constructor. A value present in the
     * incoming JSON is applied after construction and overrides either.
     */
    @JsonProperty
    public boolean isPageTitle = false;

    @Override
    public String toString() {
        return "TextNodeDto{" +
                "originalText='" + originalText + '\'' +
                ", hash='" + hash + '\'' +
                ", translation='" + translation + '\'' +
                ", isPageTitle=" + isPageTitle +
                '}';
    }
}
