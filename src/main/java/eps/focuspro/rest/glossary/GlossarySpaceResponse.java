package eps.focuspro.rest.glossary;

import eps.focuspro.rest.dto.GlossaryDto;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON body listing the remote glossaries, with the space's active ones marked.
 */
class GlossarySpaceResponse {
    @JsonProperty
    List<GlossaryDto> glossaries;

    GlossarySpaceResponse(List<GlossaryDto> glossaries) {
        this.glossaries = glossaries;
    }
}
