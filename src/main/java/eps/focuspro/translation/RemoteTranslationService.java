/*
 * Translates a set of text fragments through one remote API and returns a map from each fragment
 * to its TranslationDto. translate hands a single task to the shared pool and blocks until it
 * ends. That task splits the fragments into chunks of the configurator's size and sends them one
 * after another, each through withErrorHandling. A failing chunk records a status in the volatile
 * error fields, later chunks are skipped, and translate throws RemoteApiException instead of
 * returning partial results. The error fields are only ever set, never reset, so once a failure is
 * recorded every later translate call on this instance throws too.
 */
package eps.focuspro.translation;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import eps.focuspro.ect.utils.Utils;
import eps.focuspro.exceptions.RemoteApiException;
import eps.focuspro.rest.dto.TranslationDto;
import eps.focuspro.translation.dtos.Glossary;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteTranslationService {
    private static final Logger log = LoggerFactory.getLogger(RemoteTranslationService.class);

    private final ExecutorService pool;
    private final RemoteServiceConfigurator serviceConfigurator;
    private final RequestFactory<?> requestFactory;
    /**
     * userKey and creationDate are fixed at construction, so every translation made by this
     * instance carries the same user and timestamp.
     */
    private final String userKey;
    private final Date creationDate;
    private final String api;

    /**
     * Zero means no failure so far, and a positive value is an HTTP-like status. The field is
     * volatile because it is written on the pool thread and read by the caller.
     */
    private volatile int errorStatus = 0;
    private volatile String errorStatusText = "";

    public RemoteTranslationService(String api, ExecutorService pool, RemoteServiceConfigurator serviceConfigurator, RequestFactory<?> requestFactory) {
        this.api = api;
        this.pool = pool;
        this.serviceConfigurator = serviceConfigurator;
        this.requestFactory = requestFactory;
        // Must run on the constructing thread, because the authenticated user sits in a
        // thread-local of that thread and not of the pool worker that runs the chunks.
        this.userKey = getUserKey();
        this.creationDate = new Date();
    }

    public Map<String, TranslationDto> translate(TranslationRequest request) throws RemoteApiException {
        try {
            log.debug("Invoking remote translation service for {} API", api);
            Stopwatch timer = Stopwatch.createStarted();
            // Blocks the calling thread, without a timeout, until every chunk has been attempted.
            Map<String, TranslationDto> translationMap = pool
                    .submit(() -> translateChunksInParallel(request))
                    .get();
            log.debug("Remote translation service for {} API returned after {}", api, timer.stop());
            // Checked only after all chunks finish, so one failed chunk discards the translations
            // of the chunks that succeeded.
            if (this.errorStatus > 0) {
                throw new RemoteApiException(errorStatus, errorStatusText);
            }
            return translationMap;
        } catch (InterruptedException | ExecutionException e) {
            // Both interruption and exceptions escaping the task, such as one thrown while
            // configuring a request, become a 500; the interrupt flag is restored for the caller.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("Failure during parallel remote API calls", e);
            throw new RemoteApiException(500, "API Call Task Execution Failed ");
        }
    }

    private Map<String, TranslationDto> translateChunksInParallel(TranslationRequest request) {
        ArrayList<String> textFragments = new ArrayList<>(request.textFragments);
        // Lists.partition returns consecutive views: 250 fragments with a chunk size of 100 give
        // chunks of 100, 100 and 50. An empty set gives no chunks and an empty map.
        List<List<String>> chunks = Lists.partition(textFragments, serviceConfigurator.chunkSize());
        log.trace("Split translation request of {} fragments into {} chunks", textFragments.size(), chunks.size());

        // The stream is sequential, so chunks are sent one at a time. The fragments come from a
        // set, so no two chunks share a key and putAll never overwrites.
        return chunks.stream()
                .map(fragments -> translateSingleChunk(fragments, request.glossary))
                .collect(ConcurrentHashMap::new, ConcurrentHashMap::putAll, ConcurrentHashMap::putAll);
    }

    private Map<String, TranslationDto> translateSingleChunk(List<String> textFragments, @Nullable Glossary glossary) {
        // Skips the remote call once an earlier chunk has failed, because translate would discard
        // its result anyway.
        if (this.errorStatus > 0) {
            log.trace("Error flag set -> skipping chunk translation");
            return Collections.emptyMap();
        }

        // The request is built outside withErrorHandling, so an exception here sets no error
        // status and instead ends the whole task.
        Request<?, ?> request = serviceConfigurator.configureTranslationRequest(requestFactory, textFragments, glossary);
        return withErrorHandling(() -> {
            final Stopwatch time = Stopwatch.createStarted();
            log.trace("Executing request");
            InputStream stream = request.executeAndReturn(Response::getResponseBodyAsStream);
            try (InputStreamReader responseReader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                log.trace("Executing request successful in {}", time.stop());
                // Null translations are paired with their textFragments first and dropped after, so
                // the later fragments keep their own translations.
                List<TranslationDto> translations = serviceConfigurator.extractTranslations(responseReader).stream()
                        .map(text -> text == null ? null : createTranslation(text))
                        .collect(Collectors.toList());
                Map<String, TranslationDto> translationMap = Utils.zipToMap(textFragments, translations);
                translationMap.values().removeIf(Objects::isNull);
                return translationMap;
            }
        });
    }

    private TranslationDto createTranslation(String translationText) {
        return TranslationDto.fromRemoteService(api, userKey, creationDate, translationText);
    }

    /**
     * Turns every failure into an error status plus an empty map, so the chunk adds nothing to the
     * result. ResponseStatusException must stay before ResponseException, its supertype, or HTTP
     * status codes would be reported as plain 500s.
     */
    private Map<String, TranslationDto> withErrorHandling(RequestExecution requestExecution) {
        try {
            return requestExecution.execute();
        } catch (ResponseStatusException e) {
            int statusCode = e.getResponse().getStatusCode();
            String originalStatusText = e.getResponse().getStatusText();
            String apiStatusText = serviceConfigurator.mapErrors(statusCode);
            // The configurator's own message for the status wins; when it has none, the HTTP
            // status text is used.
            String statusText = apiStatusText != null ? apiStatusText : originalStatusText;

            log.warn("API Call returned status: {}, status text: {}, api status text: {}, exception message: {}",
                    statusCode, originalStatusText, apiStatusText, e.getMessage());
            this.errorStatus = statusCode;
            this.errorStatusText = statusText ;
        } catch (ResponseException e) {
            this.errorStatus = 500;
            this.errorStatusText = "Unexpected Error - API call failed - please consult the logs and/or contact support";
            log.error("API Call Error", e);
        } catch (IOException e) {
            this.errorStatus = 500;
            this.errorStatusText = "Unexpected Error - Could not read result of translation API call - Please consult the logs and/or contact support";
            log.error("API Result Error", e);
        } catch (RemoteApiException e) {
            // Any RemoteApiException from the execution is reported as 403 quota exhaustion,
            // whatever status it carried.
            this.errorStatus = 403;
            this.errorStatusText = "The character quota for the evaluation service is used up";
            log.error("Evaluation Service Service used up");
        } catch (Exception e) {
            this.errorStatus = 500;
            this.errorStatusText = "Unexpected Error - Please consult the logs and/or contact support";
            log.error("Unexpected Error", e);
        }
        return Collections.emptyMap();
    }

    private String getUserKey() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (confluenceUser == null) {
            return "anonymous";
        }
        return confluenceUser.getKey().getStringValue();
    }

    /**
     * Lets the request lambda throw the checked exceptions that withErrorHandling maps to
     * statuses.
     */
    private interface RequestExecution {
        Map<String,TranslationDto> execute() throws ResponseException, IOException, RemoteApiException;
    }
}
