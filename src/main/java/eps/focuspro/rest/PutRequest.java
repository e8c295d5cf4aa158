/*
 * JSON body of the source-language PUT, read through Jackson field annotations.
 */
package eps.focuspro.rest;

import org.codehaus.jackson.annotate.JsonProperty;

class PutRequest {
    @JsonProperty
    String language;
    @JsonProperty
    String spaceKey;
    @JsonProperty
    SourceLanguageApi api;
}
