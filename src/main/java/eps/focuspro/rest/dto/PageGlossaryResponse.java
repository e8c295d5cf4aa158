/*
 * Response body for the page glossary listing: the grouped glossaries, or a message saying why
 * none are listed. Both are null when there is nothing to show.
 */
package eps.focuspro.rest.dto;

import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;

public class PageGlossaryResponse {

    @JsonProperty
    @Nullable
    public final List<PageGlossaryList> glossaries;

    @JsonProperty
    @Nullable
    public final String message;

    public PageGlossaryResponse(@Nullable List<PageGlossaryList> glossaries, @Nullable String message) {
        this.glossaries = glossaries;
        this.message = message;
    }
}
