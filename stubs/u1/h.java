/* Stand-in for the minified Kotlin listOf(vararg). Hands on to kotlin-stdlib. */
package u1;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class h {
    private h() {
    }

    public static List F(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
