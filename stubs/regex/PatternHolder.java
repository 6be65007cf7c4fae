/* Stand-in for a lazy holder; kind 1 holds, in value, the pattern of recording ids: the
 * directory names under recordings/, made of letters, digits, '_' and '-' (so never ".", ".." or
 * a path). */
package regex;

import java.util.regex.Pattern;

public final class PatternHolder {
    public final Object value;

    public PatternHolder(int kind) {
        if (kind != 1) {
            throw new IllegalArgumentException("unknown holder kind " + kind);
        }
        this.value = Pattern.compile("[A-Za-z0-9_-]+");
    }
}
