/*
 * Groups the glossaries offered for one language, marking the active one and appending it when one
 * is given.
 */
package eps.focuspro.rest.dto;

import eps.focuspro.translation.Api;
import eps.focuspro.translation.Language;
import eps.focuspro.translation.LanguageSupport;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;

public class PageGlossaryList {
    @JsonProperty
    public final Language language;

    @JsonProperty
    public final List<GlossaryDto> glossaries;

    public PageGlossaryList(String sourceLanguageKey, @Nullable GlossaryDto activeGlossary, List<GlossaryDto> glossaries) {
        // Resolves the key as a DeepL language tag. The page service passes a target language
        // here, whatever the parameter name says.
        this.language = LanguageSupport.fromLanguageTag(sourceLanguageKey, Api.Deepl.getName(), true);
        // The given list is kept by reference, not copied, and the active glossary is appended to
        // it, so callers must pass a mutable list.
        this.glossaries = glossaries;
        if (activeGlossary != null) {
            // Mutates the caller's DTO, which also changes its hash code.
            activeGlossary.isActive = true;
            this.glossaries.add(activeGlossary);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PageGlossaryList that = (PageGlossaryList) o;
        return Objects.equals(language, that.language) && Objects.equals(glossaries, that.glossaries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(language, glossaries);
    }
}
