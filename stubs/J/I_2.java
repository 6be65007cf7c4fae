/* Stand-in for AndroidX ViewCompat.setOnApplyWindowInsetsListener (the real one needs androidx.core's
 * generated R): u installs the listener. */
package J;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class I_2 {
    private I_2() {
    }

    public static void u(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets)).toWindowInsets());
    }
}
