/* Stand-in for the minified Kotlin regex group values: get(n) is group n's text, "" when unset. */
package K1;

import java.util.AbstractList;

import A.j_2;

public final class c_2 extends AbstractList<String> {
    public final j_2 match;

    public c_2(j_2 match) {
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
