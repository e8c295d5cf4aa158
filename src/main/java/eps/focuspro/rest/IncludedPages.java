/*
 * REST resource that answers ajax GET calls for the pages or excerpts included in a given page.
 * Both endpoints take the page id as a query parameter and hand it to one shared
 * IncludedContentExtractor, built once from the injected PageManager, passing IncludedType.Page or
 * IncludedType.Excerpt. The extractor builds the whole Response.
 */
package eps.focuspro.rest;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import eps.focuspro.page.include.IncludedContentExtractor;
import eps.focuspro.page.include.IncludedType;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@AnonymousAllowed
@Consumes("application/json")
@Produces("application/json")
@Path("/getIncludedContent")
/**
 * The respective rest endpoint that can be called via ajax.
 * Returns the pages and excerpts included in a given page.
 */
public class IncludedPages {

    /**
     * Created in the constructor and reused by both endpoints for every request.
     */
    private final IncludedContentExtractor includedPageExtractor;

    public IncludedPages(PageManager pageManager) {
        this.includedPageExtractor = new IncludedContentExtractor(pageManager);
    }

    @GET
    @Path("/pages")
    public Response getIncludedPages(
            @QueryParam("pageId") long pageId) {
        return includedPageExtractor.getIncludedContent(pageId , IncludedType.Page);
    }

    @GET
    @Path("/excerpts")
    public Response getIncludedExcerpts(
            @QueryParam("pageId") long pageId) {

        return includedPageExtractor.getIncludedContent(pageId, IncludedType.Excerpt);
    }

}
