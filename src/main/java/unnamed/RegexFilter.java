/*
 * Checks strings against a settable regular expression and for disallowed characters.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFilter {
    private String pattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean findMatch(String text) {
        // The pattern is recompiled on every call; setPattern must come first, since a null
        // pattern makes compile throw.
        Pattern p = Pattern.compile(getPattern());
        Matcher m = p.matcher(text);
        // find succeeds on a match anywhere in the text, not only on the whole string.
        return m.find();
    }

    public boolean containsUnsafeChar(String text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // Characters above 0xFF count only when AppState.lastMessage contains "VMG"; the other
            // two codes always count.
            if (c == 0x13 || c == 0x1c || (AppState.lastMessage.contains("VMG") && c > 0xFF)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsControlOrWideChar(String text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == 0x13 || c == 0x1c || c > 0xFF) {
                return true;
            }
        }
        return false;
    }
}
