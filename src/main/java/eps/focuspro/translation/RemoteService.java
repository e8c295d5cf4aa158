/*
 * Puts a translation client and a service configurator behind one object. translate forwards to a
 * RemoteTranslationService, built in the constructor from the api name, pool, configurator and
 * request factory. createGlossaryConfigurator reuses the same configurator and factory for
 * glossary work.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.RequestFactory;

import eps.focuspro.exceptions.RemoteApiException;
import eps.focuspro.rest.dto.TranslationDto;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class RemoteService {
    private final RemoteTranslationService remoteTranslationService;
    private final RemoteServiceConfigurator serviceConfigurator;
    private final RequestFactory<?> requestFactory;

    public RemoteService(final String api,
                         final RequestFactory<?> requestFactory,
                         final RemoteServiceConfigurator remoteServiceConfigurator,
                         final ExecutorService pool) {


        this.requestFactory = requestFactory;
        serviceConfigurator = remoteServiceConfigurator;
        remoteTranslationService = new RemoteTranslationService(api, pool, serviceConfigurator, requestFactory);
    }

    public Map<String, TranslationDto> translate(final TranslationRequest request) throws RemoteApiException {
        return remoteTranslationService.translate(request);
    }

    public DeeplGlossaryConfigurator createGlossaryConfigurator() {
        // Each call builds a new DeeplGlossaryConfigurator; any other configurator type, or null,
        // throws IllegalStateException.
        if (serviceConfigurator instanceof DeeplConfigurator) {
            return new DeeplGlossaryConfigurator((DeeplConfigurator)serviceConfigurator, requestFactory);
        }

        throw new IllegalStateException("Not configured with Deepl");
    }
}
