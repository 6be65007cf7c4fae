/* Stand-in for AndroidX ViewCompat.setOnApplyWindowInsetsListener: u installs the listener. */
package J;

import android.view.View;

public final class I_2 {
    private I_2() {
    }

    public static void u(View view, r_2 listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.c(v, new z0_2(insets)).a.insets);
    }
}
