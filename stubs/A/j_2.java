/* Stand-in for the minified Kotlin regex match (MatcherMatchResult); k caches its groups. */
package A;

import java.util.regex.Matcher;

public final class j_2 {
    public final Matcher matcher;
    public final CharSequence input;
    public Object k;

    public j_2(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
