/*
 * Immutable, serializable value holding a language name, an API identifier and a shortcut, which
 * Jackson builds from JSON properties of the same names. The constructor rejects null for all
 * three fields. Equality ignores letter case in every field, and hashCode lower-cases the fields
 * so it stays consistent with equals.
 */
package eps.focuspro.translation;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Language implements Serializable {

    @JsonProperty( "language" )
    private final String language;

    @JsonProperty( "api" )
    private final String api;

    @JsonProperty( "shortCut" )
    private final String shortCut;

    @JsonCreator
    public Language(
            @JsonProperty( "language" ) String language,
            @JsonProperty( "api" ) String api,
            @JsonProperty( "shortCut" ) String shortCut )
    {
        // These null checks also make sure the toLowerCase calls in hashCode never meet a null
        // field.
        this.language = Objects.requireNonNull( language, "Language parameter not allowed to be null" );
        this.api = Objects.requireNonNull( api, "API parameter not allowed to be null" );
        this.shortCut = Objects.requireNonNull( shortCut, "Shortcut parameter not allowed to be null" );
    }

    public String getLanguage() {
        return language;
    }

    public String getApi() {
        return api;
    }

    public String getShortCut() {
        return shortCut;
    }

    @Override
    public boolean equals( Object toCompare ) {
        if ( this == toCompare ) {
            return true;
        }
        if ( toCompare == null || getClass() != toCompare.getClass() ) {
            return false;
        }
        final Language languageToCompare = (Language) toCompare;
        // Compares all three fields without regard to case. For example, ("German","google","DE")
        // equals ("german","Google","de").
        return StringUtils.equalsIgnoreCase( this.language, languageToCompare.language ) &&
                StringUtils.equalsIgnoreCase( this.api, languageToCompare.api ) &&
                StringUtils.equalsIgnoreCase( this.shortCut, languageToCompare.shortCut );
    }

    @Override
    public int hashCode() {
        // The fields are lower-cased before hashing so that objects equal under case-insensitive
        // equals also get the same hash.
        return Objects.hash( this.language.toLowerCase(), this.api.toLowerCase(), this.shortCut.toLowerCase() );
    }

    @Override
    public String toString() {
        return "Language{" +
                "language='" + this.language + '\'' +
                ", api='" + this.api + '\'' +
                ", shortCut='" + this.shortCut + '\'' +
                '}';
    }
}
