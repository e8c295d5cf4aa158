/*
 * Body of the glossary creation call: a name, a source and target language pair, and the entries
 * copied into the new glossary.
 */
package eps.focuspro.rest.glossary;

import eps.focuspro.translation.dtos.DeeplGlossaryEntry;
import eps.focuspro.translation.dtos.DeeplLanguagePair;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

class CreateGlossaryRequest {
    @JsonProperty
    public String name;

    @JsonProperty
    public List<DeeplGlossaryEntry> entries;

    @JsonProperty
    public DeeplLanguagePair languagePair;
}
