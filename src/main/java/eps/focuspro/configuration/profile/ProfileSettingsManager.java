package eps.focuspro.configuration.profile;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.translation.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles personal (user) settings of the Translation plugin located
 * in a user's profile.
 */
public class ProfileSettingsManager {

    private final PersonalInformationManager personalInformationManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final ContentPropertyService contentPropertyService;
    private final Gson jsonParser = new Gson();

    private static final String PROPERTY_ALLOWED_LANGUAGES = "target-translation-allowed-languages";
    private static final String PROPERTY_PRESELECTED_LANGUAGES = "preselected-languages";
    private static final String PROPERTY_PRESELECTED_LANGUAGE_LEGACY = "preselected-language";

    public ProfileSettingsManager(PersonalInformationManager personalInformationManager, GlobalSettingsManager globalSettingsManager, ContentPropertyService contentPropertyService) {
        this.personalInformationManager = personalInformationManager;
        this.globalSettingsManager = globalSettingsManager;
        this.contentPropertyService = contentPropertyService;
    }

    /**
     * Return the enabled languages for the current user.
     * If the user has not yet set any enabled languages, fall-back to globally enabled languages.
     *
     * @return Languages
     */
    public List<Language> getUserEnabledLanguages() {
        // Null means the property is absent or blank. A stored empty list is returned as it is,
        // without the global fallback.
        List<Language> languages = getValue(PROPERTY_ALLOWED_LANGUAGES, new TypeToken<List<Language>>() {});

        if(languages == null) {
            return globalSettingsManager.load().getAllowedLanguages();
        }

        return languages;
    }

    /**
     * Set the list of enabled languages for the current user.
     *
     * @param languages Languages
     */
    public void setEnabledLanguages(List<Language> languages) {
        Objects.requireNonNull(languages);
        setProperty(PROPERTY_ALLOWED_LANGUAGES, languages);
    }

    /**
     * Returns a non-null list of all preselected languages
     * @return A non-null, possibly empty list of preselected languages for the current user
     */
    @Nonnull
    public List<Language> getPreselectedLanguages() {
        // The list key takes precedence. The single-value legacy key is read only when the list
        // key is absent or blank.
        List<Language> preselectedLanguagesList = getValue(PROPERTY_PRESELECTED_LANGUAGES, new TypeToken<List<Language>>(){});

        final List<Language> preselectedLanguages;
        if (preselectedLanguagesList != null) {
            preselectedLanguages = preselectedLanguagesList;
        } else {
            Language preselectedLanguageLegacy = getValue(PROPERTY_PRESELECTED_LANGUAGE_LEGACY, new TypeToken<Language>() {});

            if (preselectedLanguageLegacy != null) {
                // This list cannot be modified, unlike the empty ArrayList below, so callers must
                // not change the result.
                preselectedLanguages = Collections.singletonList(preselectedLanguageLegacy);
            } else {
                preselectedLanguages = new ArrayList<>();
            }
        }

        return preselectedLanguages;
    }

    /**
     * Sets the users list of preselected languages
     *
     * <p>Setting the parameter to {@code null} clears a previously set list of languages.</p>
     *
     * @param languages List of preselected languages
     */
    public void setPreselectedLanguages(@Nullable List<Language> languages) {
        // Gson writes null as the JSON text "null", which reads back as null. Reads then fall back
        // to the legacy key.
        setProperty(PROPERTY_PRESELECTED_LANGUAGES, languages);
    }

    /**
     * Saves a JSON-encoded value to a named, user-profile-page property, overwriting any previous value.
     *
     * @param key Key of the property.
     * @param data Data to be saved.
     */
    private void setProperty(String key, Object data) {
        // Delete-then-create instead of an update. If create throws, the key stays unset and
        // readers get their fallback value.
        JsonContentProperty oldProperty = getProperty(key);

        if(oldProperty != null) {
            contentPropertyService.delete(oldProperty);
        }

        createProperty(key, data);
    }

    private void createProperty(String key, Object data) {
        contentPropertyService.create(
                JsonContentProperty.builder()
                        .content(Content.builder()
                                .id(ContentId.of(getCurrentUserId()))
                                .build()
                        )
                        .key(key)
                        .value(new JsonString(jsonParser.toJson(data)))
                        .build()
        );
    }

    /**
     * Retrieves a JSON-encoded value from a named, user-profile-page property.
     *
     * @param key Key of the property.
     * @param typeToken {@link TypeToken} for the type of the object to be decoded.
     * @param <T> Type to be decoded.
     * @return The decoded value.
     */
    private <T> T getValue(String key, TypeToken<T> typeToken) {
        JsonContentProperty property = getProperty(key);
        if(property == null) {
            return null;
        }

        String json = property.getValue().getValue();

        // A blank stored value is treated like a missing property.
        if (StringUtils.isBlank(json)) {
            return null;
        }

        return jsonParser.fromJson(json, typeToken.getType());
    }
    private JsonContentProperty getProperty(String key) {
        // Null when this user has no property under the key.
        return contentPropertyService.find()
                .withContentId(ContentId.of(getCurrentUserId()))
                .withPropertyKey(key)
                .fetchOrNull();
    }

    private long getCurrentUserId() {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Reading or writing a setting may create the personal information record for the current
        // user.
        return personalInformationManager.getOrCreatePersonalInformation(currentUser).getId();
    }
}
