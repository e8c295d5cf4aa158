/*
 * REST endpoints under /glossaries/deepl/space let a Confluence space list the glossaries in the
 * DeepL account, store one for the space, and remove stored ones. Each endpoint first checks the
 * caller's permission on the space found by key, then reads or writes the space's glossary records
 * through SpaceConfigRepository. Remote calls go through a DeepL glossary configurator that
 * GlossaryServiceUtil builds per request. withErrorHandling turns a failure in those remote steps
 * into a 500 response.
 */
package eps.focuspro.rest.glossary;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AssertUserPermission;
import eps.focuspro.persistence.dao.SpaceConfigRepository;
import eps.focuspro.persistence.entities.GlossaryEntity;
import eps.focuspro.rest.dto.GlossaryDto;
import eps.focuspro.translation.RemoteServiceFactory;
import eps.focuspro.translation.dtos.DeeplGlossary;
import eps.focuspro.translation.dtos.GlossaryList;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import static eps.focuspro.rest.glossary.GlossaryServiceUtil.getGlossaryConfigurator;
import static eps.focuspro.rest.glossary.GlossaryServiceUtil.withErrorHandling;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/glossaries/deepl/space")
@AnonymousAllowed
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
public class DeeplGlossarySpaceService {

    private final AssertUserPermission assertUserPermission;
    private final SpaceManager spaceManager;
    private final SpaceConfigRepository spaceConfigRepository;

    private final RemoteServiceFactory remoteServiceFactory;


    public DeeplGlossarySpaceService(AssertUserPermission assertUserPermission,
                                     SpaceManager spaceManager,
                                     SpaceConfigRepository spaceConfigRepository,
                                     RemoteServiceFactory remoteServiceFactory) {
        this.remoteServiceFactory = remoteServiceFactory;
        this.assertUserPermission = assertUserPermission;
        this.spaceConfigRepository = spaceConfigRepository;
        this.spaceManager = spaceManager;
    }

    @GET
    @Path("/{spaceKey}")
    public Response getGlossaries(@PathParam("spaceKey") String spaceKey) {
        // assertPermission returns the space it checked, so the repository is queried with the
        // loaded space's key. The stored glossaries are read before the remote call and outside
        // withErrorHandling, so a failure in this step is not turned into the 500 message.
        Space space = assertUserPermission.assertPermission(spaceManager.getSpace(spaceKey), Permission.VIEW_TRANSLATION);
        GlossaryEntity[] storedGlossaries = spaceConfigRepository.getGlossaries(space.getKey());
        return withErrorHandling(
                () -> getGlossaryConfigurator(remoteServiceFactory).getGlossaries(),
                (GlossaryList remoteGlossaries) -> getResponse(remoteGlossaries, storedGlossaries)
        );
    }

    @PUT
    @Path("/{spaceKey}/{glossaryId}")
    public Response setActiveGlossary(@PathParam("spaceKey") String spaceKey,
                                      @PathParam("glossaryId") String glossaryId) {
        assertUserPermission.assertPermission(spaceManager.getSpace(spaceKey), Permission.MANAGE_GLOSSARY);
        // The glossary is fetched from DeepL by id before anything is stored, so only an id the
        // account returns gets saved. If the remote call fails, the 500 is returned and nothing is
        // stored.
        return withErrorHandling(
                () -> getGlossaryConfigurator(remoteServiceFactory).getGlossary(glossaryId),
                (DeeplGlossary glossary) -> {
                    spaceConfigRepository.setGlossary(spaceKey, glossary);
                    return Response.ok().build();
                }
        );
    }

    @DELETE
    @Path("/{spaceKey}/{glossaryId}")
    public Response deleteGlossary(@PathParam("spaceKey") String spaceKey, @PathParam("glossaryId") String glossaryId) {
        assertUserPermission.assertPermission(spaceManager.getSpace(spaceKey), Permission.MANAGE_GLOSSARY);
        // Every local record whose glossary id equals the path id is deleted, including
        // duplicates. An id with no match deletes nothing and still returns 200.
        Arrays.stream(spaceConfigRepository.getGlossaries(spaceKey))
                .filter(glossary -> glossary.getGlossaryId().equals(glossaryId))
                .forEach(spaceConfigRepository::deleteGlossary);
        return Response.ok().build();
    }

    // Each remote glossary becomes a DTO and is set active when some stored glossary has the same
    // id. Example: remote ids a, b and c with stored id b give three entries with only b set
    // active. A stored id that DeepL no longer returns is not listed.
    private Response getResponse(GlossaryList remoteGlossaries, GlossaryEntity[] storedGlossaries) {
        List<GlossaryDto> apiGlossaries = remoteGlossaries.glossaries.stream()
                .map(GlossaryDto::from)
                .collect(Collectors.toList());
        List<GlossaryDto> activeGlossaries =
                Arrays.stream(storedGlossaries)
                        .map(GlossaryDto::from)
                        .collect(Collectors.toList());
        apiGlossaries.forEach(glossary -> activeGlossaries.stream()
                .filter(g -> g.id.equals(glossary.id))
                .findFirst()
                .ifPresent(g -> glossary.isActive = true));
        return Response.ok().entity(new GlossarySpaceResponse(apiGlossaries)).build();
    }
}
