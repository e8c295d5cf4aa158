/*
 * One translation of a text node as exchanged in JSON: its text, a custom flag, the API name, the
 * creator, a date and a database id. Jackson builds it through the annotated constructor.
 * Afterwards only the database id can change, through its setter.
 */
package eps.focuspro.rest.dto;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class TranslationDto {
    @JsonProperty
    private String translationText;

    @JsonProperty
    private boolean custom;

    @JsonProperty
    private String api;

    @JsonProperty
    private String creator;

    @JsonProperty
    private Date date;

    @JsonProperty
    private int databaseId;

    /**
     * Maps JSON names onto differently named parameters; for example, the creator property arrives
     * as userKey and databaseId arrives as id.
     */
    @JsonCreator
    public TranslationDto(
            @JsonProperty("custom") boolean custom,
            @JsonProperty("api") String api,
            @JsonProperty("creator") String userKey,
            @JsonProperty("date") Date creationDate,
            @JsonProperty("databaseId") int id,
            @JsonProperty("translationText") String translationText) {

        this.custom = custom;
        this.api = api;
        this.creator = userKey;
        this.date = creationDate;
        this.databaseId = id;
        this.translationText = translationText;
    }

    /**
     * Builds a non-custom translation whose database id is -1; that value stays until
     * setDatabaseId replaces it.
     */
    public static TranslationDto fromRemoteService(
            String api,
            String userKey,
            Date creationDate,
            String translationText) {
        return new TranslationDto(false, api, userKey, creationDate, -1, translationText);
    }

    public Date getDate() {
        return date;
    }

    public String getCreator() {
        return creator;
    }

    public String getApi() {
        return api;
    }

    public boolean isCustom() {
        return custom;
    }

    public String getTranslationText() {
        return translationText;
    }

    /**
     * The only setter; it replaces the -1 that fromRemoteService assigns.
     */
    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    @Override
    public String toString() {
        return "TranslationDto{" +
                "translationText='" + translationText + '\'' +
                ", custom=" + custom +
                ", api='" + api + '\'' +
                ", creator='" + creator + '\'' +
                ", date=" + date +
                ", databaseId=" + databaseId +
                '}';
    }
}
