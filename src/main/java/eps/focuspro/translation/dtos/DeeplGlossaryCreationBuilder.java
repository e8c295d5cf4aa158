/*
 * Collects the name, language pair and entries for a new DeepL glossary and writes them as
 * parameters onto a SAL request. The setters and addEntry return the builder for chaining.
 * configureRequest reads the fields when it is called, so entries added afterwards are not sent.
 */
package eps.focuspro.translation.dtos;

import com.atlassian.sal.api.net.Request;

public class DeeplGlossaryCreationBuilder {
    /**
     * Each field starts as an empty string, so a value that is never set is passed as an empty
     * parameter, not as null.
     */
    private String name = "";
    private String sourceLang = "";
    private String targetLang = "";
    private String entries = "";
    private static final String ENTRIES_FORMAT = "tsv";

    public DeeplGlossaryCreationBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DeeplGlossaryCreationBuilder setSourceLang(String sourceLang) {
        this.sourceLang = sourceLang;
        return this;
    }

    public DeeplGlossaryCreationBuilder setTargetLang(String targetLang) {
        this.targetLang = targetLang;
        return this;
    }

    public DeeplGlossaryCreationBuilder addEntry(String text, String translation) {
        // Each entry becomes one tab-separated line ending in a newline; for example,
        // addEntry("cat", "Katze") appends "cat\tKatze\n".
        this.entries += text + "\t" + translation + "\n";
        return this;
    }

    public Request<?, ?> configureRequest(Request<?, ?> request) {
        return request
                .addRequestParameters("name", name)
                .addRequestParameters("source_lang", sourceLang)
                .addRequestParameters("target_lang", targetLang)
                .addRequestParameters("entries", entries)
                .addRequestParameters("entries_format", ENTRIES_FORMAT);
    }

    public String getName() {
        return name;
    }

    public String getSourceLang() {
        return sourceLang;
    }

    public String getTargetLang() {
        return targetLang;
    }
}
