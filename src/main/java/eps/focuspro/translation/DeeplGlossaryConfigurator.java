/*
 * Runs DeepL glossary operations. DeeplConfigurator builds each keyed request, and execute on it
 * returns the body as a string. A fresh Jackson ObjectMapper binds that JSON to the matching DTO.
 * Listing, fetching, creating, deleting, reading entries and reading supported language pairs each
 * make one request, and failures reach the caller as ResponseException or IOException.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;

import eps.focuspro.translation.dtos.DeeplGlossary;
import eps.focuspro.translation.dtos.DeeplGlossaryCreationBuilder;
import eps.focuspro.translation.dtos.DeeplGlossaryEntries;
import eps.focuspro.translation.dtos.DeeplGlossaryLanguagePairs;
import eps.focuspro.translation.dtos.GlossaryList;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class DeeplGlossaryConfigurator {
    private final DeeplConfigurator deepLConfigurator;
    private final RequestFactory<?> requestFactory;

    public DeeplGlossaryConfigurator(DeeplConfigurator deepLConfigurator, RequestFactory<?> requestFactory) {
        this.deepLConfigurator = deepLConfigurator;
        this.requestFactory = requestFactory;
    }

    public GlossaryList getGlossaries() throws IOException, ResponseException {
        // A null id targets the list endpoint, so the body holds every glossary.
        String result = deepLConfigurator.configureGetGlossaryRequest(requestFactory, null).execute();
        return new ObjectMapper().readValue(result, GlossaryList.class);
    }

    public DeeplGlossary getGlossary(String id) throws IOException, ResponseException {
        String result = deepLConfigurator.configureGetGlossaryRequest(requestFactory, id).execute();
        return new ObjectMapper().readValue(result, DeeplGlossary.class);
    }

    public DeeplGlossaryEntries getGlossaryEntries(String id) throws ResponseException {
        String result = deepLConfigurator.configureGetGlossaryEntriesRequest(requestFactory, id).execute();
        // The entries body goes to DeeplGlossaryEntries as raw text and is not parsed as JSON
        // here.
        return new DeeplGlossaryEntries(result);
    }

    public DeeplGlossary createGlossary(DeeplGlossaryCreationBuilder builder) throws ResponseException, IOException {
        Request<?, ?> request = deepLConfigurator.configureCreateGlossaryRequest(requestFactory, builder);
        String result = request.execute();
        return new ObjectMapper().readValue(result, DeeplGlossary.class);
    }

    public void deleteGlossary(String id) throws ResponseException {
        // The response body is ignored.
        deepLConfigurator.configureDeleteGlossaryRequest(requestFactory, id).execute();
    }

    public DeeplGlossaryLanguagePairs getSupportedLanguagePairs() throws ResponseException, IOException {
        String result = deepLConfigurator.getLanguagePairs(requestFactory).execute();
        return new ObjectMapper().readValue(result, DeeplGlossaryLanguagePairs.class);
    }
}
