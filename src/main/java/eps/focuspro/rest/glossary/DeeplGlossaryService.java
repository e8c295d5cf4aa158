/*
 * REST endpoints that manage DeepL glossaries on the remote service and keep stored glossary
 * references in step. Every endpoint goes through runWithConfigurator: when DeepL glossaries are
 * unavailable it answers with a plain message, and otherwise it hands a configurator from the
 * factory to the given function and returns the result as the body. Creation, deletion and both
 * entry endpoints check the global glossary management permission before that. Editing entries
 * creates a replacement glossary, moves references onto it, then deletes the original.
 */
package eps.focuspro.rest.glossary;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.net.ResponseException;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AssertUserPermission;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.GlossaryEntityDao;
import eps.focuspro.translation.DeeplGlossaryConfigurator;
import eps.focuspro.translation.RemoteServiceFactory;
import eps.focuspro.translation.dtos.DeeplGlossary;
import eps.focuspro.translation.dtos.DeeplGlossaryCreationBuilder;
import eps.focuspro.translation.dtos.DeeplGlossaryEntry;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/glossaries/deepl")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DeeplGlossaryService {
    private final AssertUserPermission assertPermission;
    private final RemoteServiceFactory remoteServiceFactory;
    private final GlobalSettingsManager globalSettingsManager;
    private final GlossaryEntityDao glossaryEntityDao;
    private static final Logger log = LoggerFactory.getLogger(DeeplGlossaryService.class);


    public DeeplGlossaryService(
            AssertUserPermission assertPermission,
            RemoteServiceFactory remoteServiceFactory,
            GlobalSettingsManager globalSettingsManager,
            ActiveObjects ao) {
        this.assertPermission = assertPermission;
        this.remoteServiceFactory = remoteServiceFactory;
        this.globalSettingsManager = globalSettingsManager;
        // The DAO is built here from ActiveObjects rather than injected.
        this.glossaryEntityDao = new GlossaryEntityDao(ao);
    }

    @GET
    public Response getGlossaries() throws ResponseException, IOException {
        return runWithConfigurator(DeeplGlossaryConfigurator::getGlossaries);
    }

    @PUT
    public Response createGlossary(CreateGlossaryRequest request) throws ResponseException, IOException {
        // Runs before runWithConfigurator, so the permission check happens even when DeepL
        // glossaries are unavailable.
        assertManageGlossaryPermission();
        DeeplGlossaryCreationBuilder newGlossary = new DeeplGlossaryCreationBuilder()
                .setName(request.name)
                .setSourceLang(request.languagePair.sourceLanguage)
                .setTargetLang(request.languagePair.targetLanguage);
        // Only the source text and translation of each entry are copied into the builder.
        request.entries.forEach(entry -> newGlossary.addEntry(entry.sourceText, entry.translationText));
        log.info("Creating glossary with name '{}'", newGlossary.getName());
        return runWithConfigurator(configurator -> configurator.createGlossary(newGlossary));
    }

    @GET
    @Path("/{id}")
    public Response getGlossary(@PathParam("id") String id) throws ResponseException, IOException {
        return runWithConfigurator(configurator -> configurator.getGlossary(id));
    }

    @DELETE
    @Path("/{id}")
    public Response deleteGlossary(@PathParam("id") String id) throws ResponseException, IOException {
        assertManageGlossaryPermission();
        return runWithConfigurator(configurator -> {
            log.info("Deleting glossary with id '{}'", id);
            // Stored references are removed before the remote glossary is deleted. The lambda
            // returns null, which gives a 200 response with no body.
            glossaryEntityDao.deleteGlossaryEntities(id);
            configurator.deleteGlossary(id);
            return null;
        });
    }

    @GET
    @Path("/{id}/entries")
    public Response getGlossaryEntries(@PathParam("id") String id) throws ResponseException, IOException {
        assertManageGlossaryPermission();
        return runWithConfigurator(configurator -> configurator.getGlossaryEntries(id));
    }

    @PUT
    @Path("/{id}/entries")
    public Response setGlossaryEntries(
            @PathParam("id") String id,
            List<DeeplGlossaryEntry> entries,
            @QueryParam("newName") @Nullable String newName
    ) throws ResponseException, IOException {
        assertManageGlossaryPermission();
        return runWithConfigurator(configurator -> {
            DeeplGlossary originalGlossary = configurator.getGlossary(id);
            // A null newName keeps the original name. The language pair always comes from the
            // original, so this call cannot change it.
            String name = Optional.ofNullable(newName).orElse(originalGlossary.getName());
            DeeplGlossaryCreationBuilder newGlossary = new DeeplGlossaryCreationBuilder()
                    .setName(name)
                    .setSourceLang(originalGlossary.getSourceLanguage())
                    .setTargetLang(originalGlossary.getTargetLanguage());
            entries.forEach(entry -> newGlossary.addEntry(entry.sourceText, entry.translationText));
            log.info("Recreating glossary with name '{}'", name);
            // Create, re-point, then delete: the replacement exists before references move to it,
            // and if creation fails the original and its references are left as they were.
            DeeplGlossary glossary = configurator.createGlossary(newGlossary);
            log.info("Updating existing references to the glossary");
            glossaryEntityDao.replaceGlossaryReferences(originalGlossary, glossary);
            log.info("Deleting original glossary '{}'", name);
            // Deleted last, using its old id; the response returns the replacement glossary.
            configurator.deleteGlossary(originalGlossary.getId());
            return glossary;
        });
    }

    /**
     * Shared gate for every endpoint: when glossaries are unavailable it answers 200 with a
     * ResponseMessage instead of calling the function. Otherwise the function's result, possibly
     * null, becomes the body.
     */
    private <T> Response runWithConfigurator(Function<DeeplGlossaryConfigurator, T> function)
            throws ResponseException, IOException {
        if (GlossaryServiceUtil.deeplGlossaryUnavailable(globalSettingsManager.load())) {
            return Response.ok(new ResponseMessage("DeepL not configured")).build();
        }
        return Response.ok().entity(function.apply(GlossaryServiceUtil.getGlossaryConfigurator(remoteServiceFactory))).build();
    }

    private void assertManageGlossaryPermission() {
        // A global permission, not a page or space one.
        assertPermission.assertGlobalPermission(Permission.MANAGE_GLOSSARY);
    }
}
