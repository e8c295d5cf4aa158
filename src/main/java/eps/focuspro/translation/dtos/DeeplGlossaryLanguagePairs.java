/*
 * Wraps the supported_languages array of language pairs from a DeepL JSON response. Equality,
 * hashing and toString use the Arrays helpers, so two instances match when their arrays hold equal
 * pairs in the same order.
 */
package eps.focuspro.translation.dtos;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeeplGlossaryLanguagePairs {
    @JsonProperty(value = "supported_languages")
    public DeeplLanguagePair[] languageList;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeeplGlossaryLanguagePairs that = (DeeplGlossaryLanguagePairs) o;
        return Arrays.equals(languageList, that.languageList);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(languageList);
    }

    @Override
    public String toString() {
        return "DeeplGlossaryLanguagePairs{" +
                "languageList=" + Arrays.toString(languageList) +
                '}';
    }
}
