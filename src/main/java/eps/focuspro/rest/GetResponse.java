/*
 * Jackson-serialized pair of SourceLanguage lists, one per translation service.
 */
package eps.focuspro.rest;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

class GetResponse {

    @JsonProperty
    List<SourceLanguage> deepl;

    @JsonProperty
    List<SourceLanguage> google;



}
