/*
 * Creates a translation service object for one request and picks its configurator. With
 * useEvalService set, it uses the evaluation configurator; otherwise it uses a DeepL or Google
 * configurator fed with the keys and endpoints from the stored global settings. Each built service
 * gets the same request factory and the one shared pool, which lives until the container calls
 * destroy.
 */
package eps.focuspro.translation;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.util.concurrent.ThreadFactories;

import eps.focuspro.license.LicenseValidator;
import eps.focuspro.persistence.GlobalSettings;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.entities.SourceLanguages;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nullable;

import org.springframework.beans.factory.DisposableBean;

/**
 * Builds one RemoteService per call. Every service from this factory shares the single thread pool
 * created in the constructor and shut down in destroy.
 */
public class RemoteServiceFactory implements DisposableBean {

    private final GlobalSettingsManager globalSettingsManager;
    private final LicenseValidator licenseValidator;
    private final RequestFactory<Request<?,?>> requestFactory;

    private final ExecutorService pool;

    public RemoteServiceFactory(GlobalSettingsManager globalSettingsManager, LicenseValidator licenseValidator, RequestFactory<Request<?, ?>> requestFactory) {
        this.globalSettingsManager = globalSettingsManager;
        this.licenseValidator = licenseValidator;

        this.requestFactory = requestFactory;
        ThreadFactory threadFactory = ThreadFactories.named("ECTTranslationService").build();
        // The pool is fixed at five worker threads, and further submitted tasks wait in the pool's
        // unbounded queue rather than being rejected. The named thread factory makes these workers
        // recognisable in thread dumps and logs.
        this.pool = Executors.newFixedThreadPool(5, threadFactory);
    }

    public RemoteService build(String api, String targetLanguage, @Nullable SourceLanguages sourceLanguages, boolean useEvalService) {
        // Fails fast before any settings are read; a null api would otherwise still throw later in
        // the string switch.
        Objects.requireNonNull(api);
        RemoteServiceConfigurator serviceConfigurator = getServiceConfigurator(api, targetLanguage, sourceLanguages, useEvalService);
        return new RemoteService(api, requestFactory, serviceConfigurator, pool);
    }

    @Override
    public void destroy() {
        // shutdown lets tasks already submitted finish, but any later submission to this pool is
        // rejected.
        pool.shutdown();
    }

    private RemoteServiceConfigurator getServiceConfigurator(String api, String targetLanguage,
                                                             @Nullable SourceLanguages sourceLanguages, boolean useEvalService) {
        // Settings are loaded on every build, so a changed key or endpoint applies to the next
        // service built.
        GlobalSettings globalSettings = globalSettingsManager.load();
        // This check runs before the api switch, so with useEvalService any api string is accepted
        // and the source languages are ignored.
        if (useEvalService) {
            return new EvaluationServiceConfigurator(licenseValidator, globalSettingsManager, targetLanguage, api);
        }
        String deeplSourceLanguage = sourceLanguages == null ? null : sourceLanguages.getDeepl();
        String googleSourceLanguage = sourceLanguages == null ? null : sourceLanguages.getGoogle();
        // Matching is exact and case-sensitive: only "deepl" and "google" are known, and anything
        // else, such as "DeepL", throws IllegalArgumentException.
        switch (api) {
            case "deepl":
                return new DeeplConfigurator(
                        globalSettings.getDeeplAuthKey(), targetLanguage, deeplSourceLanguage, globalSettings.getDeeplApi());
            case "google":
                return new GoogleConfigurator(
                        globalSettings.getGoogleAuthKey(), targetLanguage, googleSourceLanguage, globalSettings.getGoogleApi());
            default:
                throw new IllegalArgumentException("Unrecognized API " + api);
        }
    }

}
