/*
 * Wraps a list of DeepL glossaries, filled by Jackson through the private constructor or passed in
 * directly.
 */
package eps.focuspro.translation.dtos;

import java.util.List;

public class GlossaryList {
    public List<DeeplGlossary> glossaries;

    // Default constructor for Jackson deserialization
    private GlossaryList(){}

    public GlossaryList(List<DeeplGlossary> glossaries) {
        this.glossaries = glossaries;
    }
}
