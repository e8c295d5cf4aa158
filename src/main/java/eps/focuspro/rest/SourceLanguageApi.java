/*
 * The two translation services a page's source language can be stored for.
 */
package eps.focuspro.rest;

import org.codehaus.jackson.annotate.JsonProperty;

public enum SourceLanguageApi {
    @JsonProperty
    Deepl,
    @JsonProperty
    Google
}
