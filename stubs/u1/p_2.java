/* Stand-in for the minified Kotlin EmptyMap: field i is the empty, read-only map. */
package u1;

import java.util.Collections;
import java.util.Map;

public final class p_2 {
    public static final Map i = Collections.emptyMap();

    private p_2() {
    }
}
