/*
 * Describes one remote translation API: its endpoints for translation and glossaries, and a key
 * check built on the request that validateKey creates.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import javax.annotation.Nullable;

public interface TranslationApi {

    String translate();

    String glossaries(@Nullable String id);

    String glossaryEntries(@Nullable String glossaryId);

    Request<?, ?> validateKey(String key, RequestFactory<?> requestFactory);

    /**
     * The key counts as valid only when Response.isSuccessful reports success for the validation
     * response.
     */
    default boolean isValidAuthKey(String key, RequestFactory<?> requestFactory) throws ResponseException {
        return validateKey(key, requestFactory).executeAndReturn(Response::isSuccessful);
    }

}
