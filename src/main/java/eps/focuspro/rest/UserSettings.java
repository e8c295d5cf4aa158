/*
 * REST resource where profile language preferences are saved: the POST body's allowedLanguages
 * array becomes the enabled languages and its preselectedLanguages become the preselected ones,
 * both written through ProfileSettingsManager, which TranslationResources reads when offering and
 * preselecting languages. Blocked while the instance is read-only.
 */
package eps.focuspro.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;

import eps.focuspro.configuration.profile.ProfileSettingsManager;
import eps.focuspro.rest.dto.GlobalSettingsDto;

import java.util.Arrays;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/settings/user")
@Consumes("application/json")
@Produces("application/json")
public class UserSettings {

    private final ProfileSettingsManager profileSettingsManager;

    public UserSettings(ProfileSettingsManager profileSettingsManager) {
        this.profileSettingsManager = profileSettingsManager;
    }

    @POST
    @Path("/save")
    @ReadOnlyAccessBlocked
    public Response saveDefaultProfileViewLanguage(GlobalSettingsDto globalSettingsDto) {
        // Arrays.asList wraps the array as a fixed-size list.
        profileSettingsManager.setEnabledLanguages(Arrays.asList(globalSettingsDto.allowedLanguages));
        profileSettingsManager.setPreselectedLanguages(globalSettingsDto.preselectedLanguages);
        return Response.ok().build();
    }

}
