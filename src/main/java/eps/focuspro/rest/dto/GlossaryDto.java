/*
 * Serializable view of one glossary, built either from a stored entity or from a glossary returned
 * by the remote service. Both factories reduce the API to its name string. So DTOs from the two
 * sources compare equal when every field matches, and the page service relies on this to drop
 * remote duplicates of the active glossary.
 */
package eps.focuspro.rest.dto;

import eps.focuspro.persistence.entities.GlossaryEntity;
import eps.focuspro.translation.dtos.Glossary;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;

public class GlossaryDto {

    @JsonProperty
    public final String api;

    @JsonProperty
    public final String id;

    @JsonProperty
    public final String name;

    @JsonProperty
    public final String sourceLanguage;

    @JsonProperty
    public final String targetLanguage;

    /**
     * The only mutable field. Both equals and hashCode include it, so changing it on a DTO already
     * held in a hash-based collection breaks lookups for that entry.
     */
    @JsonProperty
    public boolean isActive = false;

    private GlossaryDto(String api, String id, String name, String sourceLanguage, String targetLanguage) {
        this.api = api;
        this.id = id;
        this.name = name;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    public static GlossaryDto from(GlossaryEntity glossary) {
        return new GlossaryDto(
                glossary.getApi(),
                glossary.getGlossaryId(),
                glossary.getName(),
                glossary.getSourceLanguage(),
                glossary.getTargetLanguage()
        );
    }

    /**
     * The remote glossary carries an Api object, and taking its name makes the value comparable
     * with the string stored on the entity.
     */
    public static GlossaryDto from(Glossary glossary) {
        return new GlossaryDto(
                glossary.getApi().getName(),
                glossary.getId(),
                glossary.getName(),
                glossary.getSourceLanguage(),
                glossary.getTargetLanguage()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlossaryDto that = (GlossaryDto) o;
        return isActive == that.isActive
                && Objects.equals(api, that.api)
                && Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(sourceLanguage, that.sourceLanguage)
                && Objects.equals(targetLanguage, that.targetLanguage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(api, id, name, sourceLanguage, targetLanguage, isActive);
    }
}
