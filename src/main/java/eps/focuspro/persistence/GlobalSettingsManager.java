/*
 * Maps GlobalSettings to and from the global plugin settings store, where every value is kept as a
 * string under a fixed key. load reads each key through a chain of helpers: loadSettingsObject
 * fetches the raw object, loadString checks that it is a String, and loadBoolean, loadList and the
 * two API loaders parse it, substituting a default when the key is absent. store writes every
 * field back inside a SAL transaction. It uses the string forms load parses: "true"/"false" for
 * flags, JSON for the language list and each enum's toString for the API selectors.
 */
package eps.focuspro.persistence;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eps.focuspro.translation.DeeplApi;
import eps.focuspro.translation.GoogleApi;
import eps.focuspro.translation.Language;
import eps.focuspro.translation.LanguageSupport;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSettingsManager {
    private static final Logger log = LoggerFactory.getLogger(GlobalSettingsManager.class);
    private final PluginSettingsFactory pluginSettingsFactory;
    private final TransactionTemplate transactionTemplate;
    private final Gson jsonParser = new Gson();

    /**
     * Each setting lives under one of these keys; load and store must use the same constant for a
     * field, or a saved value reads back as its default.
     */
    public static final String DEEPL_API = "deeplApi";
    public static final String DEEPL_AUTH_KEY = "eps-translate-settings.auth-key-deepl";
    public static final String GOOGLE_API = "googleApi";
    public static final String GOOGLE_AUTH_TOKEN = "eps-translate-settings.auth-key-google";
    public static final String DEFAULT_LANGUAGES = "eps-translate-settings.defaultList";
    public static final String EVAL_SERVICE_ENABLED = "eps-translate-settings.isTrial";
    public static final String EVAL_SERVICE_TOKEN = "eps-translate-settings.trialToken";
    public static final String PERMISSIONS_ENFORCED = "permissionsEnforced";
    public static final String ANONYMOUS_ACCESS_ALLOWED = "anonymousAccessAllowed";
    public static final String PRESELECT_LANGUAGE_FOR_ANONYMOUS = "preselectLanguageForAnonymous";
    public static final String TRANSLATE_PAGE_TREE = "translatePageTree";
    public static final String INDEX_TRANSLATIONS = "indexTranslations ";
    public static final String TRANSLATE_PERSONAL_SPACES = "translatePersonalSpaces";
    public static final String CREATE_TRANSLATED_PAGES = "createTranslatedPages";

    public GlobalSettingsManager(
            final PluginSettingsFactory pluginSettingsFactory,
            final TransactionTemplate transactionTemplate) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.transactionTemplate = transactionTemplate;
    }

    public GlobalSettings load() {
        final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        // Defaults when a key is absent: empty strings for the two keys and the token, the DeepL
        // target language list for allowed languages, true for the evaluation service, indexing,
        // personal spaces and page creation, and false for the other four flags. A present but
        // malformed value is not defaulted; loadString and loadBoolean throw
        // IllegalStateException, so the whole load fails.
        final GlobalSettings globalSettings = new GlobalSettings(
                loadDeeplApi(pluginSettings),
                loadString(pluginSettings, DEEPL_AUTH_KEY, ""),
                loadGoogleApi(pluginSettings),
                loadString(pluginSettings, GOOGLE_AUTH_TOKEN, ""),
                loadList(pluginSettings, DEFAULT_LANGUAGES, Language.class,
                        LanguageSupport.DEEPL_TARGET_LANGUAGES),
                loadBoolean(pluginSettings, EVAL_SERVICE_ENABLED, true),
                loadString(pluginSettings, EVAL_SERVICE_TOKEN, ""),
                loadBoolean(pluginSettings, PERMISSIONS_ENFORCED, false),
                loadBoolean(pluginSettings, ANONYMOUS_ACCESS_ALLOWED, false),
                loadBoolean(pluginSettings, PRESELECT_LANGUAGE_FOR_ANONYMOUS, false),
                loadBoolean(pluginSettings, TRANSLATE_PAGE_TREE, false),
                loadBoolean(pluginSettings, INDEX_TRANSLATIONS, true),
                loadBoolean(pluginSettings, TRANSLATE_PERSONAL_SPACES, true),
                loadBoolean(pluginSettings, CREATE_TRANSLATED_PAGES, true)
        );
        log.trace("Loaded global settings: {}", globalSettings);
        return globalSettings;
    }

    public void store(final GlobalSettings settingsToStore) {
        // All fourteen puts run inside one transaction callback; the lambda returns null because
        // the callback must return a value and store has nothing to report.
        transactionTemplate.execute(() -> {
            log.trace("Attempting to store new global settings. Settings to store are {}", settingsToStore);

            final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            // getDeeplApi and getGoogleApi must be non-null here because toString is called on
            // them, which the GlobalSettings constructor does not enforce.
            pluginSettings.put(DEEPL_API, settingsToStore.getDeeplApi().toString());
            pluginSettings.put(DEEPL_AUTH_KEY, settingsToStore.getDeeplAuthKey());
            pluginSettings.put(GOOGLE_API, settingsToStore.getGoogleApi().toString());
            pluginSettings.put(GOOGLE_AUTH_TOKEN, settingsToStore.getGoogleAuthKey());
            // Serialized as JSON by the shared Gson instance; loadList reads it back with a
            // parameterized List<Language> type.
            pluginSettings.put(DEFAULT_LANGUAGES, jsonParser.toJson(settingsToStore.getAllowedLanguages()));
            // Boolean.toString yields exactly "true" or "false", the only two strings loadBoolean
            // accepts.
            pluginSettings.put(EVAL_SERVICE_ENABLED, Boolean.toString(settingsToStore.useEvalService()));
            pluginSettings.put(EVAL_SERVICE_TOKEN, settingsToStore.getEvaluationToken());
            pluginSettings.put(PERMISSIONS_ENFORCED, Boolean.toString(settingsToStore.isPermissionsEnforced()));
            pluginSettings.put(ANONYMOUS_ACCESS_ALLOWED, Boolean.toString(settingsToStore.isAnonymousAccessAllowed()));
            pluginSettings.put(PRESELECT_LANGUAGE_FOR_ANONYMOUS, Boolean.toString(settingsToStore.preselectLanguageForAnonymous()));
            pluginSettings.put(TRANSLATE_PAGE_TREE, Boolean.toString(settingsToStore.translatePageTree()));
            pluginSettings.put(INDEX_TRANSLATIONS, Boolean.toString(settingsToStore.indexTranslations()));
            pluginSettings.put(TRANSLATE_PERSONAL_SPACES, Boolean.toString(settingsToStore.translatePersonalSpaces()));
            pluginSettings.put(CREATE_TRANSLATED_PAGES, Boolean.toString(settingsToStore.canCreateTranslatedPages()));

            return null;
        });
    }

    private DeeplApi loadDeeplApi(final PluginSettings pluginSettings) {
        String deeplApiName = loadString(pluginSettings, DEEPL_API, null);
        // An absent key reaches from as null; whenever from yields an empty Optional, the setting
        // falls back to PAID.
        return DeeplApi.from(deeplApiName).orElse(DeeplApi.PAID);
    }

    private GoogleApi loadGoogleApi(final PluginSettings pluginSettings) {
        String googleApiName = loadString(pluginSettings, GOOGLE_API, null);
        // Same pattern as loadDeeplApi, with BASIC as the fallback.
        return GoogleApi.from(googleApiName).orElse(GoogleApi.BASIC);
    }

    private boolean loadBoolean(final PluginSettings pluginSettings, final String settingsKey, final boolean defaultValue) {
        final String loadedString = loadString(pluginSettings, settingsKey, null);
        if (loadedString == null) {
            return defaultValue;
        } else if (!(loadedString.equals("true") || loadedString.equals("false"))) {
            log.error("Loaded setting is not a valid boolean. Loaded value is {}", loadedString);
            throw new IllegalStateException("Loaded setting is not a valid boolean");
        }

        return Boolean.parseBoolean(loadedString);
    }

    private <T> List<T> loadList(final PluginSettings pluginSettings, final String settingsKey, final Class<T> elementType, final List<T> defaultValue) {
        final String loadedJson = loadString(pluginSettings, settingsKey, null);
        if (loadedJson == null) {
            // The default list is returned as the same reference, not a copy.
            return defaultValue;
        }
        // TypeToken builds List<elementType> at run time so Gson creates elements of the requested
        // class; with a raw List type it would not produce elements of elementType.
        final Type type = TypeToken.getParameterized(List.class, elementType).getType();
        return jsonParser.fromJson(loadedJson, type);
    }

    private String loadString(final PluginSettings pluginSettings, final String settingsKey, final String defaultValue) {
        final Object loadedObject = loadSettingsObject(pluginSettings, settingsKey);
        if (loadedObject == null) {
            return defaultValue;
        } else if (!(loadedObject instanceof String)) {
            log.error("Loaded global settings object is not of type String");
            throw new IllegalStateException("Loaded global settings object is not of type String");
        }
        return (String) loadedObject;
    }

    private Object loadSettingsObject(final PluginSettings pluginSettings, final String settingsKey) {
        // Rejects a null settings object or a blank key with IllegalArgumentException; every
        // caller in this class passes one of the non-blank key constants.
        if (pluginSettings == null) {
            log.error("The supplied PluginSettings object is null");
            throw new IllegalArgumentException("The supplied PluginSettings object is null");
        } else if (StringUtils.isBlank(settingsKey)) {
            log.error("The supplied settings key is blank");
            throw new IllegalArgumentException("The supplied settings key is blank");
        }
        return pluginSettings.get(settingsKey);
    }
}
