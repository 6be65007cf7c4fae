/* Stand-in for a minified lazy holder; kind 1 holds, in j, the pattern of recording ids: the
 * directory names under recordings/, made of letters, digits, '_' and '-' (so never ".", ".." or
 * a path). */
package E0;

import java.util.regex.Pattern;

public final class g_2 {
    public final Object j;

    public g_2(int kind) {
        if (kind != 1) {
            throw new IllegalArgumentException("unknown holder kind " + kind);
        }
        this.j = Pattern.compile("[A-Za-z0-9_-]+");
    }
}
