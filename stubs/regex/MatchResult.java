/* Stand-in for Kotlin's regex match (MatcherMatchResult); groupValues caches its
 * groups. */
package regex;

import java.util.regex.Matcher;

public final class MatchResult {
    public final Matcher matcher;
    public final CharSequence input;
    public Object groupValues;

    public MatchResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
