/*
 * REST endpoints that list the DeepL glossaries usable on one page and store the chosen one.
 * Listing merges glossaries stored for the page and for its space, fetches the remote glossary
 * list, and groups the results per target language allowed for the page's DeepL source language,
 * with the configured glossary marked active. Both endpoints check the caller's page permission
 * first and stop early when DeepL glossaries are unavailable in the global settings, and remote
 * calls go through the shared error handling helper.
 */
package eps.focuspro.rest.glossary;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AssertUserPermission;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.persistence.dao.SpaceConfigRepository;
import eps.focuspro.persistence.entities.GlossaryEntity;
import eps.focuspro.persistence.entities.SourceLanguages;
import eps.focuspro.rest.dto.GlossaryDto;
import eps.focuspro.rest.dto.PageGlossaryList;
import eps.focuspro.rest.dto.PageGlossaryResponse;
import eps.focuspro.translation.LanguageSupport;
import eps.focuspro.translation.RemoteServiceFactory;
import eps.focuspro.translation.dtos.GlossaryList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ArrayUtils;

@Path("/glossaries/deepl/page")
@AnonymousAllowed
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DeeplGlossaryPageService {
    private final AssertUserPermission assertPermission;
    private final PageManager pageManager;
    private final MainDao mainDao;
    private final SpaceConfigRepository spaceConfigRepository;
    private final RemoteServiceFactory remoteServiceFactory;
    private final GlobalSettingsManager globalSettingsManager;

    public DeeplGlossaryPageService(
            AssertUserPermission assertPermission,
            PageManager pageManager,
            RemoteServiceFactory remoteServiceFactory,
            MainDao mainDao,
            SpaceConfigRepository spaceConfigRepository,
            GlobalSettingsManager globalSettingsManager
    ) {
        this.remoteServiceFactory = remoteServiceFactory;
        this.assertPermission = assertPermission;
        this.pageManager = pageManager;
        this.mainDao = mainDao;
        this.spaceConfigRepository = spaceConfigRepository;
        this.globalSettingsManager = globalSettingsManager;
    }

    @GET
    @Path("/{pageId}")
    public Response getGlossaries(@PathParam("pageId") long pageId) {
        // assertPermission returns the page, whose space key is needed below; listing only
        // requires the view translation permission.
        AbstractPage page = assertPermission.assertPermission(pageManager.getAbstractPage(pageId), Permission.VIEW_TRANSLATION);
        if (GlossaryServiceUtil.deeplGlossaryUnavailable(globalSettingsManager.load())) {
            // Answers 200 with both fields null rather than an error.
            return response(null, null);
        }
        GlossaryEntity[] pageGlossaries = mainDao.getGlossaries(pageId);
        GlossaryEntity[] spaceGlossaries = spaceConfigRepository.getGlossaries(page.getSpaceKey());
        // Page glossaries come first, so when both levels hold one for the same language pair,
        // findFirst picks the page's. If both arrays are null, addAll returns null.
        GlossaryEntity[] glossaries = ArrayUtils.addAll(pageGlossaries, spaceGlossaries);
        String sourceLanguage = getDeeplSourceLanguage(pageId);
        return GlossaryServiceUtil.withErrorHandling(
                () -> GlossaryServiceUtil.getGlossaryConfigurator(remoteServiceFactory).getGlossaries(),
                remoteGlossaries -> {
                    // With no remote glossaries at all, the result is empty and carries no
                    // message, before the source language is even checked.
                    if (remoteGlossaries.glossaries.isEmpty()) {
                        return response(null, null);
                    }
                    if (sourceLanguage == null) {
                        return response(null, "No source language selected");
                    }
                    if (!LanguageSupport.sourceLanguageSupportsDeeplGlossary(sourceLanguage)) {
                        return response(null, "Active source language does not support DeepL glossaries");
                    }
                    List<PageGlossaryList> result = getGlossaryListEntries(glossaries, sourceLanguage, remoteGlossaries);
                    // Empty when no target language has a configured or remote glossary for this
                    // source language.
                    if (result.isEmpty()) {
                        return response(null, "No DeepL glossary found for the active source language");
                    }
                    return response(result, null);
                }
        );
    }

    @PUT
    @Path("/{pageId}/{glossaryId}")
    public Response setActiveGlossary(
            @PathParam("pageId") long pageId,
            @PathParam("glossaryId") String glossaryId
    ) {
        AbstractPage page = assertPermission.assertPermission(pageManager.getAbstractPage(pageId), Permission.EDIT_TRANSLATION);
        if (GlossaryServiceUtil.deeplGlossaryUnavailable(globalSettingsManager.load())) {
            return GlossaryServiceUtil.serverError("Cannot use glossaries with the evaluation service");
        }
        // Refuses to store a glossary unless the page already has a DeepL source language.
        if (getDeeplSourceLanguage(pageId) == null) {
            return GlossaryServiceUtil.serverError("DeepL source language must be set");
        }
        return GlossaryServiceUtil.withErrorHandling(
                () -> GlossaryServiceUtil.getGlossaryConfigurator(remoteServiceFactory).getGlossary(glossaryId),
                glossary -> {
                    // Hands the fetched remote glossary, together with the page id and space key,
                    // to the DAO.
                    mainDao.setGlossary(page.getId(), page.getSpaceKey(), glossary);
                    return Response.ok().build();
                }
        );
    }

    /**
     * Builds one PageGlossaryList per target language paired with the source language in the DeepL
     * glossary table. For each pair, the first configured glossary becomes active and the other
     * remote glossaries are listed as inactive. Languages left with no glossary are dropped.
     * Example: source S with targets A and B, one configured S-A glossary and one remote S-B
     * glossary gives two lists: A with the active glossary plus any other remote S-A ones, and B
     * with the remote one.
     */
    private List<PageGlossaryList> getGlossaryListEntries(
            GlossaryEntity[] activeGlossaries,
            String sourceLanguage,
            GlossaryList remoteGlossaries) {
        // Null only when both the page and space lookups returned null.
        if (activeGlossaries == null) {
            return new ArrayList<>();
        }
        // Arguments are evaluated before the constructor flags the glossary active, so the
        // inactive filter still compares it with isActive false and removes its remote copy;
        // flagging it earlier would list it twice. orElse evaluates its fallback even when a
        // configured glossary was found, then discards it.
        return getGlossaryLanguages(sourceLanguage).stream()
                .map(targetLanguage -> Arrays.stream(activeGlossaries)
                        .filter(glossary -> glossary.getSourceLanguage().equals(sourceLanguage))
                        .filter(glossary -> glossary.getTargetLanguage().equals(targetLanguage))
                        .map(GlossaryDto::from)
                        .findFirst()
                        .map(glossary ->
                                new PageGlossaryList(targetLanguage, glossary, getInactiveGlossaries(sourceLanguage, targetLanguage, glossary, remoteGlossaries)))
                        .orElse(new PageGlossaryList(targetLanguage, null, getInactiveGlossaries(sourceLanguage, targetLanguage, null, remoteGlossaries)))
                ).filter(p -> !p.glossaries.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Target languages that the static DeepL pair table allows for this source language, in table
     * order.
     */
    private List<String> getGlossaryLanguages(String deeplSourceLanguage) {
        return Arrays.stream(LanguageSupport.DEEPL_GLOSSARY_LANGUAGE_PAIRS.languageList)
                .filter(languagePair -> languagePair.sourceLanguage.equals(deeplSourceLanguage))
                .map(languagePair -> languagePair.targetLanguage)
                .collect(Collectors.toList());
    }

    @Nullable
    private String getDeeplSourceLanguage(long pageId) {
        // Null when the page has no stored source languages or its DeepL value is null.
        SourceLanguages sourceLanguages = mainDao.getSourceLanguages(pageId);
        return sourceLanguages == null ? null : sourceLanguages.getDeepl();
    }

    /**
     * Remote glossaries for the pair, minus the one equal to the given DTO; a null DTO equals
     * nothing, so all of them are kept.
     */
    private List<GlossaryDto> getInactiveGlossaries(
            String sourceLanguage,
            String targetLanguage,
            GlossaryDto glossary,
            GlossaryList remoteGlossaries) {
        return remoteGlossaries.glossaries.stream()
                .filter(g -> g.getSourceLanguage().equals(sourceLanguage))
                .filter(g -> g.getTargetLanguage().equals(targetLanguage))
                .map(GlossaryDto::from)
                .filter(g -> !g.equals(glossary))
                .collect(Collectors.toList());
    }

    /**
     * Wraps the list and the message in a 200 response, passing nulls through unchanged.
     */
    private static Response response(@Nullable List<PageGlossaryList> glossaries, @Nullable String message) {
        return Response.ok(new PageGlossaryResponse(glossaries, message)).build();
    }
}
