package eps.focuspro.configuration.profile;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;

import eps.focuspro.configuration.helper.SettingsTemplateLanguage;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.translation.Language;
import eps.focuspro.translation.LanguageSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the settings of the FocusPro plugin in a user profile.
 */
public class UserProfileSettingsAction extends AbstractUserProfileAction {

    private final GlobalSettingsManager globalSettingsManager;
    private final AccessModeService accessModeService;
    private List<SettingsTemplateLanguage> deepLLanguages;
    private List<SettingsTemplateLanguage> googleLanguages;
    private List<Language> preselectedLanguages;
    private boolean readOnlyModeActive;
    private String errorMessage;
    /**
     * Set only by processException. The other fields keep their earlier values when loading fails.
     */
    private boolean exceptionError = false;

    private final ProfileSettingsManager profileSettingsManager;
    private static final Logger log = LoggerFactory.getLogger(UserProfileSettingsAction.class);

    public UserProfileSettingsAction(GlobalSettingsManager globalSettingsManager, AccessModeService accessModeService, ProfileSettingsManager profileSettingsManager) {
        this.globalSettingsManager = globalSettingsManager;
        this.accessModeService = accessModeService;
        this.profileSettingsManager = profileSettingsManager;
    }

    /**
     * Loads profile configuration data
     *
     * @return "success" or "error" depending on success.
     */
    public String execute() {
        // Any exception selects the "error" view instead of propagating. Fields not reached stay
        // null, so the list getters then return null.
        try {
            loadAndProcessData();

            return "success";
        } catch (Exception e) {
            processException(e);

            return "error";
        }
    }

    /**
     * Return the globally enabled DeepL languages. Should only be run after command="execute".
     */
    public List<SettingsTemplateLanguage> getDeepLLanguages() {
        return deepLLanguages;
    }

    /**
     * Return the globally enabled Google languages. Should only be run after command="execute".
     */
    public List<SettingsTemplateLanguage> getGoogleLanguages() {
        return googleLanguages;
    }

    /**
     * Return all languages preselected for translation.
     * Should only be run after command="execute".
     */
    public List<Language> getPreselectedLanguages() {
        return preselectedLanguages;
    }

    /**
     * Return all languages that are not preselected for translation.
     * Should only be run after command="execute".
     */
    public List<Language> getNonPreselectedLanguages() {
        // Needs a successful execute, otherwise deepLLanguages is null and this throws. Order:
        // localised language, then DeepL, then Google, each alphabetical.
        List<SettingsTemplateLanguage> languages = new ArrayList<>();
        languages.add(new SettingsTemplateLanguage(LanguageSupport.LOCALISED_LANGUAGE,true));
        languages.addAll(deepLLanguages);
        languages.addAll(googleLanguages);

        return languages.stream()
                .map(l->new Language(l.getLanguage(),l.getApi(),l.getShortCut()))
                .filter(o -> !preselectedLanguages.contains(o))
                .collect(Collectors.toList());
    }

    /**
     * Returns whether the Confluence instance is currently read-only.
     *
     * @return Whether Confluence is in read-only mode
     */
    public boolean isReadOnlyModeActive() {
        return readOnlyModeActive;
    }

    /**
     * @return TRUE if an exception occurred
     */
    public boolean isExceptionError() {
        return exceptionError;
    }

    /**
     * @return The error message that the UI will display.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Loads data from global and profile setting manager and processes it
     *
     */
    private void loadAndProcessData() {
        GlobalSettings globalSettings = globalSettingsManager.load();
        Collection<Language> globallyEnabledLanguages = globalSettings.getAllowedLanguages();
        Collection<Language> userEnabledLanguages = profileSettingsManager.getUserEnabledLanguages();

        // Only globally enabled languages appear. User choices outside that set are dropped. A
        // user who never saved gets the global list, so everything shows as selected.
        List<SettingsTemplateLanguage> settingsTemplateLanguages = globallyEnabledLanguages.stream()
                .map(globallyEnabledLanguage -> new SettingsTemplateLanguage(globallyEnabledLanguage,
                        userEnabledLanguages.contains(globallyEnabledLanguage))).collect(Collectors.toList());


        // Languages whose api is neither "deepl" nor "google" land in neither list.
        deepLLanguages = filterByAPI(settingsTemplateLanguages,"deepl");
        googleLanguages = filterByAPI(settingsTemplateLanguages,"google");

        preselectedLanguages = profileSettingsManager.getPreselectedLanguages();
        readOnlyModeActive = accessModeService.isReadOnlyAccessModeEnabled();
    }

    private List<SettingsTemplateLanguage> filterByAPI(List<SettingsTemplateLanguage> toFilter, String api) {
        return toFilter.stream()
                .filter(language -> language.getApi().equals(api))
                .sorted((language1, language2) -> language1.getLanguage().compareToIgnoreCase(language2.getLanguage()))
                .collect(Collectors.toList());
    }

    /**
     * Logs and saves a loading exception.
     *
     * @param throwable Exception that occurred
     */
    private void processException(Throwable throwable) {
        exceptionError = true;
        // The full stack trace becomes the message shown in the UI.
        errorMessage =  ExceptionUtils.getStackTrace(throwable);
        log.error("An error occurred while running the ECT user profile settings page action", throwable);
    }
}
