/*
 * Splits text into leading whitespace, content and trailing whitespace, so the content can be
 * replaced while toString puts the original surrounding whitespace back.
 */
package eps.focuspro.page;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhitespaceSurroundedString {
    private final String beginningWhitespace;
    private String content;
    private final String endingWhitespace;

    private static final String WHITESPACE = "[\\s\\p{javaSpaceChar}]";
    /**
     * The lazy middle group leaves all trailing whitespace to the last group; DOTALL lets content
     * span line breaks.
     */
    private static final String REGEX = "(^" + WHITESPACE + "*)(.*?)(" + WHITESPACE + "*$)";


    public WhitespaceSurroundedString(String text) {
        Pattern pattern = Pattern.compile(REGEX, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) throw new IllegalStateException("Could not match text with regex '" + text + "'");
        // Example: "  hi there\n" gives "  ", "hi there" and "\n".
        this.beginningWhitespace = matcher.group(1);
        this.content = matcher.group(2);
        this.endingWhitespace = matcher.group(3);
    }

    public String getContent() {
        return content;
    }

    public WhitespaceSurroundedString replaceContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public String toString() {
        return beginningWhitespace + content + endingWhitespace;
    }
}
