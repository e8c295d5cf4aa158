/*
 * Reads and writes a page's translation data, which forms a tree: one TranslationAggregate per
 * page id holds original texts, each text holds target languages, and each target language holds
 * numbered translation rows. Source languages, glossaries and approvals also hang off the
 * aggregate. Most public methods run inside the SAL TransactionTemplate, and several write paths
 * first refuse to run in Confluence read-only mode. Writers find the page's aggregate or create it
 * on first use, then find or create the text and target language, and add a new translation row so
 * that older versions stay stored. On deletion, child rows go before the row that owns them, with
 * smaller DAOs handling parts of the tree.
 */
package eps.focuspro.persistence.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Preconditions;

import eps.focuspro.persistence.entities.GlossaryEntity;
import eps.focuspro.persistence.entities.OriginalText;
import eps.focuspro.persistence.entities.SourceLanguages;
import eps.focuspro.persistence.entities.TargetLanguage;
import eps.focuspro.persistence.entities.Translation;
import eps.focuspro.persistence.entities.TranslationAggregate;
import eps.focuspro.rest.SourceLanguageApi;
import eps.focuspro.rest.dto.ContentTranslationRequestDto;
import eps.focuspro.rest.dto.PageTreeTranslationRequestDto;
import eps.focuspro.rest.dto.TextNodeDto;
import eps.focuspro.rest.dto.TitleNodeDto;
import eps.focuspro.rest.dto.TranslationDto;
import eps.focuspro.rest.dto.TranslationRequestDto;
import eps.focuspro.rest.dto.UpdateTranslationRequestDto;
import eps.focuspro.translation.Language;
import eps.focuspro.translation.dtos.Glossary;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainDao {
    /**
     * Where-clause fragments, each with one bound parameter, for Query.select().where.
     */
    private static final String PAGE_ID_QUERY = "PAGE_ID = ?";
    private static final String SPACE_KEY_QUERY = "SPACE_KEY = ?";
    private static final String ID_QUERY = "ID = ?";
    private static final String PAGE_TITLE_QUERY = "IS_PAGE_TITLE = ?";
    private static final String HASH_QUERY = "HASH = ?";
    private static final Logger log = LoggerFactory.getLogger(MainDao.class);
    private final ActiveObjects ao;

    private final AccessModeService accessModeService;

    private final TranslationAggregateDao translationAggregateDao;
    private final OriginalTextDao originalTextDao;
    private final TargetLanguageDao targetLanguageDao;
    private final PageTranslationApprovalDao pageTranslationApprovalDao;
    private final GlossaryEntityDao glossaryEntityDao;
    private final TransactionTemplate transactionTemplate;

    /**
     * Only the ActiveObjects handle is null-checked; the helper DAOs are all built here over that
     * same handle.
     */
    public MainDao(ActiveObjects ao, AccessModeService accessModeService,
            TransactionTemplate transactionTemplate) {
        this.ao = Preconditions.checkNotNull(ao);
        translationAggregateDao = new TranslationAggregateDao(ao);
        targetLanguageDao = new TargetLanguageDao(ao);
        originalTextDao = new OriginalTextDao(ao);
        pageTranslationApprovalDao = new PageTranslationApprovalDao(ao);
        glossaryEntityDao = new GlossaryEntityDao(ao);
        this.accessModeService = accessModeService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Gathers the target languages of all texts on the page into a set, so duplicates are merged
     * according to the entities' equals. A page without an aggregate yields an empty set.
     */
    public Set<TargetLanguage> loadTargetLanguages(long pageId) {
        return transactionTemplate.execute(() -> {
            TranslationAggregate aggregate = getAggregateByIdInternal(pageId);
            if (aggregate == null) {
                return Collections.emptySet();
            }
            return Arrays.stream(aggregate.getOriginalTexts())
                    .flatMap(originalText -> Arrays.stream(originalText.getTargetLanguageArray()))
                    .collect(Collectors.toSet());
        });
    }

    /**
     * Narrows the page's texts to the given hashes, pairs each one with its entry for the target
     * language key, and asks the target-language DAO for the newest translation of each; that DAO
     * builds the returned map.
     */
    public Map<String, Translation> getTranslations(long pageId, String targetLangKey,
            Set<String> hashList) {
        return transactionTemplate.execute(() -> {
            TranslationAggregate aggregate = getAggregateByIdInternal(pageId);
            List<OriginalText> availableOriginalTexts = translationAggregateDao.getOriginalTextsByHashes(aggregate, hashList);
            Map<OriginalText, TargetLanguage> originalTextToTargetLanguageMap = originalTextDao.getOriginalTextToTargetLanguageMap(targetLangKey, availableOriginalTexts);
            return targetLanguageDao.getOriginalTextToNewestTranslationMap(originalTextToTargetLanguageMap);
        });
    }

    /**
     * Same chain as getTranslations, but the texts are the page titles of every page in the space
     * rather than one page's hashed texts.
     */
    public Map<String, Translation> getPageTreeTranslations(String spaceKey, String targetLangKey) {
        return transactionTemplate.execute(() -> {
            List<OriginalText> availableOriginalPageTreeTitles =
                    getOriginalPageTreeTitlesForSpace(spaceKey);
            Map<OriginalText, TargetLanguage> originalTextToTargetLanguageMap = originalTextDao.getOriginalTextToTargetLanguageMap(targetLangKey, availableOriginalPageTreeTitles);
            return targetLanguageDao.getOriginalTextToNewestTranslationMap(originalTextToTargetLanguageMap);
        });
    }

    /**
     * Runs outside the transaction template; null means the page has no aggregate at all.
     */
    @Nullable
    public SourceLanguages getSourceLanguages(long pageId) {
        TranslationAggregate aggregate = getAggregateByIdInternal(pageId);
        if (aggregate == null) {
            return null;
        }
        return aggregate.getSourceLanguages();
    }

    /**
     * Creates the aggregate and its SourceLanguages row on first use, then stores the key in the
     * slot for the given API. Any API other than Deepl or Google only saves the row unchanged.
     */
    public void setSourceLanguage(String spaceKey, long pageId, String languageKey,
            SourceLanguageApi api) {
        transactionTemplate.execute(() -> {
            TranslationAggregate aggregate = getOrCreate(pageId, spaceKey);
            SourceLanguages sourceLanguages = getOrCreateSourceLanguages(aggregate);
            if (api == SourceLanguageApi.Deepl) {
                sourceLanguages.setDeepl(languageKey);
            } else if (api == SourceLanguageApi.Google) {
                sourceLanguages.setGoogle(languageKey);
            }
            sourceLanguages.save();
            return null;
        });
    }

    /**
     * Runs outside the template; null for a page without an aggregate.
     */
    @Nullable
    public GlossaryEntity[] getGlossaries(long pageId) {
        TranslationAggregate aggregate = getAggregateByIdInternal(pageId);
        if (aggregate == null) {
            return null;
        }
        return aggregate.getGlossaries();
    }

    /**
     * The aggregate is created first, so the later getGlossaries call finds it and passes its
     * current glossaries on for pruning. The returned entity becomes the transaction result and is
     * ignored.
     */
    public void setGlossary(long pageId, String spaceKey, Glossary glossary) {
        transactionTemplate.execute(() -> {
            TranslationAggregate aggregate = getOrCreate(pageId, spaceKey);
            return glossaryEntityDao.createGlossaryEntity(aggregate, glossary, getGlossaries(pageId));
        });
    }

    /**
     * Loads every page-title text in the database and keeps only those whose aggregate has the
     * requested space key, so the space filter is applied in memory.
     */
    private List<OriginalText> getOriginalPageTreeTitlesForSpace(String spaceKey) {
        return transactionTemplate.execute(() -> {
            final OriginalText[] foundOriginalPageTitles =
                    ao.find(OriginalText.class, Query.select().where(PAGE_TITLE_QUERY, true));
            return Arrays.stream(foundOriginalPageTitles).filter(originalText -> {
                TranslationAggregate aggregate = originalText.getTranslationAggretate();
                return aggregate.getSpaceKey().equals(spaceKey);
            }).collect(Collectors.toList());
        });
    }

    /**
     * A text counts as active when it equals the page's display title or occurs in the markup-free
     * body. Each target language of an active text adds its newest translation, so a text with
     * German and French entries yields two items.
     */
    public List<Translation> getAllActiveTranslations(AbstractPage abstractPage) {
        return transactionTemplate.execute(() -> {
            TranslationAggregate aggregate = getAggregateByIdInternal(abstractPage.getId());
            List<OriginalText> texts =
                    translationAggregateDao.getOriginalTexts(aggregate).stream().filter(text -> {
                        String string = text.getOriginalText();
                        return abstractPage.getDisplayTitle().equals(string) || abstractPage.getBodyAsStringWithoutMarkup().contains(string);
                    }).collect(Collectors.toList());
            return texts.stream()
                    .flatMap(text -> originalTextDao.getTargetLanguagesFor(text).stream())
                    .map(targetLanguageDao::getNewestTranslation)
                    .collect(Collectors.toList());
        });
    }

    /**
     * Runs without its own transaction. A target language matches only when both the short cut and
     * the API are equal. The map is keyed by wording, so when two texts have the same wording, the
     * one processed later overwrites the earlier entry.
     */
    public Map<String, Translation> getOriginalTextToTranslation(
            AbstractPage abstractPage, Language language) {
        Map<String, Translation> originalTextToTranslation = new HashMap<>();
        translationAggregateDao.getOriginalTexts(getAggregateByIdInternal(abstractPage.getId())).forEach(original ->
                originalTextDao.getTargetLanguagesFor(original).stream()
                        .filter(l -> l.getTargetLangKey().equals(language.getShortCut()) && l.getApi().equals(language.getApi()))
                        .map(targetLanguageDao::getNewestTranslation)
                        .forEach(t -> originalTextToTranslation.put(original.getOriginalText(), t)));
        return originalTextToTranslation;
    }

    /**
     * Each aggregate of the space is removed together with its texts, approvals and glossaries.
     */
    public void deleteAggregates(String spaceKey) {
        transactionTemplate.execute(() -> {
            for (TranslationAggregate aggregate : getAggregates(spaceKey)) {
                delete(aggregate);
            }
            return null;
        });
    }

    /**
     * The read-only check runs before the transaction opens, so a blocked call throws
     * IllegalStateException without touching the database. A page without an aggregate is ignored.
     */
    public void deleteAggregate(long pageId) {
        assertNotInReadOnlyMode();
        transactionTemplate.execute(() -> {
            TranslationAggregate page = getAggregateByIdInternal(pageId);
            if (page != null) {
                delete(page);
            }
            return null;
        });
    }

    public void deleteLanguage(long pageId, String api, String languageKey) {
        assertNotInReadOnlyMode();
        transactionTemplate.execute(() -> {
            // Removes matching target languages, with their translations, from every text on the
            // page. The original texts themselves are kept. A page without an aggregate is a no-op.
            TranslationAggregate aggregate = getAggregateById(pageId);
            if (aggregate == null) {
                return null;
            }
            // Both the API and the key must match, so removing Deepl German keeps Google German.
            Arrays.stream(aggregate.getOriginalTexts()).
                    flatMap(t -> Arrays.stream(t.getTargetLanguageArray())).
                    filter(l -> l.getApi().equals(api) && l.getTargetLangKey().equals(languageKey)).
                    forEach(this::deleteTargetLanguage);
            return null;
        });
    }

    /**
     * Transaction-wrapped form of the internal lookup; returns null when the page has no
     * aggregate.
     */
    public TranslationAggregate getAggregateById(long pageId) {
        return transactionTemplate.execute(() -> getAggregateByIdInternal(pageId));
    }

    /**
     * Each node is one page's title. Every call adds a new translation row and writes the new row
     * id back into the node's translation DTO for the caller.
     */
    public void savePageTreeTranslations(PageTreeTranslationRequestDto request,
                                         List<TitleNodeDto> nodes) {
        assertNotInReadOnlyMode();

        transactionTemplate.execute(() -> {
            for (TitleNodeDto node : nodes) {
                TranslationAggregate aggregate = getOrCreate(node.pageId, request.spaceKey);
                // Any text flagged as a page title is reused, whatever its hash or wording; only a
                // page without one gets a new text built from the node.
                OriginalText originalText = Arrays.stream(aggregate.getOriginalTexts())
                        .filter(OriginalText::getIsPageTitle)
                        .findFirst()
                        .orElseGet(() -> createOriginalText(aggregate, node));

                // An existing target language is matched on its key alone; a new one takes its API
                // from the request.
                TargetLanguage targetLanguage = Arrays.stream(originalText.getTargetLanguageArray())
                        .filter(lang -> lang.getTargetLangKey().equals(request.targetLangKey))
                        .findFirst().orElseGet(() -> createTargetLanguage(request, originalText));

                Translation translation = createTranslation(node, targetLanguage);

                node.translation.setDatabaseId(translation.getID());
            }

            return null;
        });
    }

    /**
     * Nodes are texts of a single page. As with page titles, each node adds a translation row and
     * gets its database id written back.
     */
    public void saveTranslations(ContentTranslationRequestDto request, List<TextNodeDto> nodes) {
        assertNotInReadOnlyMode();

        transactionTemplate.execute(() -> {
            TranslationAggregate translationAggregate =
                    getOrCreate(request.pageId, request.spaceKey);

            for (TextNodeDto node : nodes) {
                // The same hash can occur on other pages, so hash matches are narrowed to this
                // page's aggregate; an unmatched node gets a new text.
                OriginalText originalText = Arrays.stream(ao.find(OriginalText.class,
                                Query.select().where(HASH_QUERY, node.hash)))
                        .filter(text -> text.getTranslationAggretate()
                                .equals(getAggregateById(request.pageId)))
                        .findFirst()
                        .orElseGet(() -> createOriginalText(translationAggregate, node));

                TargetLanguage targetLanguage =
                        Arrays.stream(originalText.getTargetLanguageArray())
                                .filter(lang -> lang.getTargetLangKey()
                                        .equals(request.targetLangKey))
                                .findFirst()
                                .orElseGet(() -> createTargetLanguage(request, originalText));

                Translation translation = createTranslation(node, targetLanguage);

                node.translation.setDatabaseId(translation.getID());
            }

            return null;
        });
    }

    /**
     * Uses ao.executeInTransaction rather than the template. The id lookup must match exactly one
     * row, otherwise the result is null. The old row is left untouched: the edited text becomes a
     * new custom translation under the same target language, attributed to the user.
     */
    public TranslationDto updateTranslationJson(
            UpdateTranslationRequestDto updateTranslationRequestDto, String userKey) {
        assertNotInReadOnlyMode();

        return ao.executeInTransaction(() -> {
            Translation[] translations = ao.find(Translation.class,
                    Query.select().where(ID_QUERY, updateTranslationRequestDto.databaseId));

            if (translations != null && translations.length == 1) {
                Translation oldTranslation = translations[0];
                TargetLanguage targetLanguage = oldTranslation.getTargetLanguage();

                Translation newTranslation =
                        saveTranslation(targetLanguage, updateTranslationRequestDto.translation,
                                userKey);

                return new TranslationDto(newTranslation.getCustom(), targetLanguage.getApi(),
                        newTranslation.getUserKey(), newTranslation.getCreationDate(),
                        newTranslation.getID(), newTranslation.getText());
            }

            return null;
        });
    }

    /**
     * Runs without its own transaction and copies into the destination page's aggregate, creating
     * it if needed. Each source text is added as a new text, whether or not the destination
     * already has one with the same hash.
     */
    public void clone(TranslationAggregate source, AbstractPage destinationPage) {
        TranslationAggregate destination =
                getOrCreate(destinationPage.getId(), destinationPage.getSpaceKey());
        cloneOriginalTexts(source, destination);
    }

    private void cloneOriginalTexts(TranslationAggregate source,
            TranslationAggregate destination) {
        for (OriginalText sourceText : source.getOriginalTexts()) {
            TextNodeDto node = new TextNodeDto();
            node.originalText = sourceText.getOriginalText();
            node.hash = sourceText.getHash();
            node.isPageTitle = sourceText.getIsPageTitle();

            OriginalText destinationText = createOriginalText(destination, node);

            cloneTargetLanguages(sourceText, destinationText);
        }
    }

    private void cloneTargetLanguages(OriginalText sourceText,
            OriginalText destinationText) {
        for (TargetLanguage sourceLanguage : sourceText.getTargetLanguageArray()) {
            // A minimal request carries only the key and API, which are the two fields
            // createTargetLanguage reads.
            TranslationRequestDto request = new TranslationRequestDto();
            request.targetLangKey = sourceLanguage.getTargetLangKey();
            request.api = sourceLanguage.getApi();

            TargetLanguage destinationLanguage = createTargetLanguage(request, destinationText);

            cloneTranslations(sourceLanguage, destinationLanguage);
        }
    }

    private void cloneTranslations(TargetLanguage sourceLanguage,
            TargetLanguage destinationLanguage) {
        // Copies are numbered by createTranslation from the current count, so the third copy
        // becomes version 3 whatever its source version was. The destination is looked up afresh
        // for each copy, because an entity keeps the translation array it has read once.
        for (Translation sourceTranslation : sourceLanguage.getTranslationArray()) {
            TextNodeDto node = new TextNodeDto();
            // The source row's id goes into the DTO, but createTranslation reads only the date,
            // custom flag, creator and text, so the copy gets its own new id.
            node.translation =
                    new TranslationDto(sourceTranslation.getCustom(), sourceLanguage.getApi(),
                            sourceTranslation.getUserKey(), sourceTranslation.getCreationDate(),
                            sourceTranslation.getID(), sourceTranslation.getText());

            createTranslation(node, ao.find(TargetLanguage.class,
                    Query.select().where(ID_QUERY, destinationLanguage.getID()))[0]);
        }
    }

    /**
     * Several aggregates for one page id are tolerated: a warning is logged and the first one
     * returned is used.
     */
    private TranslationAggregate getAggregateByIdInternal(long pageId) {
        final TranslationAggregate[] aggregates =
                ao.find(TranslationAggregate.class, Query.select().where(PAGE_ID_QUERY, pageId));
        if (aggregates.length < 1) {
            return null;
        }
        if (aggregates.length > 1) {
            log.warn("Found {} translation aggregate entities instead of one", aggregates.length);
        }
        return aggregates[0];
    }

    private TranslationAggregate[] getAggregates(String spaceKey) {
        return ao.find(TranslationAggregate.class, Query.select().where(SPACE_KEY_QUERY, spaceKey));
    }

    /**
     * The version comes from the target-language DAO. The row is always marked custom and stamped
     * with the current time, whereas createTranslation takes these values from the DTO.
     */
    private Translation saveTranslation(TargetLanguage targetLanguage, String translationText,
            String userKey) {
        int newVersion = targetLanguageDao.getVersion(targetLanguage);

        Translation newTranslation = ao.create(Translation.class);
        newTranslation.setCustom(true);
        newTranslation.setCreationDate(new Date());
        newTranslation.setTargetLanguage(targetLanguage);
        newTranslation.setText(translationText);
        newTranslation.setVersion(newVersion);
        newTranslation.setUserKey(userKey);
        newTranslation.save();

        return newTranslation;
    }

    /**
     * Lookup first, so repeated writes for a page share one aggregate instead of creating a new
     * one each time.
     */
    private TranslationAggregate getOrCreate(long pageId, String spaceKey) {
        TranslationAggregate byId = getAggregateByIdInternal(pageId);
        if (byId == null) {
            return createTranslationAggregate(pageId, spaceKey);
        }

        return byId;
    }

    /**
     * Texts, approvals and glossaries that point to the aggregate are removed before the aggregate
     * row, so no child is left referring to a deleted aggregate.
     */
    private void delete(TranslationAggregate aggregate) {
        translationAggregateDao.deleteOriginalTexts(aggregate);
        pageTranslationApprovalDao.deleteApprovals(aggregate.getPageTranslationApprovals());
        glossaryEntityDao.deleteGlossaries(aggregate.getGlossaries());
        ao.delete(aggregate);
    }

    /**
     * Called before write transactions start; it logs the error, then throws
     * IllegalStateException.
     */
    private void assertNotInReadOnlyMode() {
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            log.error("Cannot execute modifying database access in readonly mode.");
            throw new IllegalStateException(
                    "Cannot execute modifying database access in readonly mode.");
        }
    }

    private TranslationAggregate createTranslationAggregate(long pageId, String spaceKey) {
        TranslationAggregate translationAggregate = ao.create(TranslationAggregate.class);
        translationAggregate.setPageId(pageId);
        translationAggregate.setSpaceKey(spaceKey);
        translationAggregate.save();

        return translationAggregate;
    }

    /**
     * The node must carry a non-null translation DTO. The version is one more than the number of
     * rows the target language currently holds; for example, two existing rows give version 3.
     */
    private Translation createTranslation(TextNodeDto node, TargetLanguage targetLanguage) {
        Translation translation = ao.create(Translation.class);
        translation.setCreationDate(node.translation.getDate());
        translation.setCustom(node.translation.isCustom());
        translation.setVersion(targetLanguage.getTranslationArray().length + 1);
        translation.setUserKey(node.translation.getCreator());
        translation.setText(node.translation.getTranslationText());
        translation.setTargetLanguage(targetLanguage);

        translation.save();

        return translation;
    }

    /**
     * Only the key and API are read from the request; the row is saved at once so that
     * translations can refer to it.
     */
    private TargetLanguage createTargetLanguage(TranslationRequestDto request,
            OriginalText originalText) {
        TargetLanguage targetLanguage = ao.create(TargetLanguage.class);
        targetLanguage.setTargetLangKey(request.targetLangKey);
        targetLanguage.setApi(request.api);
        targetLanguage.setOriginalText(originalText);
        targetLanguage.save();

        return targetLanguage;
    }

    private OriginalText createOriginalText(TranslationAggregate translationAggregate,
            TextNodeDto node) {
        OriginalText originalText = ao.create(OriginalText.class);
        originalText.setOriginalText(node.originalText);
        originalText.setHash(node.hash);
        originalText.setIsPageTitle(node.isPageTitle);
        originalText.setTranslationAggretate(translationAggregate);
        originalText.save();

        return originalText;
    }

    /**
     * An empty SourceLanguages row is created, saved and linked only when the aggregate has none.
     * The aggregate is saved after linking, and the row is then returned through the getter.
     */
    private SourceLanguages getOrCreateSourceLanguages(TranslationAggregate aggregate) {
        if (aggregate.getSourceLanguages() == null) {
            SourceLanguages sourceLanguages = ao.create(SourceLanguages.class);
            sourceLanguages.save();
            aggregate.setSourceLanguages(sourceLanguages);
            aggregate.save();
        }

        return aggregate.getSourceLanguages();
    }

    /**
     * Translations go before their target language so that none is left referring to a deleted
     * row.
     */
    private void deleteTargetLanguage(TargetLanguage targetLanguage) {
        for (Translation translation : targetLanguage.getTranslationArray()) {
            ao.delete(translation);
        }

        ao.delete(targetLanguage);
    }
}
