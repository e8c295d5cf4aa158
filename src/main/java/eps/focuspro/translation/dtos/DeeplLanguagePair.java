/*
 * Holds one source and target language tag pair as raw strings, read from the source_lang and
 * target_lang JSON fields. The getters convert each tag into a Language through LanguageSupport
 * under the Deepl API name. Equality, hashing and toString use only the raw strings.
 */
package eps.focuspro.translation.dtos;

import eps.focuspro.translation.Api;
import eps.focuspro.translation.Language;
import eps.focuspro.translation.LanguageSupport;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeeplLanguagePair {
    @JsonProperty(value = "source_lang")
    public String sourceLanguage;
    @JsonProperty(value = "target_lang")
    public String targetLanguage;

    // Default constructor for Jackson deserialization
    private DeeplLanguagePair(){}

    public DeeplLanguagePair(String sourceLanguage, String targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public Language getSourceLanguage() {
        // The tag is converted again on each call and nothing is cached, so the result is whatever
        // LanguageSupport returns for the stored string at that moment.
        return LanguageSupport.fromLanguageTag(sourceLanguage, Api.Deepl.getName(), true);
    }

    public Language getTargetLanguage() {
        return LanguageSupport.fromLanguageTag(targetLanguage, Api.Deepl.getName(), true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeeplLanguagePair that = (DeeplLanguagePair) o;
        // The raw tags are compared, not the converted Language values, so two pairs match only
        // when their tag strings are equal.
        return Objects.equals(sourceLanguage, that.sourceLanguage) && Objects.equals(targetLanguage, that.targetLanguage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceLanguage, targetLanguage);
    }

    @Override
    public String toString() {
        return "LanguagePair{" +
                "sourceLanguage='" + sourceLanguage + '\'' +
                ", targetLanguage='" + targetLanguage + '\'' +
                '}';
    }
}
