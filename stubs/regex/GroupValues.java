/* Stand-in for Kotlin's regex group values: get(n) is group n's text, "" when unset. */
package regex;

import java.util.AbstractList;

public final class GroupValues extends AbstractList<String> {
    public final MatchResult match;

    public GroupValues(MatchResult match) {
        this.match = match;
    }

    @Override
    public String get(int index) {
        String group = match.matcher.group(index);
        return group == null ? "" : group;
    }

    @Override
    public int size() {
        return match.matcher.groupCount() + 1;
    }
}
