/* Stand-in for the minified Kotlin collection helpers: K is toList. Hands on to kotlin-stdlib. */
package u1;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class g_2 {
    private g_2() {
    }

    public static List K(Iterable iterable) {
        return CollectionsKt.toList(iterable);
    }
}
