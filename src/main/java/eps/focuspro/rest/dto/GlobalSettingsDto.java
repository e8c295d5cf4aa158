/*
 * JSON form of the global settings: authentication keys for the Google and DeepL services, the
 * allowed and preselected languages, and flags that switch translation features on or off.
 */
package eps.focuspro.rest.dto;

import eps.focuspro.translation.Language;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class GlobalSettingsDto {
    @JsonProperty
    public String googleAuthKey;

    @JsonProperty
    public String deeplAuthKey;

    /**
     * Held as an array, while the preselected languages below are held as a list.
     */
    @JsonProperty
    public Language[] allowedLanguages;

    @JsonProperty
    public boolean useEvalService;

    @JsonProperty
    public List<Language> preselectedLanguages;

    @JsonProperty
    public boolean preselectLanguageForAnonymous;

    @JsonProperty
    public boolean translatePageTree;

    @JsonProperty
    public boolean indexTranslations;

    @JsonProperty
    public boolean translatePersonalSpaces;

    @JsonProperty
    public boolean createTranslatedPages;
}
