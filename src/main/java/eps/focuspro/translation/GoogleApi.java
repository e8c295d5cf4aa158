/*
 * Holds the endpoint URLs for Google's basic translation API, plus NONE for none configured. The
 * translate URL is the base URL itself, and key validation lists the languages with the key as a
 * query parameter. Both glossary methods throw GlossaryFeatureNotSupported, and the other URL
 * methods throw IllegalStateException on NONE.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriBuilder;

public enum GoogleApi implements TranslationApi {
    NONE(null),
    BASIC("https://translation.googleapis.com/language/translate/v2");

    private final String url;

    GoogleApi(String url) {
        this.url = url;
    }

    @Override
    public String translate() {
        return getUri().build().toString();
    }

    @Override
    public String glossaries(@Nullable String id) {
        throw new GlossaryFeatureNotSupported();
    }

    @Override
    public String glossaryEntries(@Nullable String id) {
        throw new GlossaryFeatureNotSupported();
    }

    @Override
    public Request<?, ?> validateKey(String key, RequestFactory<?> requestFactory) {
        // Validation is a GET on the languages path with the key added, and the caller executes
        // it.
        URI uri = withKey(languages(), key);
        return requestFactory.createRequest(Request.MethodType.GET, uri.toString());
    }

    /**
     * The match is on the exact constant name and is case-sensitive, so "BASIC" gives BASIC.
     */
    public static Optional<GoogleApi> from(String string) {
        return Arrays.stream(GoogleApi.values())
                .filter(v -> v.toString().equals(string))
                .findFirst();
    }

    /**
     * Adds key as a query parameter to the given builder and builds the URI. Example: languages
     * with key K gives .../v2/languages?key=K.
     */
    public static URI withKey(UriBuilder uri, String key) {
        return uri.queryParam("key", key).build();
    }

    private UriBuilder languages() {
        return getUri().path("languages");
    }

    private UriBuilder getUri() {
        if (this == NONE) {
            throw new IllegalStateException("Google API not configured");
        }
        return UriBuilder.fromUri(url);
    }

}
