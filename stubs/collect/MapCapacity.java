/* Stand-in for Kotlin's mapCapacity: the hash map capacity that holds a number of entries without
 * rehashing. Hands on to kotlin-stdlib. */
package collect;

import kotlin.collections.MapsKt;

public final class MapCapacity {
    private MapCapacity() {
    }

    public static int forSize(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
