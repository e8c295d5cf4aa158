/*
 * Holds the plugin's site-wide translation configuration: which DeepL and Google API variants to
 * call with which keys, the allowed target languages, the evaluation service switch and token, and
 * flags for permissions, anonymous access, page-tree translation, search indexing, personal spaces
 * and page creation. GlobalSettingsManager.load builds instances from stored values, and its store
 * method writes them back. Most fields are fixed at construction. Only the language list, the
 * evaluation token and the two access flags can be changed afterwards, through setters.
 */
package eps.focuspro.persistence;

import eps.focuspro.translation.DeeplApi;
import eps.focuspro.translation.GoogleApi;
import eps.focuspro.translation.Language;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class GlobalSettings implements Serializable {
    private final DeeplApi deeplApi;
    private final String deeplAuthKey;

    private final GoogleApi googleApi;
    private final String googleAuthKey;

    /**
     * Kept and returned as the exact list reference passed in, so a caller that mutates the
     * returned list changes these settings too; setAllowedLanguages swaps the reference rather
     * than editing the list.
     */
    private List<Language> allowedLanguages;

    private final boolean useEvalService;
    /**
     * Not final, unlike the evaluation switch above it, so the token can be replaced through
     * setEvaluationToken while useEvalService keeps its constructed value.
     */
    private String evaluationToken;

    private boolean permissionsEnforced;
    private boolean anonymousAccessAllowed;
    private final boolean preselectLanguageForAnonymous;

    private final boolean translatePageTree;
    private final boolean indexTranslations;
    private final boolean translatePersonalSpaces;
    private final boolean canCreateTranslatedPages;

    /**
     * The three strings and the language list must be non-null, or NullPointerException is thrown;
     * GlobalSettingsManager.load passes "" for absent keys to satisfy this. The two API selectors
     * are not checked here, but GlobalSettingsManager.store calls toString on them, so they must
     * be non-null before storing.
     */
    public GlobalSettings(
            final DeeplApi deeplApi,
            final String deeplAuthKey,
            final GoogleApi googleApi,
            final String googleAuthKey,
            final List<Language> allowedLanguages,
            final boolean useEvalService,
            final String evaluationToken,
            final boolean permissionsEnforced,
            final boolean anonymousAccessAllowed,
            final boolean preselectLanguageForAnonymous,
            final boolean translatePageTree,
            final boolean indexTranslations,
            final boolean translatePersonalSpaces,
            final boolean canCreateTranslatedPages) {
        Objects.requireNonNull(deeplAuthKey);
        Objects.requireNonNull(googleAuthKey);
        Objects.requireNonNull(allowedLanguages);
        Objects.requireNonNull(evaluationToken);
        this.deeplApi = deeplApi;
        this.deeplAuthKey = deeplAuthKey;
        this.googleApi = googleApi;
        this.googleAuthKey = googleAuthKey;
        this.useEvalService = useEvalService;
        this.allowedLanguages = allowedLanguages;
        this.evaluationToken = evaluationToken;
        this.permissionsEnforced = permissionsEnforced;
        this.anonymousAccessAllowed = anonymousAccessAllowed;
        this.preselectLanguageForAnonymous = preselectLanguageForAnonymous;
        this.translatePageTree = translatePageTree;
        this.indexTranslations = indexTranslations;
        this.translatePersonalSpaces = translatePersonalSpaces;
        this.canCreateTranslatedPages = canCreateTranslatedPages;
    }

    public DeeplApi getDeeplApi() {
        return deeplApi;
    }

    public String getDeeplAuthKey() {
        return deeplAuthKey;
    }

    public GoogleApi getGoogleApi() {
        return googleApi;
    }

    public String getGoogleAuthKey() {
        return googleAuthKey;
    }

    public List<Language> getAllowedLanguages() {
        return allowedLanguages;
    }

    /**
     * No null check here, unlike the constructor, so a null list is accepted and later handed to
     * store as is.
     */
    public void setAllowedLanguages(final List<Language> languages) {
        this.allowedLanguages = languages;
    }

    public boolean useEvalService() {
        return useEvalService;
    }

    public String getEvaluationToken() {
        return evaluationToken;
    }

    /**
     * Also unchecked for null, unlike the constructor; store puts whatever value is held here
     * under the evaluation token key.
     */
    public void setEvaluationToken(final String evaluationToken) {
        this.evaluationToken = evaluationToken;
    }

    public boolean isPermissionsEnforced() {
        return permissionsEnforced;
    }

    public void setPermissionsEnforced(final boolean permissionsEnforced) {
        this.permissionsEnforced = permissionsEnforced;
    }

    public boolean isAnonymousAccessAllowed() {
        return anonymousAccessAllowed;
    }

    public void setAnonymousAccessAllowed(final boolean anonymousAccessAllowed) {
        this.anonymousAccessAllowed = anonymousAccessAllowed;
    }

    public boolean preselectLanguageForAnonymous() {
        return preselectLanguageForAnonymous;
    }

    public boolean translatePageTree() {
        return translatePageTree;
    }

    public boolean indexTranslations() { return indexTranslations; }

    public boolean translatePersonalSpaces() {
        return translatePersonalSpaces;
    }

    public boolean canCreateTranslatedPages() {
        return canCreateTranslatedPages;
    }

    // Secrets are masked because this representation is written to the log
    @Override
    public String toString() {
        return "GlobalSettings{" +
                "deeplApi=" + deeplApi +
                ", deeplAuthKey='***'" +
                ", googleApi=" + googleApi +
                ", googleAuthKey='***'" +
                ", allowedLanguages=" + allowedLanguages +
                ", useEvalService=" + useEvalService +
                ", evaluationToken='***'" +
                ", permissionsEnforced=" + permissionsEnforced +
                ", anonymousAccessAllowed=" + anonymousAccessAllowed +
                ", preselectLanguageForAnonymous=" + preselectLanguageForAnonymous +
                ", translatePageTree=" + translatePageTree +
                ", indexTranslations=" + indexTranslations +
                ", translatePersonalSpaces=" + translatePersonalSpaces +
                ", canCreateTranslatedPages=" + canCreateTranslatedPages +
                '}';
    }
}
