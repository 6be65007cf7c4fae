/* Stand-in for AndroidX ViewCompat's per-view tag map. */
package J;

import java.util.WeakHashMap;

public final class U_2 {
    public static final WeakHashMap a = new WeakHashMap();

    private U_2() {
    }
}
