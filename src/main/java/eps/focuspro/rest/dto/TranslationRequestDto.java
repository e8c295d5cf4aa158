/*
 * Base JSON request for translation calls. It holds the space key, target language key and API
 * name shared by the content and page tree requests, and unknown properties are ignored on
 * reading.
 */
package eps.focuspro.rest.dto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TranslationRequestDto {
    @JsonProperty
    public String spaceKey;

    @JsonProperty
    public String targetLangKey;

    @JsonProperty
    public String api;

    /**
     * Response status and message travel in the same object as the request fields.
     */
    @JsonProperty
    public int responseStatus;

    @JsonProperty
    public String responseMessage;

    @Override
    public String toString() {
        return "TranslationRequestDto{" +
                "spaceKey='" + spaceKey + '\'' +
                ", targetLangKey='" + targetLangKey + '\'' +
                ", api='" + api + '\'' +
                ", responseStatus=" + responseStatus +
                ", responseMessage='" + responseMessage + '\'' +
                '}';
    }
}
