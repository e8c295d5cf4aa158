/*
 * Exposes a PUT endpoint that copies a Confluence page, applies a translation into the language
 * CookieService reads from the request headers, and answers with the URL of the copy. The checks
 * run in order, and each returns before any copying: the global create-translated-pages setting
 * (403), the page id (400), then the selected language (400). The copy comes from a
 * PageCopyTransformer built in the constructor, whose future is awaited for at most
 * TIMEOUT_IN_SECONDS.
 */
package eps.focuspro.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import eps.focuspro.ect.utils.CookieService;
import eps.focuspro.page.transform.PageTransformer;
import eps.focuspro.page.transform.copy.NoParentPageException;
import eps.focuspro.page.transform.copy.PageCopyTransformer;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.translation.Language;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/createTranslatedPage")
public class CreateTranslatedPage {

    private final PageManager pageManager;
    private final CookieService cookieService;
    private final GlobalSettingsManager globalSettingsManager;
    private final PageCopyTransformer transformer;

    private final Logger log = LoggerFactory.getLogger(CreateTranslatedPage.class);

    /**
     * Upper bound in seconds for waiting on the copy future; past it the caller gets a 500.
     */
    private static final long TIMEOUT_IN_SECONDS = 5;

    public CreateTranslatedPage(
            final PageManager pageManager,
            final PageTransformer pageTransformer,
            final CookieService cookieService,
            final GlobalSettingsManager globalSettingsManager
    ) {
        this.pageManager = pageManager;
        this.cookieService = cookieService;
        this.globalSettingsManager = globalSettingsManager;
        // Built here from the injected PageTransformer and PageManager rather than being injected
        // itself.
        this.transformer = new PageCopyTransformer(pageTransformer, pageManager);
    }

    @PUT
    @AnonymousAllowed
    @Path("/{pageId}")
    public Response createTranslatedPage(@PathParam("pageId") final long pageId, @Context final HttpHeaders headers) throws InterruptedException {
        if (!globalSettingsManager.load().canCreateTranslatedPages()) {
            return Response
                    .status(Status.FORBIDDEN)
                    .entity("Feature is disabled in the global settings")
                    .build();
        }

        final Page source = pageManager.getPage(pageId);
        if(source == null) {
            return badRequest("Invalid page id: no Confluence page with id found");
        }

        final Language selectedLanguage = cookieService.getSelectedLanguage(headers);
        if(selectedLanguage == null) {
            return badRequest("Please select a language");
        }

        try {
            // Blocks the request thread until the future yields the destination URL or five
            // seconds pass; an interruption while waiting leaves the method as
            // InterruptedException.
            String destinationUrl = transformer.clonePageAndApplyTranslation(source, selectedLanguage).get(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
            return Response.ok(destinationUrl).build();
        } catch (ExecutionException e) {
            // For a NoParentPageException cause, its message is sent to the client; any other
            // cause is logged and answered with a generic message.
            if (e.getCause() instanceof NoParentPageException) {
                return serverError(e.getCause().getMessage());
            } else {
                log.error("Unable to copy pages", e);
                return serverError("Unable to copy pages");
            }
        } catch (TimeoutException e) {
            log.error("The copy process timed out", e);
            return serverError("The copy process timed out");
        }
    }

    private Response badRequest(String message) {
        return Response.status(Status.BAD_REQUEST).entity(message).build();
    }

    private Response serverError(String message) {
        return Response.serverError().entity(message).build();
    }

}
