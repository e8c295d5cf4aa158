/*
 * Holds the endpoint URLs for the paid and free DeepL API, plus NONE for no configured endpoint.
 * Each method starts from the base URL and appends a path, and every URL method throws
 * IllegalStateException on NONE.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriBuilder;

public enum DeeplApi implements TranslationApi {
    NONE(null),
    PAID("https://api.deepl.com/v2"),
    FREE("https://api-free.deepl.com/v2");

    private final String url;

    DeeplApi(String url) {
        this.url = url;
    }

    @Override
    public String translate() {
        return getUri().path("/translate").build().toString();
    }

    @Override
    public String glossaries(@Nullable String id) {
        // With an id the path becomes /glossaries/{id}, which targets one glossary. Without an id
        // it targets the listing. Example: FREE with id g1 gives .../v2/glossaries/g1.
        UriBuilder builder = getUri().path("/glossaries");
        if (id != null) {
            builder.path(id);
        }
        return builder.build().toString();
    }

    @Override
    public String glossaryEntries(@Nullable String id) {
        return getUri().path("/glossaries").path(id).path("/entries").build().toString();
    }

    @Override
    public Request<?, ?> validateKey(String key, RequestFactory<?> requestFactory) {
        // The key goes to /usage as the auth_key query parameter on a POST, and the caller
        // executes the request.
        URI uri = usage().queryParam("auth_key", key).build();
        return requestFactory.createRequest(Request.MethodType.POST, uri.toString());
    }

    public String glossaryLanguagePairs() {
        return getUri().path("/glossary-language-pairs").build().toString();
    }

    /**
     * The match is on the exact constant name and is case-sensitive: "FREE" gives FREE, while
     * "free" gives an empty Optional.
     */
    public static Optional<DeeplApi> from(String string) {
        return Arrays.stream(DeeplApi.values())
                .filter(v -> v.toString().equals(string))
                .findFirst();
    }

    private UriBuilder usage() {
        return getUri().path("/usage");
    }

    private UriBuilder getUri() {
        if (this == NONE) {
            throw new IllegalStateException("DeepL API not configured");
        }
        return UriBuilder.fromUri(url);
    }

}
