/*
 * A Language plus an isSelected flag, false on construction, which SourceLanguageService sets for
 * the page's stored source language.
 */
package eps.focuspro.rest;

import eps.focuspro.translation.Language;

import org.codehaus.jackson.annotate.JsonProperty;

class SourceLanguage extends Language {

    @JsonProperty
    public boolean isSelected;

    public SourceLanguage(String language, String api, String shortCut) {
        super(language, api, shortCut);
        isSelected = false;
    }
}
