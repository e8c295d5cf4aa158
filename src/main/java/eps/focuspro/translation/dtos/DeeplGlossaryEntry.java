/*
 * Holds one glossary term and its translation as the public sourceText and translationText fields
 * that Jackson maps.
 */
package eps.focuspro.translation.dtos;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeeplGlossaryEntry {
    @JsonProperty
    public String sourceText;
    @JsonProperty
    public String translationText;

    public DeeplGlossaryEntry(String sourceText, String translationText) {
        this.sourceText = sourceText;
        this.translationText = translationText;
    }

    // Default constructor for Jackson deserialization
    private DeeplGlossaryEntry() {}
}
