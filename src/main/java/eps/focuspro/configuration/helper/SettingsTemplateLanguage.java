/*
 * Holds a copy of one language's name, API and shortcut, plus a selection flag, for display in the
 * settings pages. The three strings are read from the Language once, when the object is built.
 * Equality and hashing ignore case in those strings but compare the flag exactly.
 */
package eps.focuspro.configuration.helper;

import eps.focuspro.translation.Language;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * This class is a POJO for SettingsTemplateLanguages.
 * In addition, it has a field for isSelected.
 */
public class SettingsTemplateLanguage {

    private final String language;
    private final String api;
    private final String shortCut;
    /**
     * Not taken from Language; the caller supplies it, for example true when the language is
     * enabled.
     */
    private final boolean isSelected;

    public SettingsTemplateLanguage(Language language, boolean isSelected) {
        // Fails before any getter runs, so a null language never produces a half-filled object.
        Objects.requireNonNull(language);
        this.language = language.getLanguage();
        this.api = language.getApi();
        this.shortCut = language.getShortCut();
        this.isSelected = isSelected;
    }

    public String getLanguage() {
        return language;
    }

    public String getApi() {
        return api;
    }

    public String getShortCut() {
        return shortCut;
    }

    public boolean isSelected() {
        return isSelected;
    }
    @Override
    public boolean equals(Object toCompare) {
        if (this == toCompare) return true;
        // The getClass check means an instance of a subclass never equals an instance of this
        // class.
        if (toCompare == null || getClass() != toCompare.getClass()) return false;
        SettingsTemplateLanguage languageToCompare = (SettingsTemplateLanguage) toCompare;

        // StringUtils.equalsIgnoreCase treats two nulls as equal. So German/deepl/DE equals
        // german/DEEPL/de when both flags match, and a different flag alone makes the two entries
        // unequal.
        return isSelected == languageToCompare.isSelected &&
                StringUtils.equalsIgnoreCase(language, languageToCompare.language) &&
                StringUtils.equalsIgnoreCase(api, languageToCompare.api) &&
                StringUtils.equalsIgnoreCase(shortCut,languageToCompare.shortCut);
    }

    @Override
    public int hashCode() {
        // Lower-cased like equals ignores case, so equal entries get equal hash codes.
        return Objects.hash(StringUtils.lowerCase(language), StringUtils.lowerCase(api),
                StringUtils.lowerCase(shortCut), isSelected);
    }

    @Override
    public String toString() {
        return "SettingsTemplateLanguage{" +
                "language='" + language + '\'' +
                ", api='" + api + '\'' +
                ", shortCut='" + shortCut + '\'' +
                ", isSelected=" + isSelected +
                '}';
    }
}
