/* Stand-in for the minified Kotlin setOf(vararg). Hands on to kotlin-stdlib. */
package r0;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class V_2 {
    private V_2() {
    }

    public static Set u(Object[] elements) {
        return SetsKt.setOf(elements);
    }
}
