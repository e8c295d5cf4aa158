/*
 * Sends translation requests to an evaluation service rather than straight to a vendor API,
 * passing the backend name, target language, license key and a shared secret as form parameters.
 * The license key and any stored evaluation token are read once, at construction. Reading a
 * response first checks the limit flag and throws RemoteApiException with 403 when it is set.
 * Otherwise the token the service returns is stored in the global settings if none is stored yet,
 * and later instances send it with each request.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;

import eps.focuspro.exceptions.RemoteApiException;
import eps.focuspro.license.LicenseValidator;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.translation.dtos.Glossary;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EvaluationServiceConfigurator implements RemoteServiceConfigurator {
    public static final String EVALUATION_SERVICE_URL = "https://evaluation-service.example/translate";
    private static final String EVALUATION_SERVICE_SECRET = "<evaluation-service-secret>";
    private static final Logger log = LoggerFactory.getLogger(EvaluationServiceConfigurator.class);
    private final GlobalSettingsManager globalSettingsManager;
    private final String targetLanguage;
    private final String api;
    private final String licenseKey;
    private final String token;

    EvaluationServiceConfigurator(
            LicenseValidator licenseValidator,
            GlobalSettingsManager globalSettingsManager,
            String targetLanguage,
            String api) {
        this.globalSettingsManager = globalSettingsManager;
        this.licenseKey = licenseValidator.unwrapLicenseKey();
        // The token is read only here, so a token that processToken stores later reaches requests
        // only through a new instance.
        this.token = globalSettingsManager.load().getEvaluationToken();
        this.targetLanguage = targetLanguage;
        this.api = api;
    }

    @Override
    public Request<?, ?> configureTranslationRequest(RequestFactory<?> requestFactory,
                                                     List<String> textFragments,
                                                     @Nullable Glossary glossary) {
        Request<?, ?> request = requestFactory.createRequest(Request.MethodType.POST, EVALUATION_SERVICE_URL)
                .addRequestParameters("translateApi", this.api)
                .addRequestParameters("target_lang", this.targetLanguage)
                .addRequestParameters("license_id", this.licenseKey)
                .addRequestParameters("translateMicroserviceSecret", EVALUATION_SERVICE_SECRET);
        // The token is sent only once one is known, so requests made before any token is stored go
        // without it.
        if (StringUtils.isNotBlank(this.token)) {
            request.addRequestParameters("token", this.token);
        }
        for (String text : textFragments) {
            request.addRequestParameters("text", text);
        }
        return request;
    }

    @Override
    public List<String> extractTranslations(InputStreamReader responseBody) throws IOException, RemoteApiException {
        EvaluationServiceResponseDTO entity =
                new ObjectMapper().readValue(responseBody, EvaluationServiceResponseDTO.class);
        // The limit check runs before token handling, so a limit response never stores a token.
        if (entity.getLimitReached()) {
            log.debug("Easy Translator Evaluation Service limit has been reached.");
            throw new RemoteApiException(403, "Evaluation Service Used up");
        }
        processToken(entity);
        return entity.getTranslations();
    }

    @Override
    public int chunkSize() {

        // Google gets GOOGLE_CHUNK_SIZE fragments per request. Any other api gets DEEPL_CHUNK_SIZE.
        if (this.api.equals("google")) {
            return GoogleConfigurator.GOOGLE_CHUNK_SIZE;
        } else {
            return DeeplConfigurator.DEEPL_CHUNK_SIZE;
        }
    }

    @Override
    public String mapErrors(int statusCode) {
        // 403 is the status that extractTranslations throws when the limit is reached, so that
        // case gets the quota message. Other codes give null.
        if (statusCode == 403) {
            return "The character quota for the evaluation service is used up";
        } else {
            return null;
        }
    }

    /**
     * Settings are reloaded here rather than relying on the token read in the constructor. A
     * response token is stored only when the settings hold none, so an existing token is never
     * replaced. A blank response token while none is stored is logged as an error, and nothing is
     * saved.
     */
    private void processToken(EvaluationServiceResponseDTO responseDTO) {
        GlobalSettings settings = globalSettingsManager.load();
        if (StringUtils.isBlank(settings.getEvaluationToken())) {
            if (StringUtils.isNotBlank(responseDTO.getToken())) {
                settings.setEvaluationToken(responseDTO.getToken());
                globalSettingsManager.store(settings);
            } else {
                log.error("There has been an error when receiving the evaluation service token");
            }
        }
    }

    /**
     * Unknown fields in the response are skipped rather than failing the read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EvaluationServiceResponseDTO {
        private List<String> translations;
        private long usedCharacters;
        private long maxCharacters;
        private boolean limitReached;
        private String token;

        public EvaluationServiceResponseDTO() {
        }

        public String getToken() {
            return this.token;
        }

        public List<String> getTranslations() {
            return this.translations;
        }

        public boolean getLimitReached() {
            return this.limitReached;
        }
    }
}
