/*
 * JSON request carrying a database id, new translation text and a space key.
 */
package eps.focuspro.rest.dto;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

public class UpdateTranslationRequestDto {
    @JsonProperty
    public int databaseId;

    @JsonProperty
    public String translation;

    @JsonProperty
    public String spaceKey;

    @Override
    public String toString() {
        // Null or blank text fields print as empty strings, so the logged form never shows null
        // for them.
        return "[UpdateTranslationRequestDto\n" +
                "databaseId: " + databaseId + ",\n" +
                "translation: " + StringUtils.defaultIfBlank(translation, ""  ) + ",\n" +
                "spaceKey: " + StringUtils.defaultIfBlank(spaceKey, ""  ) + "\n" +
                "]";
    }
}
