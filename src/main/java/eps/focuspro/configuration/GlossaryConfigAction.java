/*
 * Backs the global glossary screen. execute does nothing, and isPermitted requires a logged-in
 * user with MANAGE_GLOSSARY. The getters supply the supported DeepL language pairs and the current
 * glossary list, which is fetched from the remote service on each call. Glossary fetching returns
 * null both when the settings mark DeepL glossaries unavailable and when the remote call fails, so
 * callers must treat null as nothing to show.
 */
package eps.focuspro.configuration;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.net.ResponseException;

import eps.focuspro.accesscontrol.Permission;
import eps.focuspro.accesscontrol.validation.AccessControlManager;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.rest.glossary.GlossaryServiceUtil;
import eps.focuspro.translation.LanguageSupport;
import eps.focuspro.translation.RemoteServiceFactory;
import eps.focuspro.translation.dtos.DeeplGlossary;
import eps.focuspro.translation.dtos.DeeplLanguagePair;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit model for managing the global DeepL glossaries.
 */
public class GlossaryConfigAction extends ConfluenceActionSupport {
    private static final Logger log = LoggerFactory.getLogger(GlossaryConfigAction.class);

    private final AccessControlManager accessControlManager;
    private final RemoteServiceFactory remoteServiceFactory;
    private final GlobalSettingsManager globalSettingsManager;

    protected GlossaryConfigAction(
            final AccessControlManager accessControlManager,
            final RemoteServiceFactory remoteServiceFactory,
            final GlobalSettingsManager globalSettingsManager) {
        this.accessControlManager = accessControlManager;
        this.remoteServiceFactory = remoteServiceFactory;
        this.globalSettingsManager = globalSettingsManager;
    }

    @Override
    public String execute() {
        return SUCCESS;
    }

    public boolean isPermitted() {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Anonymous and null users are refused without consulting the access control manager.
        if (!AuthenticatedUserThreadLocal.isAnonymousUser() && user != null) {
            return accessControlManager.hasPermission(user, Permission.MANAGE_GLOSSARY);
        }
        return false;
    }

    @Nullable
    public List<DeeplLanguagePair> getGlossaryLanguagePairs() {
        // Wraps the shared language-pair array in a fixed-size list view instead of copying it.
        return Arrays.asList(LanguageSupport.DEEPL_GLOSSARY_LANGUAGE_PAIRS.languageList);
    }

    @Nullable
    public List<DeeplGlossary> getGlossaries() {
        // This check runs before any remote call, so no request is made when the stored settings
        // rule glossaries out.
        if (GlossaryServiceUtil.deeplGlossaryUnavailable(globalSettingsManager.load())) {
            return null;
        }
        try {
            return GlossaryServiceUtil.getGlossaryConfigurator(remoteServiceFactory).getGlossaries().glossaries;
        } catch (ResponseException | IOException e) {
            log.error("Error occurred while fetching DeepL glossaries", e);
            return null;
        }
    }
}
