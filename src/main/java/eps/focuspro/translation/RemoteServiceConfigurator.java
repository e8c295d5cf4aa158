/*
 * Declares the per-service hooks for translation: building a request for one chunk of texts,
 * reading translations from a response, mapping a status code to text, and the chunk size.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;

import eps.focuspro.exceptions.RemoteApiException;
import eps.focuspro.translation.dtos.Glossary;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.annotation.Nullable;

public interface RemoteServiceConfigurator {
    /**
     * glossary may be null, so implementations must also build a request without one.
     */
    Request<?, ?> configureTranslationRequest(RequestFactory<?> requestFactory,
                                              List<String> chunk,
                                              @Nullable Glossary glossary);
    List<String> extractTranslations(final InputStreamReader inputStreamReader) throws IOException, RemoteApiException;
    String mapErrors(final int statusCode);
    int chunkSize();
}
