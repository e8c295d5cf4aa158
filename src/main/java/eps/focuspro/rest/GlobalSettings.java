/*
 * Serves JSON endpoints under /settings/global: a global-admin save of translation-service keys
 * and feature flags, two anonymous reads of single flags, and a global-admin probe of the
 * evaluation translation service. Saving maps each key to a DeepL or Google API tier by validating
 * it through requestFactory. It then builds a fresh persistence GlobalSettings from the DTO,
 * carrying over the stored evaluation token, permission-enforcement flag and anonymous-access
 * flag, so this endpoint never changes those three. A key that no tier accepts becomes an
 * IllegalApiKeyException and a 400 carrying its message, and nothing is stored.
 */
package eps.focuspro.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;

import eps.focuspro.accesscontrol.validation.AccessControlManager;
import eps.focuspro.exceptions.RemoteApiException;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.rest.dto.GlobalSettingsDto;
import eps.focuspro.translation.DeeplApi;
import eps.focuspro.translation.GoogleApi;
import eps.focuspro.translation.RemoteService;
import eps.focuspro.translation.RemoteServiceFactory;
import eps.focuspro.translation.TranslationRequest;

import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/settings/global")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GlobalSettings {

    private final GlobalSettingsManager globalSettingsManager;
    private final RemoteServiceFactory remoteServiceFactory;
    private final AccessControlManager accessControlManager;

    /**
     * Passed to each API tier's isValidAuthKey when a key is checked.
     */
    private final RequestFactory<Request<?, ?>> requestFactory;

    private static final Logger logger = LoggerFactory.getLogger(GlobalSettings.class);

    public GlobalSettings(GlobalSettingsManager globalSettingsManager, RemoteServiceFactory remoteServiceFactory,
                          AccessControlManager accessControlManager, RequestFactory<Request<?, ?>> requestFactory) {
        this.globalSettingsManager = globalSettingsManager;
        this.remoteServiceFactory = remoteServiceFactory;
        this.accessControlManager = accessControlManager;
        this.requestFactory = requestFactory;
    }

    @POST
    @Path("/save")
    @ReadOnlyAccessAllowed
    public Response saveSettings(GlobalSettingsDto globalSettingsDto) throws ResponseException {

        // Comes first, so the key checks below run only for callers who pass it.
        accessControlManager.assertCurrentUserHasGlobalAdminPermission();

        // Read only for the three values carried over into the new settings.
        eps.focuspro.persistence.GlobalSettings existingSettings = globalSettingsManager.load();

        try {
            // Both keys are checked before anything is stored; a rejected DeepL key throws before
            // the Google key is checked at all.
            DeeplApi deeplApi = getDeeplApi(globalSettingsDto.deeplAuthKey);
            GoogleApi googleApi = getGoogleApi(globalSettingsDto.googleAuthKey);
            logger.info("Detected deepl API: {}", deeplApi);
            eps.focuspro.persistence.GlobalSettings globalSettings = new eps.focuspro.persistence.GlobalSettings(
                    deeplApi,
                    globalSettingsDto.deeplAuthKey,
                    googleApi,
                    globalSettingsDto.googleAuthKey,
                    Arrays.asList(globalSettingsDto.allowedLanguages),
                    globalSettingsDto.useEvalService,
                    existingSettings.getEvaluationToken(),
                    existingSettings.isPermissionsEnforced(),
                    existingSettings.isAnonymousAccessAllowed(),
                    globalSettingsDto.preselectLanguageForAnonymous,
                    globalSettingsDto.translatePageTree,
                    globalSettingsDto.indexTranslations,
                    globalSettingsDto.translatePersonalSpaces,
                    globalSettingsDto.createTranslatedPages);

            // Replaces the stored settings with the newly built object.
            globalSettingsManager.store(globalSettings);

            return Response.ok().build();
        } catch (IllegalApiKeyException e) {
            return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @GET
    @AnonymousAllowed
    @Path("/translatePageTree")
    public Response getTranslatePageTree() {
        // Returns the bare boolean as the body, with no access check.
        return Response.ok(globalSettingsManager.load().translatePageTree()).build();
    }

    @GET
    @AnonymousAllowed
    @Path("/createTranslatedPages")
    public Response getCreateTranslatedPages() {
        return Response.ok(globalSettingsManager.load().canCreateTranslatedPages()).build();
    }

    @GET
    @Path("/evalServiceCheck")
    @ReadOnlyAccessAllowed
    public Response checkEvaluationServiceConnection() {
        accessControlManager.assertCurrentUserHasGlobalAdminPermission();

        try {
            // Sends a sample translation through the evaluation service
            final RemoteService remoteService = remoteServiceFactory.build("deepl", "de", null, true);
            // One sample string is sent; any successful translation reports both the connection
            // and translation as available.
            remoteService.translate(new TranslationRequest(Collections.singleton("example text"), null));
            return Response.ok(new EvalServiceTestResponse(true, true)).build();
        } catch (RemoteApiException e) {
            // A 401 means the service answered but refused, reported as connection up and
            // translation unavailable; any other RemoteApiException status reports both false, and
            // each of these outcomes is a 200.
            if (e.getStatus() == 401) {
                return Response.ok(new EvalServiceTestResponse(true, false)).build();
            }

            return Response.ok(new EvalServiceTestResponse(false, false)).build();
        }
    }

    private static class EvalServiceTestResponse {
        @JsonProperty
        private final boolean connectionUp;
        @JsonProperty
        private final boolean translationAvailable;

        public EvalServiceTestResponse(boolean connectionUp, boolean translationAvailable) {
            this.connectionUp = connectionUp;
            this.translationAvailable = translationAvailable;
        }
    }


    /**
     * A blank key maps to NONE without any check; otherwise FREE is tried before PAID, so a key
     * rejected by FREE but accepted by PAID yields PAID after two checks, and a key rejected by
     * both throws.
     */
    private DeeplApi getDeeplApi(String authorisationKey) throws ResponseException, IllegalApiKeyException {

        if (StringUtils.isBlank(authorisationKey)) {
            return DeeplApi.NONE;
        } else if (DeeplApi.FREE.isValidAuthKey(authorisationKey, requestFactory)) {
            return DeeplApi.FREE;
        } else if (DeeplApi.PAID.isValidAuthKey(authorisationKey, requestFactory)) {
            return DeeplApi.PAID;
        }

        throw new IllegalApiKeyException("DeepL");
    }

    /**
     * Same scheme with a single tier: a blank key gives NONE, a key accepted by BASIC gives BASIC,
     * and anything else throws.
     */
    private GoogleApi getGoogleApi(String authorisationKey) throws ResponseException, IllegalApiKeyException {
        if (StringUtils.isBlank(authorisationKey)) {
            return GoogleApi.NONE;
        } else if (GoogleApi.BASIC.isValidAuthKey(authorisationKey, requestFactory)) {
            return GoogleApi.BASIC;
        }

        throw new IllegalApiKeyException("Google");
    }
}
