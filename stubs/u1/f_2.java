/* Stand-in for the minified Kotlin array helpers: a0 is Array.contains. Hands on to kotlin-stdlib. */
package u1;

import kotlin.collections.ArraysKt;

public final class f_2 {
    private f_2() {
    }

    public static boolean a0(Object[] array, Object element) {
        return ArraysKt.contains(array, element);
    }
}
