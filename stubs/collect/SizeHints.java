/* Stand-in for Kotlin's collectionSizeOrDefault(10): the size of a collection, else 10. */
package collect;

import kotlin.collections.CollectionsKt;

public final class SizeHints {
    private SizeHints() {
    }

    public static int sizeOf(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
