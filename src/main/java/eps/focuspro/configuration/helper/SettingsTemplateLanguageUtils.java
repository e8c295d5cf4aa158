/*
 * Builds, for one translation API, a list of every supported language, each marked selected when
 * global settings allow it. getDeeplLanguages and getGoogleLanguages filter the globally allowed
 * languages by API string. They pass the result to mergeThem together with the matching
 * LanguageSupport list, then sort by name without regard to case.
 */
package eps.focuspro.configuration.helper;

import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.translation.Language;
import eps.focuspro.translation.LanguageSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This class combines GlobalSettings and LanguageSupport (constant class) to a list of combined SettingsTemplateLanguages
 */
public class SettingsTemplateLanguageUtils {
    public  List<SettingsTemplateLanguage> getDeeplLanguages(GlobalSettings globalSettings){
        // The API name must match exactly, including case, so an entry stored as DeepL is not
        // picked up.
        List<Language> filtered= filterByAPI("deepl",globalSettings);
        List<SettingsTemplateLanguage> settingsTemplateLanguages =  mergeThem(LanguageSupport.DEEPL_TARGET_LANGUAGES,filtered);
        // The sort is needed because mergeThem adds all disabled entries before all enabled ones.
        // For example, [Spanish(false), French(true)] becomes French, Spanish.
        settingsTemplateLanguages.sort((language1, language2) -> language1.getLanguage().compareToIgnoreCase(language2.getLanguage()));
        return settingsTemplateLanguages;
    }

    public  List<SettingsTemplateLanguage> getGoogleLanguages(GlobalSettings globalSettings){
        List<Language> filtered= filterByAPI("google",globalSettings);
        List<SettingsTemplateLanguage> settingsTemplateLanguages =  mergeThem(LanguageSupport.GOOGLE_LANGUAGES,filtered);
        settingsTemplateLanguages.sort((language1, language2) -> language1.getLanguage().compareToIgnoreCase(language2.getLanguage()));
        return settingsTemplateLanguages;
    }
    public  List<SettingsTemplateLanguage> mergeThem(List<Language> allPossible,
                                                          List<Language> filtered) {
        List<SettingsTemplateLanguage> settingsTemplateLanguages = new ArrayList<>();
        // subtract removes one occurrence from allPossible for each matching element of filtered,
        // using Language.equals. Supported languages that are not allowed remain and become the
        // unselected entries.
        Collection<Language> disabledLanguages = CollectionUtils.subtract(allPossible,filtered);
        for (Language disabledLanguage:disabledLanguages){
            settingsTemplateLanguages.add(new SettingsTemplateLanguage(disabledLanguage,false));
        }
        // Each filtered entry is added as selected, even one not in allPossible, and duplicates
        // stay duplicated.
        for (Language enabledLanguage:filtered){
            settingsTemplateLanguages.add(new SettingsTemplateLanguage(enabledLanguage,true));
        }
        return settingsTemplateLanguages;
    }

    private List<Language> filterByAPI(String api, GlobalSettings globalSettings){
        // getAllowedLanguages must return a non-null collection, and each language's API must be
        // non-null for the equals call.
        return globalSettings.getAllowedLanguages().stream()
                .filter(language-> language.getApi().equals(api))
                .collect(Collectors.toList());
    }
}
