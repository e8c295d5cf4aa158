/*
 * Holds fixed, hand-built tables of the languages offered for two translation services and looks a
 * language code up in them. fromLanguageTag picks a table from the api name and, for DeepL, from
 * whether the source or the target side is wanted, then returns the first entry whose shortcut
 * equals the code. sourceLanguageSupportsDeeplGlossary answers a separate question from its own
 * table of glossary language pairs. All tables are built once during class initialisation and
 * shared through public static fields, and nothing here calls a remote service.
 */
package eps.focuspro.translation;

import eps.focuspro.translation.dtos.DeeplGlossaryLanguagePairs;
import eps.focuspro.translation.dtos.DeeplLanguagePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class LanguageSupport {
    /**
     * DeepL target table of 31 entries, in which English and Portuguese appear only in regional
     * forms.
     */
    public static final List<Language> DEEPL_TARGET_LANGUAGES = deeplTargetLanguages();
    /**
     * DeepL source table of 29 entries, in which English and Portuguese each appear once without a
     * region.
     */
    public static final List<Language> DEEPL_SOURCE_LANGUAGES = deeplSourceLanguages();
    /**
     * Google table of 104 entries, searched for both source and target lookups.
     */
    public static final List<Language> GOOGLE_LANGUAGES = googleLanguages();
    /**
     * Holds 110 pairs over 11 codes and is read only by sourceLanguageSupportsDeeplGlossary.
     */
    public static final DeeplGlossaryLanguagePairs DEEPL_GLOSSARY_LANGUAGE_PAIRS = getDeeplGlossaryLanguagePairs();
    /**
     * This object is not added to any of the lists, so fromLanguageTag, which searches only the
     * lists, can never return it; callers that use it must handle it themselves.
     */
    public static final Language LOCALISED_LANGUAGE = new Language("automatic", "automatic", "auto");

    /**
     * Static fields are initialised in textual order, so these two are assigned only after the
     * four tables above are built. That works because only fromLanguageTag reads them, and only
     * after initialisation ends; a builder method that read DEEPL or GOOGLE would see null.
     */
    private static final String DEEPL = Api.Deepl.getName();
    private static final String GOOGLE = Api.Google.getName();

    /**
     * The api string must equal the DEEPL or GOOGLE name exactly, and a null api throws
     * NullPointerException from api.equals before any lookup. Matching of the tag is exact and
     * case-sensitive, so a code that differs only in case or in a region suffix finds nothing.
     */
    public static Language fromLanguageTag(final String languageTag,
                                          final String api,
                                          final boolean sourceLanguage) {
        // DeepL needs two tables because their codes differ: the source table has plain "en" and
        // "pt", while the target table has only "en-gb", "en-us", "pt-pt" and "pt-br".
        if (api.equals(DEEPL)) {
            // sourceLanguage true selects the 29-entry source table, and false selects the
            // 31-entry target table.
            final List<Language> deeplLanguages = sourceLanguage ? DEEPL_SOURCE_LANGUAGES : DEEPL_TARGET_LANGUAGES;
            // Linear scan in list order; with findFirst, if a code were ever listed twice, the
            // earlier entry would win.
            final Optional<Language> convertedLanguage = deeplLanguages.stream()
                    .filter(language -> language.getShortCut().equals(languageTag))
                    .findFirst();
            // A miss throws IllegalArgumentException with no message, unlike the unknown-api case
            // below, which carries one.
            return convertedLanguage.orElseThrow(IllegalArgumentException::new);
        } else if (api.equals(GOOGLE)) {
            // Google has one table for both directions, so the sourceLanguage flag has no effect
            // on this branch.
            final Optional<Language> convertedLanguage = GOOGLE_LANGUAGES.stream()
                    .filter(language -> language.getShortCut().equals(languageTag))
                    .findFirst();
            return convertedLanguage.orElseThrow(IllegalArgumentException::new);
        }

        // Reached only when api matches neither name; the message quotes the api string that was
        // given.
        throw new IllegalArgumentException("Api " + api + " is unrecognized");
    }

    /**
     * Returns true when any glossary pair has a sourceLanguage equal to the given code; the target
     * side of the pair is not checked. Each of the 11 codes in the table (de, en, es, fr, ja, it,
     * pl, nl, zh, ru, pt) appears 10 times in each argument position. So "de" yields true, while
     * "en-gb", "DE" and "ko" yield false, because the comparison is exact and case-sensitive.
     */
    public static boolean sourceLanguageSupportsDeeplGlossary(final String sourceLanguage) {
        // anyMatch stops at the first matching pair and yields false for an empty array; a null
        // languageList would make Arrays.stream throw NullPointerException.
        return Arrays.stream(DEEPL_GLOSSARY_LANGUAGE_PAIRS.languageList).
                anyMatch(pair -> pair.sourceLanguage.equals(sourceLanguage));
    }

    /**
     * Each entry is built from a display name, the string "deepl" and a code. List order is the
     * order in which fromLanguageTag searches and in which any caller that walks the public list
     * sees the entries.
     */
    private static List<Language> deeplTargetLanguages() {
        final List<Language> supportedLanguages = new ArrayList<>();

        supportedLanguages.add(new Language("Bulgarian", "deepl", "bg"));
        supportedLanguages.add(new Language("Czech", "deepl", "cs"));
        supportedLanguages.add(new Language("Danish", "deepl", "da"));
        supportedLanguages.add(new Language("German", "deepl", "de"));
        supportedLanguages.add(new Language("Greek", "deepl", "el"));
        // English is split by region on the target side; a plain "en" entry exists only in the
        // source table.
        supportedLanguages.add(new Language("English (British)", "deepl", "en-gb"));
        supportedLanguages.add(new Language("English (American)", "deepl", "en-us"));
        supportedLanguages.add(new Language("Spanish", "deepl", "es"));
        supportedLanguages.add(new Language("Estonian", "deepl", "et"));
        supportedLanguages.add(new Language("Finnish", "deepl", "fi"));
        supportedLanguages.add(new Language("French", "deepl", "fr"));
        supportedLanguages.add(new Language("Hungarian", "deepl", "hu"));
        supportedLanguages.add(new Language("Indonesian", "deepl", "id"));
        supportedLanguages.add(new Language("Italian", "deepl", "it"));
        supportedLanguages.add(new Language("Japanese", "deepl", "ja"));
        supportedLanguages.add(new Language("Lithuanian", "deepl", "lt"));
        supportedLanguages.add(new Language("Latvian", "deepl", "lv"));
        supportedLanguages.add(new Language("Dutch", "deepl", "nl"));
        supportedLanguages.add(new Language("Polish", "deepl", "pl"));
        // Portuguese is likewise listed here as "pt-pt" and "pt-br", but as plain "pt" in the
        // source table.
        supportedLanguages.add(new Language("Portuguese (European)", "deepl", "pt-pt"));
        supportedLanguages.add(new Language("Portuguese (Brazilian)", "deepl", "pt-br"));
        supportedLanguages.add(new Language("Romanian", "deepl", "ro"));
        supportedLanguages.add(new Language("Russian", "deepl", "ru"));
        supportedLanguages.add(new Language("Slovak", "deepl", "sk"));
        supportedLanguages.add(new Language("Slovenian", "deepl", "sl"));
        supportedLanguages.add(new Language("Swedish", "deepl", "sv"));
        supportedLanguages.add(new Language("Turkish", "deepl", "tr"));
        supportedLanguages.add(new Language("Ukrainian", "deepl", "uk"));
        // Chinese uses the plain code "zh" in both DeepL tables, while the Google table has the
        // region-suffixed "zh-CN" and "zh-TW".
        supportedLanguages.add(new Language("Chinese (simplified)", "deepl", "zh"));
        // The last two entries break the alphabetical-by-code order of the rest, so a caller that
        // shows this list sorted must sort it itself.
        supportedLanguages.add(new Language("Norwegian", "deepl", "nb"));
        supportedLanguages.add(new Language("Korean", "deepl", "ko"));

        // The returned ArrayList becomes the single shared DEEPL_TARGET_LANGUAGES instance, so any
        // change made through that public field is seen by every later lookup.
        return supportedLanguages;
    }

    /**
     * Holds the same languages as the target table, except that English and Portuguese each
     * collapse to one entry without a region: 31 entries less 4 regional ones plus 2 plain ones
     * gives 29.
     */
    private static List<Language> deeplSourceLanguages() {
        final List<Language> supportedLanguages = new ArrayList<>();

        supportedLanguages.add(new Language("Bulgarian", "deepl", "bg"));
        supportedLanguages.add(new Language("Czech", "deepl", "cs"));
        supportedLanguages.add(new Language("Danish", "deepl", "da"));
        supportedLanguages.add(new Language("German", "deepl", "de"));
        supportedLanguages.add(new Language("Greek", "deepl", "el"));
        supportedLanguages.add(new Language("English", "deepl", "en"));
        supportedLanguages.add(new Language("Spanish", "deepl", "es"));
        supportedLanguages.add(new Language("Estonian", "deepl", "et"));
        supportedLanguages.add(new Language("Finnish", "deepl", "fi"));
        supportedLanguages.add(new Language("French", "deepl", "fr"));
        supportedLanguages.add(new Language("Hungarian", "deepl", "hu"));
        supportedLanguages.add(new Language("Indonesian", "deepl", "id"));
        supportedLanguages.add(new Language("Italian", "deepl", "it"));
        supportedLanguages.add(new Language("Japanese", "deepl", "ja"));
        supportedLanguages.add(new Language("Lithuanian", "deepl", "lt"));
        supportedLanguages.add(new Language("Latvian", "deepl", "lv"));
        supportedLanguages.add(new Language("Dutch", "deepl", "nl"));
        supportedLanguages.add(new Language("Polish", "deepl", "pl"));
        supportedLanguages.add(new Language("Portuguese", "deepl", "pt"));
        supportedLanguages.add(new Language("Romanian", "deepl", "ro"));
        supportedLanguages.add(new Language("Russian", "deepl", "ru"));
        supportedLanguages.add(new Language("Slovak", "deepl", "sk"));
        supportedLanguages.add(new Language("Slovenian", "deepl", "sl"));
        supportedLanguages.add(new Language("Swedish", "deepl", "sv"));
        supportedLanguages.add(new Language("Turkish", "deepl", "tr"));
        supportedLanguages.add(new Language("Ukrainian", "deepl", "uk"));
        // The display name here is "Chinese", while the target table uses "Chinese (simplified)"
        // for the same code "zh", so names are not consistent across the two DeepL tables.
        supportedLanguages.add(new Language("Chinese", "deepl", "zh"));
        supportedLanguages.add(new Language("Norwegian", "deepl", "nb"));
        supportedLanguages.add(new Language("Korean", "deepl", "ko"));

        return supportedLanguages;
    }

    /**
     * Codes here are mostly two letters, but some have three letters, such as "ceb", "haw" and
     * "hmn", and Chinese carries a region suffix. A caller must therefore pass the code exactly as
     * listed, including its case.
     */
    private static List<Language> googleLanguages() {
        final List<Language> supportedLanguages = new ArrayList<>();
        supportedLanguages.add(new Language("Afrikaans", "google", "af"));
        supportedLanguages.add(new Language("Albanian", "google", "sq"));
        supportedLanguages.add(new Language("Amharic", "google", "am"));
        supportedLanguages.add(new Language("Arabic", "google", "ar"));
        supportedLanguages.add(new Language("Armenian", "google", "hy"));
        supportedLanguages.add(new Language("Azerbaijani", "google", "az"));
        supportedLanguages.add(new Language("Basque", "google", "eu"));
        supportedLanguages.add(new Language("Belarusian", "google", "be"));
        supportedLanguages.add(new Language("Bengali", "google", "bn"));
        supportedLanguages.add(new Language("Bosnian", "google", "bs"));
        supportedLanguages.add(new Language("Bulgarian", "google", "bg"));
        supportedLanguages.add(new Language("Catalan", "google", "ca"));
        supportedLanguages.add(new Language("Cebuano", "google", "ceb"));
        // The region suffix here is upper-case, while the DeepL target codes use lower-case
        // suffixes; to String.equals the two spellings are different strings.
        supportedLanguages.add(new Language("Chinese (Simplified)", "google", "zh-CN"));
        supportedLanguages.add(new Language("Chinese (Traditional)", "google", "zh-TW"));
        supportedLanguages.add(new Language("Corsican", "google", "co"));
        supportedLanguages.add(new Language("Croatian", "google", "hr"));
        supportedLanguages.add(new Language("Czech", "google", "cs"));
        supportedLanguages.add(new Language("Danish", "google", "da"));
        supportedLanguages.add(new Language("Dutch", "google", "nl"));
        supportedLanguages.add(new Language("English", "google", "en"));
        supportedLanguages.add(new Language("Esperanto", "google", "eo"));
        supportedLanguages.add(new Language("Estonian", "google", "et"));
        supportedLanguages.add(new Language("Finnish", "google", "fi"));
        supportedLanguages.add(new Language("French", "google", "fr"));
        supportedLanguages.add(new Language("Frisian", "google", "fy"));
        supportedLanguages.add(new Language("Galician", "google", "gl"));
        supportedLanguages.add(new Language("Georgian", "google", "ka"));
        supportedLanguages.add(new Language("German", "google", "de"));
        supportedLanguages.add(new Language("Greek", "google", "el"));
        supportedLanguages.add(new Language("Gujarati", "google", "gu"));
        supportedLanguages.add(new Language("Haitian Creole", "google", "ht"));
        supportedLanguages.add(new Language("Hausa", "google", "ha"));
        supportedLanguages.add(new Language("Hawaiian", "google", "haw"));
        supportedLanguages.add(new Language("Hebrew", "google", "he"));
        supportedLanguages.add(new Language("Hindi", "google", "hi"));
        supportedLanguages.add(new Language("Hmong", "google", "hmn"));
        supportedLanguages.add(new Language("Hungarian", "google", "hu"));
        supportedLanguages.add(new Language("Icelandic", "google", "is"));
        supportedLanguages.add(new Language("Igbo", "google", "ig"));
        supportedLanguages.add(new Language("Indonesian", "google", "id"));
        supportedLanguages.add(new Language("Irish", "google", "ga"));
        supportedLanguages.add(new Language("Italian", "google", "it"));
        supportedLanguages.add(new Language("Japanese", "google", "ja"));
        supportedLanguages.add(new Language("Javanese", "google", "jw"));
        supportedLanguages.add(new Language("Kannada", "google", "kn"));
        supportedLanguages.add(new Language("Kazakh", "google", "kk"));
        supportedLanguages.add(new Language("Khmer", "google", "km"));
        supportedLanguages.add(new Language("Korean", "google", "ko"));
        supportedLanguages.add(new Language("Kurdish", "google", "ku"));
        supportedLanguages.add(new Language("Kyrgyz", "google", "ky"));
        supportedLanguages.add(new Language("Lao", "google", "lo"));
        supportedLanguages.add(new Language("Latin", "google", "la"));
        supportedLanguages.add(new Language("Latvian", "google", "lv"));
        supportedLanguages.add(new Language("Lithuanian", "google", "lt"));
        supportedLanguages.add(new Language("Luxembourgish", "google", "lb"));
        supportedLanguages.add(new Language("Macedonian", "google", "mk"));
        supportedLanguages.add(new Language("Malagasy", "google", "mg"));
        supportedLanguages.add(new Language("Malay", "google", "ms"));
        supportedLanguages.add(new Language("Malayalam", "google", "ml"));
        supportedLanguages.add(new Language("Maltese", "google", "mt"));
        supportedLanguages.add(new Language("Maori", "google", "mi"));
        supportedLanguages.add(new Language("Marathi", "google", "mr"));
        supportedLanguages.add(new Language("Mongolian", "google", "mn"));
        supportedLanguages.add(new Language("Myanmar (Burmese)", "google", "my"));
        supportedLanguages.add(new Language("Nepali", "google", "ne"));
        // Norwegian has the code "no" here but "nb" in both DeepL tables, so the same language
        // needs a different code for each service.
        supportedLanguages.add(new Language("Norwegian", "google", "no"));
        supportedLanguages.add(new Language("Nyanja (Chichewa)", "google", "ny"));
        supportedLanguages.add(new Language("Pashto", "google", "ps"));
        supportedLanguages.add(new Language("Persian", "google", "fa"));
        supportedLanguages.add(new Language("Polish", "google", "pl"));
        supportedLanguages.add(new Language("Portuguese", "google", "pt"));
        supportedLanguages.add(new Language("Punjabi", "google", "pa"));
        supportedLanguages.add(new Language("Romanian", "google", "ro"));
        supportedLanguages.add(new Language("Russian", "google", "ru"));
        supportedLanguages.add(new Language("Samoan", "google", "sm"));
        supportedLanguages.add(new Language("Scots Gaelic", "google", "gd"));
        supportedLanguages.add(new Language("Serbian", "google", "sr"));
        supportedLanguages.add(new Language("Sesotho", "google", "st"));
        supportedLanguages.add(new Language("Shona", "google", "sn"));
        supportedLanguages.add(new Language("Sindhi", "google", "sd"));
        supportedLanguages.add(new Language("Sinhala (Sinhalese)", "google", "si"));
        supportedLanguages.add(new Language("Slovak", "google", "sk"));
        supportedLanguages.add(new Language("Slovenian", "google", "sl"));
        supportedLanguages.add(new Language("Somali", "google", "so"));
        supportedLanguages.add(new Language("Spanish", "google", "es"));
        supportedLanguages.add(new Language("Sundanese", "google", "su"));
        supportedLanguages.add(new Language("Swahili", "google", "sw"));
        supportedLanguages.add(new Language("Swedish", "google", "sv"));
        supportedLanguages.add(new Language("Tagalog (Filipino)", "google", "tl"));
        supportedLanguages.add(new Language("Tajik", "google", "tg"));
        supportedLanguages.add(new Language("Tamil", "google", "ta"));
        supportedLanguages.add(new Language("Telugu", "google", "te"));
        supportedLanguages.add(new Language("Thai", "google", "th"));
        supportedLanguages.add(new Language("Turkish", "google", "tr"));
        supportedLanguages.add(new Language("Ukrainian", "google", "uk"));
        supportedLanguages.add(new Language("Urdu", "google", "ur"));
        supportedLanguages.add(new Language("Uzbek", "google", "uz"));
        supportedLanguages.add(new Language("Vietnamese", "google", "vi"));
        supportedLanguages.add(new Language("Welsh", "google", "cy"));
        supportedLanguages.add(new Language("Xhosa", "google", "xh"));
        supportedLanguages.add(new Language("Yiddish", "google", "yi"));
        supportedLanguages.add(new Language("Yoruba", "google", "yo"));
        supportedLanguages.add(new Language("Zulu", "google", "zu"));

        return supportedLanguages;
    }

    /**
     * Builds 11 blocks of 10 pairs, one block per code, each pairing that code with the other 10
     * in a fixed order, for 110 pairs in all; no code is paired with itself.
     */
    private static DeeplGlossaryLanguagePairs getDeeplGlossaryLanguagePairs() {
        // The DTO is filled by assigning its languageList field after construction rather than
        // through a constructor.
        final DeeplGlossaryLanguagePairs pairs = new DeeplGlossaryLanguagePairs();
        // Glossary support is decided by this array alone; it does not consult the DeepL source or
        // target tables above.
        pairs.languageList = new DeeplLanguagePair[]{
                new DeeplLanguagePair("de", "en"),
                new DeeplLanguagePair("de", "es"),
                new DeeplLanguagePair("de", "fr"),
                new DeeplLanguagePair("de", "ja"),
                new DeeplLanguagePair("de", "it"),
                new DeeplLanguagePair("de", "pl"),
                new DeeplLanguagePair("de", "nl"),
                new DeeplLanguagePair("de", "zh"),
                new DeeplLanguagePair("de", "ru"),
                new DeeplLanguagePair("de", "pt"),
                new DeeplLanguagePair("en", "de"),
                new DeeplLanguagePair("en", "es"),
                new DeeplLanguagePair("en", "fr"),
                new DeeplLanguagePair("en", "ja"),
                new DeeplLanguagePair("en", "it"),
                new DeeplLanguagePair("en", "pl"),
                new DeeplLanguagePair("en", "nl"),
                new DeeplLanguagePair("en", "zh"),
                new DeeplLanguagePair("en", "ru"),
                new DeeplLanguagePair("en", "pt"),
                new DeeplLanguagePair("es", "de"),
                new DeeplLanguagePair("es", "en"),
                new DeeplLanguagePair("es", "fr"),
                new DeeplLanguagePair("es", "ja"),
                new DeeplLanguagePair("es", "it"),
                new DeeplLanguagePair("es", "pl"),
                new DeeplLanguagePair("es", "nl"),
                new DeeplLanguagePair("es", "zh"),
                new DeeplLanguagePair("es", "ru"),
                new DeeplLanguagePair("es", "pt"),
                new DeeplLanguagePair("fr", "de"),
                new DeeplLanguagePair("fr", "en"),
                new DeeplLanguagePair("fr", "es"),
                new DeeplLanguagePair("fr", "ja"),
                new DeeplLanguagePair("fr", "it"),
                new DeeplLanguagePair("fr", "pl"),
                new DeeplLanguagePair("fr", "nl"),
                new DeeplLanguagePair("fr", "zh"),
                new DeeplLanguagePair("fr", "ru"),
                new DeeplLanguagePair("fr", "pt"),
                new DeeplLanguagePair("ja", "de"),
                new DeeplLanguagePair("ja", "en"),
                new DeeplLanguagePair("ja", "es"),
                new DeeplLanguagePair("ja", "fr"),
                new DeeplLanguagePair("ja", "it"),
                new DeeplLanguagePair("ja", "pl"),
                new DeeplLanguagePair("ja", "nl"),
                new DeeplLanguagePair("ja", "zh"),
                new DeeplLanguagePair("ja", "ru"),
                new DeeplLanguagePair("ja", "pt"),
                new DeeplLanguagePair("it", "de"),
                new DeeplLanguagePair("it", "en"),
                new DeeplLanguagePair("it", "es"),
                new DeeplLanguagePair("it", "fr"),
                new DeeplLanguagePair("it", "ja"),
                new DeeplLanguagePair("it", "pl"),
                new DeeplLanguagePair("it", "nl"),
                new DeeplLanguagePair("it", "zh"),
                new DeeplLanguagePair("it", "ru"),
                new DeeplLanguagePair("it", "pt"),
                new DeeplLanguagePair("pl", "de"),
                new DeeplLanguagePair("pl", "en"),
                new DeeplLanguagePair("pl", "es"),
                new DeeplLanguagePair("pl", "fr"),
                new DeeplLanguagePair("pl", "ja"),
                new DeeplLanguagePair("pl", "it"),
                new DeeplLanguagePair("pl", "nl"),
                new DeeplLanguagePair("pl", "zh"),
                new DeeplLanguagePair("pl", "ru"),
                new DeeplLanguagePair("pl", "pt"),
                new DeeplLanguagePair("nl", "de"),
                new DeeplLanguagePair("nl", "en"),
                new DeeplLanguagePair("nl", "es"),
                new DeeplLanguagePair("nl", "fr"),
                new DeeplLanguagePair("nl", "ja"),
                new DeeplLanguagePair("nl", "it"),
                new DeeplLanguagePair("nl", "pl"),
                new DeeplLanguagePair("nl", "zh"),
                new DeeplLanguagePair("nl", "ru"),
                new DeeplLanguagePair("nl", "pt"),
                new DeeplLanguagePair("zh", "de"),
                new DeeplLanguagePair("zh", "en"),
                new DeeplLanguagePair("zh", "es"),
                new DeeplLanguagePair("zh", "fr"),
                new DeeplLanguagePair("zh", "ja"),
                new DeeplLanguagePair("zh", "it"),
                new DeeplLanguagePair("zh", "pl"),
                new DeeplLanguagePair("zh", "nl"),
                new DeeplLanguagePair("zh", "ru"),
                new DeeplLanguagePair("zh", "pt"),
                new DeeplLanguagePair("ru", "de"),
                new DeeplLanguagePair("ru", "en"),
                new DeeplLanguagePair("ru", "es"),
                new DeeplLanguagePair("ru", "fr"),
                new DeeplLanguagePair("ru", "ja"),
                new DeeplLanguagePair("ru", "it"),
                new DeeplLanguagePair("ru", "pl"),
                new DeeplLanguagePair("ru", "nl"),
                new DeeplLanguagePair("ru", "zh"),
                new DeeplLanguagePair("ru", "pt"),
                new DeeplLanguagePair("pt", "de"),
                new DeeplLanguagePair("pt", "en"),
                new DeeplLanguagePair("pt", "es"),
                new DeeplLanguagePair("pt", "fr"),
                new DeeplLanguagePair("pt", "ja"),
                new DeeplLanguagePair("pt", "it"),
                new DeeplLanguagePair("pt", "pl"),
                new DeeplLanguagePair("pt", "nl"),
                new DeeplLanguagePair("pt", "zh"),
                new DeeplLanguagePair("pt", "ru"),
        };

        // Built once and stored in DEEPL_GLOSSARY_LANGUAGE_PAIRS, so every call to
        // sourceLanguageSupportsDeeplGlossary reads this same array.
        return pairs;
    }
}
