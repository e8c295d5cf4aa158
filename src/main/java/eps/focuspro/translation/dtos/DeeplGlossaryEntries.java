package eps.focuspro.translation.dtos;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeeplGlossaryEntries {
    @JsonProperty
    public List<DeeplGlossaryEntry> entries;

    public DeeplGlossaryEntries(String value) {
        this.entries = convertToEntries(value);
    }

    /**
     * Converts tab-separated text into a list of entries
     * @param value One entry per line, source and translation separated by a tab
     * @return Converted list of entries
     */
    private List<DeeplGlossaryEntry> convertToEntries(String value) {
        // String.split drops trailing empty strings, so the final newline adds no extra line.
        // Empty input still yields one empty line, which throws.
        return Arrays.stream(value.split("\n"))
                .map(line -> {
                    String[] split = line.split("\t");
                    // "a\t" splits into one part because the trailing empty string is dropped, so
                    // a missing translation also throws.
                    if (split.length != 2) {
                        throw new IllegalArgumentException("Value must be separated by exactly one tab");
                    }
                    return new DeeplGlossaryEntry(split[0], split[1]);
                })
                .collect(Collectors.toList());
    }
}
