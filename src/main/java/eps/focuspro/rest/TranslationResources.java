/*
 * REST resource behind the page translation UI: it resolves blog posts and space keys, reports
 * which languages a page has translations in and which one to preselect, loads or creates
 * translations for a page's text nodes or a space's page titles, updates and deletes stored
 * translations, and lists the languages a user may choose. Every endpoint except isAllowed
 * resolves the page, blog post or space and passes it to AssertUserPermission with the needed
 * Permission before delegating to TranslationService. Loads, translations and updates run inside
 * executeWithValidLicense, which answers 403 on a license error. Deletions and text-node
 * translation reindex the affected page or space.
 */
package eps.focuspro.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AccessControlManager;
import eps.focuspro.accesscontrol.validation.AssertUserPermission;
import eps.focuspro.configuration.profile.ProfileSettingsManager;
import eps.focuspro.indexing.Indexer;
import eps.focuspro.license.LicenseValidator;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.rest.dto.ContentTranslationRequestDto;
import eps.focuspro.rest.dto.PageTreeTranslationRequestDto;
import eps.focuspro.rest.dto.TextNodeDto;
import eps.focuspro.rest.dto.TranslationDto;
import eps.focuspro.rest.dto.UpdateTranslationRequestDto;
import eps.focuspro.translation.DeeplApi;
import eps.focuspro.translation.GoogleApi;
import eps.focuspro.translation.Language;
import eps.focuspro.translation.LanguageSupport;
import eps.focuspro.translation.TranslationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/translation")
@AnonymousAllowed
@Consumes("application/json")
@Produces("application/json")
public class TranslationResources {

    private static final Logger log = LoggerFactory.getLogger(TranslationResources.class);

    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final LocaleManager localeManager;
    private final TranslationService translationService;
    private final ProfileSettingsManager profileSettingsManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final AccessControlManager accessControlManager;
    /**
     * Built in the constructor from the permission and access control managers; shared by all
     * asserting endpoints.
     */
    private final AssertUserPermission assertUserPermission;
    private final LicenseValidator licenseValidator;
    private final Indexer indexer;
    private final PageTitleService pageTitleService;

    public TranslationResources(TranslationService translationService,
                                ProfileSettingsManager profileSettingsManager,
                                GlobalSettingsManager globalSettingsManager,
                                AccessControlManager accessControlManager,
                                PermissionManager permissionManager,
                                LicenseValidator licenseValidator,
                                PageManager pageManager,
                                SpaceManager spaceManager,
                                LocaleManager localeManager,
                                Indexer indexer,
                                PageTitleService pageTitleService) {
        this.translationService = translationService;
        this.profileSettingsManager = profileSettingsManager;
        this.globalSettingsManager = globalSettingsManager;
        this.accessControlManager = accessControlManager;
        this.pageTitleService = pageTitleService;
        this.assertUserPermission = new AssertUserPermission(permissionManager, accessControlManager);
        this.licenseValidator = licenseValidator;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.localeManager = localeManager;
        this.indexer = indexer;
    }

    @GET
    @Path("/getPageId")
    @ReadOnlyAccessAllowed
    public Response getPageIdForBlog(@QueryParam("spaceKey") String spaceKey,
                                     @QueryParam("blogTitle") String blogTitle,
                                     @QueryParam("blogPostDate") String blogPostDate) {

        // Parsed first, so a malformed date ends the request with 400 before any lookup.
        Calendar day = getCalendarFromString(blogPostDate);

        BlogPost blog = pageManager.getBlogPost(spaceKey, blogTitle, day);
        // The permission check runs on the looked-up blog post before the null check below.
        assertUserPermission.assertPermission(blog, Permission.VIEW_TRANSLATION);
        if (blog != null) {
            return Response.ok(blog.getId()).build();
        }
        // An unknown blog post answers 404 with a plain message.
        return Response.status(Response.Status.NOT_FOUND).entity("Blogpost could not be found.").build();
    }

    @GET
    @Path("/getSpaceKey")
    @ReadOnlyAccessAllowed
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    public Response getSpaceKeyForBlog(@QueryParam("pageId") Long pageId) {
        // The space is derived from the page id, and view permission is then checked on that space
        // rather than on the page itself.
        String spaceKey = spaceManager.getSpaceFromPageId(pageId);
        assertUserPermission.assertPermission(spaceManager.getSpace(spaceKey), Permission.VIEW_TRANSLATION);
        if (spaceKey != null) {
            return Response.ok().entity(spaceKey).build();
        }
        return Response.status(Response.Status.NOT_FOUND).entity("Space Key could not be found.").build();
    }

    @GET
    @Path("/isAllowed")
    @ReadOnlyAccessAllowed
    public Response isTranslationAllowed(@QueryParam("pageId") long pageId) {
        // Unlike the other endpoints there is no permission assertion; the body is true only when
        // the page exists and AccessControlManager allows it, so an unknown id yields false.
        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        return Response.ok()
                .entity(abstractPage != null && accessControlManager.isAllowedPage(abstractPage))
                .build();
    }

    @GET
    @Path("/existing/blog")
    @ReadOnlyAccessAllowed
    public Response fetchExistingTranslationLanguagesForBlog(@QueryParam("spaceKey") String spaceKey,
                                                             @QueryParam("blogTitle") String blogTitle,
                                                             @QueryParam("blogPostDate") String blogPostDate) {

        // Same date handling as getPageIdForBlog: pattern yyyy/MM/dd, otherwise 400.
        Calendar day = getCalendarFromString(blogPostDate);

        BlogPost blog = pageManager.getBlogPost(spaceKey, blogTitle, day);
        assertUserPermission.assertPermission(blog, Permission.VIEW_TRANSLATION);

        if (blog != null) {
            return Response.ok(translationService.getTranslatedLanguages(blog.getId())).build();
        }

        // A missing blog post gets a server error status with a plain message here.
        return Response.serverError().entity("Blogpost could not be found.").build();
    }

    @GET
    @Path("/existing/{pageId}")
    @ReadOnlyAccessAllowed
    public Response fetchExistingTranslationLanguages(@PathParam("pageId") long pageId) {

        assertUserPermission.assertPermission(pageManager.getAbstractPage(pageId), Permission.VIEW_TRANSLATION);

        return Response.ok(translationService.getTranslatedLanguages(pageId)).build();
    }

    @GET
    @Path("/preselectedLanguage/{pageId}")
    @ReadOnlyAccessAllowed
    public Response getPreselectedLanguage(@PathParam("pageId") long pageId) {
        Language language = null;
        // AuthenticatedUserThreadLocal.get() is null for anonymous users; the locale is only used
        // by the localised-language lookups below.
        Locale locale = localeManager.getLocale(AuthenticatedUserThreadLocal.get());

        assertUserPermission.assertPermission(pageManager.getAbstractPage(pageId), Permission.VIEW_TRANSLATION);
        // Anonymous visitors get the translated language matching their locale only when the
        // global setting allows it; signed-in users go through their profile preferences; any
        // other case leaves language null.
        if (shouldPreselectForAnonymous()) {
            language = getLocalisedLanguage(pageId, locale);
        } else if (AuthenticatedUserThreadLocal.get() != null) {
            language = getPreselectedLanguageForAuthenticatedUser(pageId, locale);
        }

        return Response.ok(language).build();
    }

    /**
     * Walks the user's preselected languages in order, replacing the automatic option with the
     * page's translated language that matches the locale, and returns the first one the page
     * already has a translation in, or null. E.g. preferences [fr, automatic], locale de, page
     * translated into de and fr: fr comes first and is translated, so fr is returned.
     */
    private Language getPreselectedLanguageForAuthenticatedUser(long pageId, Locale locale) {
        List<Language> preselectedLanguages = profileSettingsManager.getPreselectedLanguages();
        Collection<Language> translatedLanguages = translationService.getTranslatedLanguages(pageId);
        return preselectedLanguages.stream()
                .map(currLanguage -> isAutomaticOption(currLanguage) ? getLocalisedLanguage(pageId, locale) : currLanguage)
                .filter(translatedLanguages::contains)
                .findFirst().orElse(null);
    }

    private boolean shouldPreselectForAnonymous() {
        return AuthenticatedUserThreadLocal.isAnonymousUser()
                && globalSettingsManager.load().preselectLanguageForAnonymous();
    }

    /**
     * The automatic entry is recognised by equality with LanguageSupport.LOCALISED_LANGUAGE.
     */
    private boolean isAutomaticOption(Language preselectedLanguage) {
        return preselectedLanguage.equals(LanguageSupport.LOCALISED_LANGUAGE);
    }

    /**
     * Matches Locale.getLanguage(), the bare language code, against each translated language's
     * shortcut, so a de_DE locale looks for shortcut "de"; the first match wins.
     */
    private Language getLocalisedLanguage(long pageId, Locale locale) {
        return translationService.getTranslatedLanguages(pageId).stream()
                .filter(l -> l.getShortCut().equals(locale.getLanguage()))
                .findFirst()
                .orElse(null);
    }

    @POST
    @Path("/existing")
    @ReadOnlyAccessAllowed
    public Response loadExistingTranslations(ContentTranslationRequestDto requestDto) {

        // Only view permission is needed to read stored translations, and it is checked before the
        // license.
        assertUserPermission.assertPermission(pageManager.getAbstractPage(requestDto.pageId), Permission.VIEW_TRANSLATION);

        return executeWithValidLicense(() -> {
            // Nodes sharing a hash are passed once; the request DTO itself is handed to the
            // service and returned as the response body.
            Collection<TextNodeDto> uniqueTextNodes = extractUniqueTextNodes(requestDto);
            translationService.loadExistingTranslations(requestDto, uniqueTextNodes);
            return Response.ok(requestDto).build();
        });
    }

    @DELETE
    @Path("/existing/{pageId}")
    @ReadOnlyAccessBlocked
    public Response deleteTranslation(@PathParam("pageId") long pageId) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        assertUserPermission.assertPermission(page, Permission.EDIT_TRANSLATION);

        // Removes every translation of the page, then reindexes it so the index reflects the
        // removal.
        translationService.delete(pageId);
        indexer.reindex(page);
        return Response.ok().build();
    }

    @DELETE
    @Path("/existing/{pageId}/{api}/{languageKey}")
    @ReadOnlyAccessBlocked
    public Response deleteTranslation(@PathParam("pageId") long pageId, @PathParam("api") String api, @PathParam("languageKey") String languageKey) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        assertUserPermission.assertPermission(page, Permission.EDIT_TRANSLATION);

        // Removes only the translation for one api and language key before reindexing.
        translationService.delete(pageId, api, languageKey);
        indexer.reindex(page);
        return Response.ok().build();
    }

    @DELETE
    @Path("/space/{spaceKey}")
    @ReadOnlyAccessBlocked
    public Response deleteTranslation(@PathParam("spaceKey") String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        assertUserPermission.assertPermission(space, Permission.EDIT_TRANSLATION);
        // Deleting all translations in a space needs space-admin rights on top of edit-translation
        // permission.
        assertUserPermission.assertSpaceAdmin(space);

        translationService.deleteAll(spaceKey);
        indexer.reindex(space);

        return Response.ok().build();
    }

    @POST
    @Path("/translate")
    @ReadOnlyAccessBlocked
    public Response translateTextNodes(ContentTranslationRequestDto translationRequestDto) {

        // Fetched once and reused both for the permission check and for reindexing after
        // translation.
        AbstractPage abstractPage = pageManager.getAbstractPage(translationRequestDto.pageId);
        // Creating translations needs CREATE_TRANSLATION, distinct from the view and edit
        // permissions.
        assertUserPermission.assertPermission(abstractPage, Permission.CREATE_TRANSLATION);
        log.debug("Translation request received: {}", translationRequestDto);

        return executeWithValidLicense(() -> {
            // Identical texts are sent for translation only once, keyed by hash.
            Set<TextNodeDto> textNodes = extractUniqueTextNodes(translationRequestDto);
            translationService.translate(translationRequestDto, textNodes);
            // Reindexing sits inside the license-guarded block, so a license error returns 403
            // without touching the index.
            indexer.reindex(abstractPage);

            log.debug("Sending following translation response to front end: {}", translationRequestDto);
            return Response.ok(translationRequestDto).build();
        });
    }

    @POST
    @Path("/pageTree/existing")
    @ReadOnlyAccessAllowed
    public Response loadExistingPageTreeTranslations(PageTreeTranslationRequestDto translationRequestDto) {

        assertUserPermission.assertPermission(spaceManager.getSpace(translationRequestDto.spaceKey), Permission.VIEW_TRANSLATION);

        return executeWithValidLicense(() -> {
            // Title nodes are always rebuilt on the server from the space's pages, replacing
            // whatever titleNodes the client sent.
            translationRequestDto.titleNodes = pageTitleService.getPageTitleNodes(translationRequestDto.spaceKey);
            translationService.loadExistingPageTreeTranslations(translationRequestDto);
            return Response.ok().entity(translationRequestDto).build();
        });
    }

    @POST
    @Path("/pageTree/translate")
    @ReadOnlyAccessBlocked
    public Response translatePageTree(PageTreeTranslationRequestDto translationRequestDto) {

        // Page-tree work is authorised against the space named in the body, not a single page.
        assertUserPermission.assertPermission(spaceManager.getSpace(translationRequestDto.spaceKey), Permission.CREATE_TRANSLATION);

        return executeWithValidLicense(() -> {
            translationRequestDto.titleNodes = pageTitleService.getPageTitleNodes(translationRequestDto.spaceKey);
            translationService.translatePageTree(translationRequestDto);
            return Response.ok().entity(translationRequestDto).build();
        });
    }

    @POST
    @Path("/updateTranslation")
    @ReadOnlyAccessBlocked
    public Response updateTranslation(UpdateTranslationRequestDto updateTranslationRequestDto) {

        // Edit permission is checked on the space named in the request body.
        assertUserPermission.assertPermission(spaceManager.getSpace(updateTranslationRequestDto.spaceKey), Permission.EDIT_TRANSLATION);
        log.debug("Translation update request received: {}", updateTranslationRequestDto);

        return executeWithValidLicense(() -> {
            // The response is the TranslationDto the service returns, not the request object as in
            // the other POST endpoints.
            TranslationDto translationDto = translationService.update(updateTranslationRequestDto);
            log.debug("Sending following update response to front end: {}", updateTranslationRequestDto);
            return Response.ok(translationDto).build();
        });
    }

    @GET
    @Path("/getAllowedLanguages/{spaceKey}")
    @ReadOnlyAccessAllowed
    public Response getLanguages(@PathParam("spaceKey") String spaceKey) {

        assertUserPermission.assertPermission(spaceManager.getSpace(spaceKey), Permission.VIEW_TRANSLATION);

        GlobalSettings settings = globalSettingsManager.load();
        List<Language> globalEnabledLanguages = settings.getAllowedLanguages();
        // When the evaluation service is in use every allowed language is kept; otherwise
        // languages of an api configured as NONE are dropped, matched by the api strings "deepl"
        // and "google".
        if (!settings.useEvalService()) {
            if (settings.getDeeplApi() == DeeplApi.NONE) {
                globalEnabledLanguages.removeIf(language -> language.getApi().equals("deepl"));
            }
            if (settings.getGoogleApi() == GoogleApi.NONE) {
                globalEnabledLanguages.removeIf(language -> language.getApi().equals("google"));
            }
        }

        // Anonymous callers have no profile, so they get the globally enabled list as is.
        if (AuthenticatedUserThreadLocal.get() == null) {
            return Response.ok(globalEnabledLanguages).build();
        }

        List<Language> userEnabledLanguages = profileSettingsManager.getUserEnabledLanguages();
        // Signed-in users only see languages enabled both globally and in their own profile,
        // compared with equals.
        List<Language> availableLanguages = ListUtils.intersection(globalEnabledLanguages, userEnabledLanguages);
        return Response.ok(availableLanguages).build();
    }

    /**
     * Keeps the first node seen for each hash; e.g. nodes with hashes a, b, a give two nodes, the
     * first a and b. The returned HashSet has no defined order.
     */
    private Set<TextNodeDto> extractUniqueTextNodes(ContentTranslationRequestDto translationRequestDto) {
        Map<String, TextNodeDto> map = new HashMap<>();
        for (TextNodeDto textNodeDto : translationRequestDto.textNodes) {
            map.putIfAbsent(textNodeDto.hash, textNodeDto);
        }
        return new HashSet<>(map.values());
    }

    /**
     * Wraps an endpoint's work: the supplier is handed to LicenseValidator together with an error
     * handler that logs at warn and builds a 403 response whose body is the error's toString().
     */
    private Response executeWithValidLicense(Supplier<Response> execution) {
        return licenseValidator.execute(execution, error -> {
            log.warn("Plugin license not valid. License error: {}", error);
            return Response.status(Response.Status.FORBIDDEN).entity(error.toString()).build();
        });
    }

    private Calendar getCalendarFromString(String postDate) {
        try {
            // A new SimpleDateFormat per call, since that class is not thread-safe and resource
            // methods may run concurrently.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Date date = dateFormat.parse(postDate);
            Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance() uses the server's default time zone, so the result is the
            // start of that day in that zone.
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            log.error("Could not parse Blog posting date.");
            // Throwing WebApplicationException carries the prepared 400 response out of whichever
            // endpoint called this.
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("Could not parse Blog posting date.").build());
        }
    }
}
