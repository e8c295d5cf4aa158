/*
 * Holds one glossary record read from DeepL JSON. Its snake_case fields map onto private fields,
 * which are exposed through the Glossary interface with the API fixed to Deepl. Equality and
 * hashing also cover readiness, creation time and entry count, which the interface does not
 * expose.
 */
package eps.focuspro.translation.dtos;

import eps.focuspro.translation.Api;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON properties are skipped, so extra fields in a response do not make deserialization
 * fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeeplGlossary implements Glossary{
    @JsonProperty("glossary_id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("ready")
    private String ready;
    @JsonProperty("source_lang")
    private String sourceLang;
    @JsonProperty("target_lang")
    private String targetLang;
    @JsonProperty("creation_time")
    private String creationTime;
    /**
     * Because this is a primitive int, a JSON object without entry_count leaves it at zero.
     */
    @JsonProperty("entry_count")
    private int entryCount;

    @Override
    public Api getApi() {
        return Api.Deepl;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getSourceLanguage() {
        return sourceLang;
    }

    @Override
    public String getTargetLanguage() {
        return this.targetLang;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeeplGlossary that = (DeeplGlossary) o;
        // All seven fields take part, so two reads of the same glossary id compare unequal once
        // its ready value or entry count changes.
        return entryCount == that.entryCount && Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(ready, that.ready) && Objects.equals(sourceLang, that.sourceLang) && Objects.equals(targetLang, that.targetLang) && Objects.equals(creationTime, that.creationTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, ready, sourceLang, targetLang, creationTime, entryCount);
    }
}
