/*
 * Loads the global settings once per execute and copies the auth keys, feature flags and the DeepL
 * and Google language lists into fields that the getters expose. Access checking comes from the
 * inherited isPermitted. Getters return the values captured by the last execute; before it runs,
 * the keys and lists are null and the flags false.
 */
package eps.focuspro.configuration;

import com.atlassian.sal.api.user.UserManager;

import eps.focuspro.configuration.helper.SettingsTemplateLanguage;
import eps.focuspro.configuration.helper.SettingsTemplateLanguageUtils;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;

import java.util.List;

/**
 * Configuration/GlobalConfig edit model for managing global Focus settings.
 */
public class GlobalConfigAction extends AdminConfigAction {

    private final GlobalSettingsManager globalSettingsManager;
    private final SettingsTemplateLanguageUtils settingsTemplateLanguageUtils;
    private String deeplAuthKey;
    private String googleAuthKey;
    private boolean useEvalService;
    private boolean preselectLanguageForAnonymous;
    private boolean translatePageTree;
    private boolean indexTranslations;
    private boolean translatePersonalSpaces;
    private boolean canCreateTranslatedPages;

    private List<SettingsTemplateLanguage> deeplSoyLanguages;
    private List<SettingsTemplateLanguage> googleSoyLanguages;

    /**
     * The constructor is protected, and the user manager goes to the base class for the permission
     * check.
     */
    protected GlobalConfigAction(final UserManager userManager, final GlobalSettingsManager globalSettingsManager,
                                 final SettingsTemplateLanguageUtils settingsTemplateLanguageUtils) {
        super(userManager);
        this.globalSettingsManager = globalSettingsManager;
        this.settingsTemplateLanguageUtils = settingsTemplateLanguageUtils;
    }

    @Override
    public String execute() {
        // A single load keeps all copied values consistent with one snapshot of the settings.
        GlobalSettings globalSettings = globalSettingsManager.load();
        deeplAuthKey = globalSettings.getDeeplAuthKey();
        googleAuthKey = globalSettings.getGoogleAuthKey();
        useEvalService = globalSettings.useEvalService();
        preselectLanguageForAnonymous = globalSettings.preselectLanguageForAnonymous();
        translatePageTree = globalSettings.translatePageTree();
        indexTranslations = globalSettings.indexTranslations();
        translatePersonalSpaces = globalSettings.translatePersonalSpaces();
        canCreateTranslatedPages = globalSettings.canCreateTranslatedPages();
        // The language lists are derived from the same settings object, so they match the loaded
        // configuration.
        deeplSoyLanguages = settingsTemplateLanguageUtils.getDeeplLanguages(globalSettings);
        googleSoyLanguages = settingsTemplateLanguageUtils.getGoogleLanguages(globalSettings);
        return SUCCESS;
    }

    public String getDeeplAuthKey() {
        return deeplAuthKey;
    }

    public String getGoogleAuthKey() {
        return googleAuthKey;
    }

    /**
     * Returns a Boolean autoboxed from the primitive field, so it is never null.
     */
    public Boolean getUseEvalService() {
        return useEvalService;
    }

    public boolean getPreselectLanguageForAnonymous() {
        return preselectLanguageForAnonymous;
    }

    public boolean getTranslatePageTree() {
        return translatePageTree;
    }

    public boolean getIndexTranslations() {
        return indexTranslations;
    }

    public boolean getTranslatePersonalSpaces() {
        return translatePersonalSpaces;
    }

    /**
     * Exposes canCreateTranslatedPages under the property name createTranslatedPages.
     */
    public boolean getCreateTranslatedPages() {
        return canCreateTranslatedPages;
    }

    public List<SettingsTemplateLanguage> getDeeplSoyLanguages() {
        return deeplSoyLanguages;
    }

    public List<SettingsTemplateLanguage> getGoogleSoyLanguages() {
        return googleSoyLanguages;
    }
}
