/*
 * Builds POST requests to a Google translation endpoint and parses its JSON replies into
 * translated strings. The request URL comes from googleApi.translate(), with the auth key added
 * through GoogleApi.withKey. Every request sends the target language and the plain-text format.
 * The source language is sent only when one is set. Each fragment becomes its own repeated "q"
 * parameter. The reply is read as data.translations, and the translatedText values are returned in
 * the order they appear.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;

import eps.focuspro.translation.dtos.Glossary;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriBuilder;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

class GoogleConfigurator implements RemoteServiceConfigurator {

    /**
     * Value returned by chunkSize(), which reports how many fragments one request built by this
     * class may carry.
     */
    public static final int GOOGLE_CHUNK_SIZE = 128;

    private final String googleAuthKey;
    private final String targetLanguage;
    private final String sourceLanguage;
    private final GoogleApi googleApi;

    public GoogleConfigurator( String googleAuthKey, String targetLanguage, String sourceLanguage, GoogleApi googleApi ) {
        this.googleAuthKey = googleAuthKey;
        this.targetLanguage = targetLanguage;
        this.sourceLanguage = sourceLanguage;
        this.googleApi = googleApi;
    }

    @Override
    public Request< ?, ? > configureTranslationRequest( RequestFactory< ? > requestFactory, List< String > textFragments, @Nullable Glossary glossary )
    {
        Request< ?, ? > request = requestFactory.createRequest( Request.MethodType.POST, withKey( googleApi.translate() ) ).addRequestParameters( "target", targetLanguage ).addRequestParameters( "format", "text" );
        // A null source language leaves the parameter out entirely rather than sending an empty
        // value.
        if ( sourceLanguage != null ) {
            request.addRequestParameters( "source", sourceLanguage );
        }

        // Fragments are added in list order as repeated "q" values, so the request keeps the order
        // the caller gave.
        for ( String text : textFragments ) {
            request.addRequestParameters( "q", text );
        }
        return request;
    }

    @Override
    public int chunkSize() {
        return GOOGLE_CHUNK_SIZE;
    }

    @Override
    public List< String > extractTranslations( InputStreamReader responseBody ) throws IOException {
        // A new ObjectMapper is used on each call. If the JSON lacks "data" or "translations",
        // those fields stay null and the stream below throws a NullPointerException.
        final GoogleServiceResponseDTO entity = new ObjectMapper().readValue( responseBody, GoogleServiceResponseDTO.class );
        return entity.data.translations.stream().map( dto -> dto.translatedText ).collect( Collectors.toList() );
    }

    @Override
    @Nullable
    public String mapErrors(int statusCode ) {
        // Always null, so this configurator gives no message for any status code.
        return null;
    }

    /**
     * Turns the URL into a UriBuilder so GoogleApi.withKey can attach googleAuthKey before it is
     * turned back into a string.
     */
    private String withKey( String url ) {
        return GoogleApi.withKey( UriBuilder.fromUri( url ), googleAuthKey ).toString();
    }

    private static class GoogleServiceResponseDTO {
        @JsonProperty
        private DataDTO data;
    }

    private static class DataDTO {
        @JsonProperty
        private List< TranslationDTO > translations;
    }

    private static class TranslationDTO {
        @JsonProperty
        private String translatedText;

        @JsonProperty
        private String detectedSourceLanguage;
    }
}
