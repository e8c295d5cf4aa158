/*
 * Carries the fragments and optional glossary of one remote translation call; equals and hashCode
 * cover both fields, so requests with the same fragments and glossary compare equal.
 */
package eps.focuspro.translation;

import eps.focuspro.translation.dtos.Glossary;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public class TranslationRequest {
    /**
     * Package-private and read directly by the remote service; as a set, it holds each fragment
     * once.
     */
    Set<String> textFragments;
    @Nullable
    Glossary glossary;

    public TranslationRequest(Set<String> textFragments, @Nullable Glossary glossary) {
        this.textFragments = textFragments;
        this.glossary = glossary;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TranslationRequest that = (TranslationRequest) o;
        return Objects.equals(textFragments, that.textFragments) && Objects.equals(glossary, that.glossary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(textFragments, glossary);
    }

    @Override
    public String toString() {
        return "TranslationRequest{" +
                "textFragments=" + textFragments +
                ", glossary=" + glossary +
                '}';
    }
}
