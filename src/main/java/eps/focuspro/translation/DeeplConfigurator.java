/*
 * Builds DeepL HTTP requests for one auth key, target language, optional source language and
 * endpoint choice, and reads their responses. A translation request carries the text fragments as
 * repeated form parameters, and parsing the response yields one text per translation. Glossary
 * requests cover listing, fetching, entries, creation, deletion and language pairs. withKey adds
 * the auth key as an Authorization header to every request before it is returned, and the caller
 * executes it.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;

import eps.focuspro.translation.dtos.DeeplGlossaryCreationBuilder;
import eps.focuspro.translation.dtos.Glossary;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

class DeeplConfigurator implements RemoteServiceConfigurator {
    /**
     * Fragments per translation request. The evaluation service also uses this value for every
     * backend other than Google.
     */
    public static final int DEEPL_CHUNK_SIZE = 50;
    private final DeeplApi deeplApi;
    private final String deepLAuthKey;
    private final String targetLanguage;
    private final String sourceLanguage;

    DeeplConfigurator(String deepLAuthKey, String targetLanguage, String sourceLanguage, DeeplApi deeplApi) {
        this.deepLAuthKey = deepLAuthKey;
        this.targetLanguage = targetLanguage;
        this.sourceLanguage = sourceLanguage;
        this.deeplApi = deeplApi;
    }

    @Override
    public String mapErrors(int statusCode) {
        // Only 403 and 456 have messages, and any other status gives null.
        HashMap<Integer, String> errorMap = new HashMap<>();
        errorMap.put(403, "Authorization for the DeepL api failed, please supply a valid auth-key");
        errorMap.put(456, "Quota exceeded, the set character limit for your DeepL account has been reached");
        return errorMap.get(statusCode);
    }

    @Override
    public List<String> extractTranslations(InputStreamReader response) throws IOException {
        DeeplServiceResponseDTO entity =
                new ObjectMapper().readValue(response, DeeplServiceResponseDTO.class);
        // The text field of each translation object is taken in response order. A translation
        // without a text field gives null.
        return entity.translations.stream().map(l -> l.get("text")).collect(Collectors.toList());
    }

    @Override
    public Request<?, ?> configureTranslationRequest(RequestFactory<?> requestFactory,
                                                    List<String> textFragments,
                                                    @Nullable Glossary glossary) {
        Request<?, ?> request = requestFactory
                .createRequest(Request.MethodType.POST, deeplApi.translate())
                .addRequestParameters("http.protocol.content-charset", "utf-8")
                .addRequestParameters("target_lang", targetLanguage);

        if (sourceLanguage != null) {
            request.addRequestParameters("source_lang", sourceLanguage);
        }

        if (glossary != null) {
            request.addRequestParameters("glossary_id", glossary.getId());
        }

        // Each fragment adds one more text parameter, in list order.
        for (String text : textFragments) {
            request.addRequestParameters("text", text);
        }

        return withKey(request);
    }

    @Override
    public int chunkSize() {
        return DEEPL_CHUNK_SIZE;
    }

    public Request<?, ?> configureGetGlossaryRequest(RequestFactory<?> requestFactory, @Nullable String id) {
        // A null id lists all glossaries, and a given id fetches that one glossary.
        return withKey(requestFactory.createRequest(Request.MethodType.GET, deeplApi.glossaries(id)));
    }

    public Request<?, ?> configureGetGlossaryEntriesRequest(RequestFactory<?> requestFactory, @Nullable String id) {
        return withKey(requestFactory.createRequest(Request.MethodType.GET, deeplApi.glossaryEntries(id)));
    }

    public Request<?, ?> configureCreateGlossaryRequest(RequestFactory<?> requestFactory,
                                                        DeeplGlossaryCreationBuilder builder) {
        // The builder adds its glossary fields to a POST on /glossaries, and the key header is
        // added after that.
        return withKey(builder.configureRequest(requestFactory.createRequest(Request.MethodType.POST, deeplApi.glossaries(null))));
    }

    public Request<?, ?> configureDeleteGlossaryRequest(RequestFactory<?> requestFactory, String id) {
        return withKey(requestFactory.createRequest(Request.MethodType.DELETE, deeplApi.glossaries(id)));
    }

    public Request<?, ?> getLanguagePairs(RequestFactory<?> requestFactory) {
        return withKey(requestFactory.createRequest(Request.MethodType.GET, deeplApi.glossaryLanguagePairs()));
    }

    private Request<?, ?> withKey(Request<?, ?> request) {
        // The header value is the DeepL-Auth-Key scheme followed by the key.
        return request.addHeader("Authorization", "DeepL-Auth-Key " + deepLAuthKey);
    }

    /**
     * Each translation is bound as a string map, so its text is read by key.
     */
    private static class DeeplServiceResponseDTO {
        @JsonProperty
        private List<Map<String, String>> translations;
    }
}
