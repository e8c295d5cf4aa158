/*
 * REST resource for reading and storing, per page, the source language used by each translation
 * service. GET checks view-translation permission, loads the page's stored SourceLanguages from
 * MainDao and returns the whole DeepL source list and the Google list, each entry flagged when its
 * shortcut equals the stored key for that service. PUT checks edit-translation permission and
 * stores the language from the request body for the api it names.
 */
package eps.focuspro.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AccessControlManager;
import eps.focuspro.accesscontrol.validation.AssertUserPermission;
import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.persistence.entities.SourceLanguages;
import eps.focuspro.translation.Language;
import eps.focuspro.translation.LanguageSupport;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/sourceLanguage")
@AnonymousAllowed
@Consumes("application/json")
@Produces("application/json")
public class SourceLanguageService {

    private final AssertUserPermission assertUserPermission;
    private final PageManager pageManager;
    private final MainDao mainDao;

    public SourceLanguageService(PageManager pageManager,
                                 AccessControlManager accessControlManager,
                                 PermissionManager permissionManager,
                                 MainDao mainDao) {
        this.pageManager = pageManager;
        this.mainDao = mainDao;
        // Built here rather than injected, from the permission and access control managers.
        assertUserPermission = new AssertUserPermission(permissionManager, accessControlManager);
    }

    @GET
    @Path("/{pageId}")
    @ReadOnlyAccessAllowed
    public Response getSourceLanguages(@PathParam("pageId") long pageId) {
        assertUserPermission.assertPermission(pageManager.getAbstractPage(pageId), Permission.VIEW_TRANSLATION);
        SourceLanguages sourceLanguages = mainDao.getSourceLanguages(pageId);
        // Without a stored row both keys are null, so every returned entry is unselected.
        String deeplSourceLanguage = sourceLanguages == null ? null : sourceLanguages.getDeepl();
        String googleSourceLanguage = sourceLanguages == null ? null : sourceLanguages.getGoogle();

        GetResponse response = new GetResponse();
        // Each service gets its own list and its own stored key, so selection in one list does not
        // affect the other.
        response.deepl = mapToSourceLanguages(LanguageSupport.DEEPL_SOURCE_LANGUAGES, deeplSourceLanguage);
        response.google = mapToSourceLanguages(LanguageSupport.GOOGLE_LANGUAGES, googleSourceLanguage);

        return Response.ok(response).build();
    }

    @PUT
    @Path("/{pageId}")
    @ReadOnlyAccessBlocked
    public Response setSourceLanguage(@PathParam("pageId") long pageId, PutRequest request) {
        // Changing the source language needs edit rights, while reading it needs only view rights.
        assertUserPermission.assertPermission(pageManager.getAbstractPage(pageId), Permission.EDIT_TRANSLATION);
        mainDao.setSourceLanguage(request.spaceKey, pageId, request.language, request.api);

        return Response.ok().build();
    }

    /**
     * Copies each supported Language into a new SourceLanguage, so the flag is set on fresh
     * objects rather than on the LanguageSupport entries.
     */
    private List<SourceLanguage> mapToSourceLanguages(List<Language> languages, @Nullable String sourceLanguageKey) {
        return languages.stream().map(l -> {
            SourceLanguage language = new SourceLanguage(l.getLanguage(), l.getApi(), l.getShortCut());
            // equals is called on the list entry's shortcut, so a null stored key gives false
            // instead of throwing; e.g. a stored key "fr" selects only the entry whose shortcut is
            // "fr".
            language.isSelected = l.getShortCut().equals(sourceLanguageKey);
            return language;
        }).collect(Collectors.toList());
    }
}
