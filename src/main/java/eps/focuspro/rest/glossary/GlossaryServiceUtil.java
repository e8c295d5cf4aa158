/*
 * Static helpers shared by the glossary REST services: running a remote call with a uniform 500
 * fallback, building the DeepL glossary client, and deciding from the global settings whether
 * DeepL glossaries can be used.
 */
package eps.focuspro.rest.glossary;

import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.translation.DeeplApi;
import eps.focuspro.translation.DeeplGlossaryConfigurator;
import eps.focuspro.translation.RemoteServiceFactory;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlossaryServiceUtil {
    private static final Logger log = LoggerFactory.getLogger(GlossaryServiceUtil.class);

    /**
     * Runs the supplier, then passes its result to then. Any exception from either step, checked
     * or unchecked, is logged and answered with a generic 500 whose body is a fixed message, so
     * the exception detail does not reach the client.
     */
    public static <T> Response withErrorHandling(ThrowingSupplier<T> supplier,
                                                 java.util.function.Function<T, Response> then) {
        try {
            return then.apply(supplier.get());
        } catch (Exception e) {
            String message = "Error while handling glossary request";
            log.error(message, e);
            return serverError(message);
        }
    }

    public static DeeplGlossaryConfigurator getGlossaryConfigurator(RemoteServiceFactory remoteServiceFactory) {
        // A new remote service and glossary client are built on every call, and nothing is cached
        // here.
        return remoteServiceFactory.build("deepl", "", null, false)
                .createGlossaryConfigurator();
    }

    public static Response serverError(String message) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(message)
                .build();
    }

    public static boolean deeplGlossaryUnavailable(GlobalSettings globalSettings) {
        // True when the evaluation service is in use or no DeepL endpoint is chosen. NONE is also
        // the value on which DeeplApi refuses to build URLs.
        return globalSettings.useEvalService() || globalSettings.getDeeplApi() == DeeplApi.NONE;
    }
}
