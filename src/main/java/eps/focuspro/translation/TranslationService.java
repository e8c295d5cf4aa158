/*
 * Serves page and page-tree translation requests on top of stored translations and a remote
 * translation API. Stored translations are looked up by node hash and copied onto the request's
 * nodes. Nodes without one are sent to a remote service built per call, and the results are
 * written back onto the nodes and saved through a persist callback. Remote failures become
 * responseStatus and responseMessage on the request DTO, except status 401, which leaves the
 * earlier OK status in place.
 */
package eps.focuspro.translation;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.google.common.base.Stopwatch;

import eps.focuspro.exceptions.RemoteApiException;
import eps.focuspro.persistence.GlobalSettingsManager;
import eps.focuspro.persistence.dao.MainDao;
import eps.focuspro.persistence.dao.SpaceConfigRepository;
import eps.focuspro.persistence.entities.GlossaryEntity;
import eps.focuspro.persistence.entities.SourceLanguages;
import eps.focuspro.persistence.entities.TargetLanguage;
import eps.focuspro.persistence.entities.Translation;
import eps.focuspro.persistence.entities.TranslationAggregate;
import eps.focuspro.rest.dto.ContentTranslationRequestDto;
import eps.focuspro.rest.dto.PageTreeTranslationRequestDto;
import eps.focuspro.rest.dto.TextNodeDto;
import eps.focuspro.rest.dto.TitleNodeDto;
import eps.focuspro.rest.dto.TranslationDto;
import eps.focuspro.rest.dto.TranslationRequestDto;
import eps.focuspro.rest.dto.UpdateTranslationRequestDto;
import eps.focuspro.translation.dtos.Glossary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationService {
    private static final Logger log = LoggerFactory.getLogger(TranslationService.class);

    private final RemoteServiceFactory remoteServiceFactory;
    private final MainDao mainDao;
    private final GlobalSettingsManager globalSettingsManager;
    private final SpaceConfigRepository spaceConfigRepository;

    public TranslationService(RemoteServiceFactory remoteServiceFactory, MainDao mainDao, GlobalSettingsManager globalSettingsManager, SpaceConfigRepository spaceConfigRepository) {
        this.remoteServiceFactory = remoteServiceFactory;
        this.mainDao = mainDao;
        this.globalSettingsManager = globalSettingsManager;
        this.spaceConfigRepository = spaceConfigRepository;
    }

    /**
     * Title translations are skipped, so a page whose only translation is its title reports no
     * languages; the HashSet collapses equal Language values.
     */
    public Collection<Language> getTranslatedLanguages(long pageId) {
        HashSet<Language> targetLanguages = new HashSet<>();
        for (TargetLanguage targetLanguageEntity : mainDao.loadTargetLanguages(pageId) ) {
            if (targetLanguageEntity.getOriginalText().getIsPageTitle()) {
                continue;
            }
            targetLanguages.add(LanguageSupport.fromLanguageTag(targetLanguageEntity.getTargetLangKey(), targetLanguageEntity.getApi(), false));
        }
        return targetLanguages;
    }

    public void loadExistingPageTreeTranslations(final PageTreeTranslationRequestDto translationRequestDto) {
        // Unlike page requests, this lookup is not filtered by hashes: every stored translation of
        // the space in the target language is loaded and matched against the title nodes.
        Map<String, Translation> translations = mainDao.getPageTreeTranslations(translationRequestDto.spaceKey, translationRequestDto.targetLangKey);
        updateExistingTranslations(translationRequestDto.titleNodes, translations);
        translationRequestDto.responseStatus = Response.Status.OK.getStatusCode();
    }

    public void loadExistingTranslations(final ContentTranslationRequestDto translationRequestDto, Collection<TextNodeDto> textNodes) {
        Stopwatch timer = Stopwatch.createStarted();
        log.debug("Received translation request. Fetching translations of {} textNodes", textNodes.size());
        log.trace("Load translations for nodes: {}", textNodes);

        // Hashes come from the textNodes argument, but the nodes filled below are the DTO's own. A
        // DTO node whose hash is not among them finds nothing and has its translation cleared.
        final Set<String> hashes = extractHashes(textNodes);
        Map<String, Translation> translations = mainDao.getTranslations(translationRequestDto.pageId, translationRequestDto.targetLangKey, hashes);

        log.trace("Loaded existing translations: {}", translations.values());
        updateExistingTranslations(translationRequestDto.textNodes, translations);
        translationRequestDto.responseStatus = Response.Status.OK.getStatusCode();

        log.debug("Fetched available translations in {}", timer.stop());
    }

    public void delete(long pageId) {
        mainDao.deleteAggregate(pageId);
    }

    public void delete(long pageId, String api, String languageKey) {
        mainDao.deleteLanguage(pageId, api, languageKey);
    }

    public void deleteAll(String spaceKey) {
        mainDao.deleteAggregates(spaceKey);
    }

    public TranslationDto update(UpdateTranslationRequestDto updateTranslationRequestDto) {
        // Stamps the update with the current user key, or "Anonymous" when no user is logged in.
        return mainDao.updateTranslationJson(updateTranslationRequestDto, getCurrentUserKeyAsString());
    }

    public void translate(final ContentTranslationRequestDto translationRequestDto, Collection<TextNodeDto> textNodes) {
        Stopwatch timer = Stopwatch.createStarted();
        log.debug("Received translation request. Starting translation of {} textNodes", textNodes.size());
        log.trace("Translate nodes: {}", textNodes);

        // As when loading, the lookup uses the argument's hashes while the DTO's nodes are
        // matched, so an unmatched DTO node is sent for remote translation.
        final Set<String> hashes = extractHashes(textNodes);
        Map<String, Translation> translations = mainDao.getTranslations(translationRequestDto.pageId, translationRequestDto.targetLangKey, hashes);

        // Fills stored translations onto the nodes, returns the rest in input order and sets the
        // status to 200 before any remote call.
        final List<TextNodeDto> contentNodes = getUntranslatedTextNodes(translationRequestDto, translations, translationRequestDto.textNodes);

        // Titles and content go in two separate remote calls, titles first. If the title call
        // throws, the content is not translated, and each call reloads the aggregate and rebuilds
        // its remote service.
        final List<TextNodeDto> pageTitleNodes = contentNodes.stream().filter(textNodeDto -> textNodeDto.isPageTitle).collect(Collectors.toList());
        contentNodes.removeAll(pageTitleNodes);
        try {
            updatePageTranslation(translationRequestDto, pageTitleNodes);
            log.trace("Translated title nodes: {}", pageTitleNodes);
            updatePageTranslation(translationRequestDto, contentNodes);
            log.trace("Translated nodes: {}", contentNodes);
            log.info("Translations successfully created in {}", timer.stop());
        } catch (RemoteApiException e){
            // A 401 is swallowed: no message is set and responseStatus keeps the 200 set by
            // getUntranslatedTextNodes.
            if (e.getStatus() != 401){
                log.error("Error occurred during translation after {}", timer.stop());
                translationRequestDto.responseStatus = e.getStatus();
                translationRequestDto.responseMessage = e.getMessage();
            }
        }
    }

    public void translatePageTree(final PageTreeTranslationRequestDto translationRequestDto) {
        Map<String, Translation> translations = mainDao.getPageTreeTranslations(translationRequestDto.spaceKey, translationRequestDto.targetLangKey);
        // Tree titles are translated with neither source languages nor a glossary.
        final List<TitleNodeDto> untranslatedNodes = getUntranslatedTextNodes(translationRequestDto, translations, translationRequestDto.titleNodes);

        // An empty list skips building a remote service entirely.
        if (untranslatedNodes.size() > 0) {
            try{
                updateTranslationsFromRemoteService(untranslatedNodes, null, buildRemoteService(translationRequestDto.api, translationRequestDto.targetLangKey, null), pageTitleNodes -> mainDao.savePageTreeTranslations(translationRequestDto, pageTitleNodes));
            } catch (RemoteApiException e) {
                if (e.getStatus() != 401){
                    log.error("Error occurred during translation");
                    translationRequestDto.responseStatus = e.getStatus();
                    translationRequestDto.responseMessage = e.getMessage();
                }
            }
        }

    }

    private void updateExistingTranslations(List<? extends TextNodeDto> nodes, Map<String, Translation> translations) {
        for (final TextNodeDto textNode : nodes) {
            // Every node is written, and a node with no stored translation gets null, so a
            // translation sent in by the client does not survive.
            Translation translation = translations.get(textNode.hash);
            if (translation != null) {
                textNode.translation = new TranslationDto(
                    translation.getCustom(), 
                    translation.getTargetLanguage().getApi(),
                    translation.getUserKey(),
                    translation.getCreationDate(),
                    translation.getID(), 
                    translation.getText()
                );
            } else {
                textNode.translation = null;
            }
        }
    }

    private void updatePageTranslation(final ContentTranslationRequestDto translationRequestDto, final List<TextNodeDto> untranslatedNodes) throws RemoteApiException {
        // A null aggregate, as for a page never translated before, means no source languages and
        // no glossary.
        TranslationAggregate aggregate = mainDao.getAggregateById(translationRequestDto.pageId);
        SourceLanguages sourceLanguages = null;
        Glossary glossary = null;

        if (aggregate != null) {
            sourceLanguages = aggregate.getSourceLanguages();
        }

        // The service and glossary are resolved before the empty check below, so a glossary fetch
        // from the remote API can happen even when nothing is left to translate.
        final RemoteService remoteService = buildRemoteService(translationRequestDto.api, translationRequestDto.targetLangKey, sourceLanguages);

        if (aggregate != null) {
            glossary = getActiveGlossary(aggregate, translationRequestDto, remoteService);
        }

        if (untranslatedNodes.size() > 0) {
            updateTranslationsFromRemoteService(untranslatedNodes, glossary, remoteService, nodes -> mainDao.saveTranslations(translationRequestDto, nodes));
        }
    }

    @Nullable
    private Glossary getActiveGlossary(TranslationAggregate aggregate, ContentTranslationRequestDto request, RemoteService remoteService) {
        final SourceLanguages sourceLanguages = aggregate.getSourceLanguages();
        // A glossary is only looked for when the aggregate records source languages.
        if (sourceLanguages == null) {
            return null;
        }

        // An api other than Google or DeepL throws IllegalStateException, which the
        // RemoteApiException handlers of the callers do not catch.
        final Api api = Api.from(request.api);
        final String targetLangKey = request.targetLangKey;

        final String sourceLanguage;
        if (api == Api.Google) {
            sourceLanguage = sourceLanguages.getGoogle();
        } else if (api == Api.Deepl) {
            sourceLanguage = sourceLanguages.getDeepl();
        } else {
            throw new IllegalStateException("Unsupported API");
        }

        if (sourceLanguage == null) {
            return null;
        }

        // Page glossaries come before space glossaries in the concatenation, so a matching page
        // glossary wins over a space one.
        final GlossaryEntity[] glossaries = aggregate.getGlossaries();
        final GlossaryEntity[] spaceGlossaries = spaceConfigRepository.getGlossaries(request.spaceKey);

        // The stream is lazy, and findFirst stops at the first entity that passes the filters and
        // is fetched successfully. A failed fetch is logged, mapped to null and skipped, so the
        // next candidate is tried.
        return Stream.concat(Arrays.stream(glossaries), Arrays.stream(spaceGlossaries))
                .filter(glossary -> Api.from(glossary.getApi()) == api)
                .filter(glossary -> glossary.getSourceLanguage().equals(sourceLanguage))
                .filter(glossaryTargetLanguageFilter(targetLangKey))
                .map(glossaryEntity -> {
                    try {
                        return remoteService
                            .createGlossaryConfigurator()
                            .getGlossary(glossaryEntity.getGlossaryId());
                    } catch (Exception e) {
                        log.error("Unable to get glossary", e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * A glossary matches its exact target language or any regional variant of it. Target "en-GB"
     * accepts glossaries for "en" and "en-GB", while target "en" rejects one for "en-GB".
     */
    private static Predicate<GlossaryEntity> glossaryTargetLanguageFilter(String targetLanguage) {
        return glossary -> {
            String language = glossary.getTargetLanguage();
            boolean exactMatch = targetLanguage.equals(language);
            boolean matchesLanguageVariant = targetLanguage.startsWith(language + "-");
            return exactMatch || matchesLanguageVariant;
        };
    }

    /**
     * Matches like updateExistingTranslations, except unmatched nodes are collected instead of
     * cleared. The status is set to 200 on every call, so only later errors overwrite it.
     */
    private <T extends TextNodeDto> List<T> getUntranslatedTextNodes(final TranslationRequestDto translationRequestDto, Map<String, Translation> translations, Collection<T> textNodes) {
        log.debug("{} translations found in database", translations.size());
        final ArrayList<T> untranslated = new ArrayList<>();
        textNodes.forEach(textNode -> {
            Translation translation = translations.get(textNode.hash);
            if (translation != null) {
                textNode.translation = new TranslationDto(
                    translation.getCustom(), 
                    translation.getTargetLanguage().getApi(),
                    translation.getUserKey(),
                    translation.getCreationDate(),
                    translation.getID(), 
                    translation.getText()
                );
            } else {
                untranslated.add(textNode);
            }
        });
        log.debug("{} translations not found in database", untranslated.size());
        translationRequestDto.responseStatus = Response.Status.OK.getStatusCode();
        return untranslated;
    }

    private Set<String> extractHashes(Collection<TextNodeDto> textNodes) {
        // Equal hashes collapse, so the DAO gets each hash once.
        return textNodes.stream()
                .map(textNodeDto -> textNodeDto.hash)
                .collect(Collectors.toSet());
    }

    /**
     * Results are keyed by originalText, so nodes with equal text get the same translation. Nodes
     * missing from the result get null and are not passed to persist.
     */
    private <T extends TextNodeDto> void updateTranslationsFromRemoteService(final List<T> nodes,
                                                                             final @Nullable Glossary glossary,
                                                                             final RemoteService remoteService,
                                                                             final Consumer<List<T>> persist)
            throws RemoteApiException {
        // As a set, nodes with equal original text are sent as a single fragment.
        final Set<String> textFragments = textNodesToOriginalTexts(nodes);
        log.debug("Text fragments to translate via remote service:\n{}", textFragments);
        try {
            Map<String, TranslationDto> translatedMap = remoteService.translate(new TranslationRequest(textFragments, glossary));

            for (T textNode : nodes) {
                textNode.translation = translatedMap.get(textNode.originalText);
            }

            Stopwatch timer = Stopwatch.createStarted();
            persist.accept(nodes.stream().filter(textNode -> textNode.translation != null).collect(Collectors.toList()));
            log.debug("Saving translated nodes completed after {}", timer.stop());

        } catch (NullPointerException e) {
            log.error("Translating or saving the text nodes failed", e);
            throw new RemoteApiException(500, "Unexpected Error - Please consult the logs and/or contact support");
        }
    }

    private RemoteService buildRemoteService(String api, String targetLanguage, SourceLanguages sourceLanguages) {
        // The evaluation-service flag is read from global settings on each call, so toggling it
        // affects the next request.
        return remoteServiceFactory.build(api, targetLanguage, sourceLanguages, globalSettingsManager.load().useEvalService());
    }

    private String getCurrentUserKeyAsString() {
        User currentUser = AuthenticatedUserThreadLocal.get();
        if (currentUser == null) {
            return "Anonymous";
        }
        return AuthenticatedUserThreadLocal.get().getKey().getStringValue();
    }

    private Set<String> textNodesToOriginalTexts(final List<? extends TextNodeDto> textNodes) {
        return textNodes.stream()
                .map(textNodeDto -> textNodeDto.originalText)
                .collect(Collectors.toSet());
    }
}
