/* Stand-in for AndroidX WindowInsetsCompat: a is its implementation, whose f(typeMask) gives the
 * insets of those types. */
package J;

import android.os.Build;
import android.view.WindowInsets;

import B.d_2;

public final class z0_2 {
    public final Impl a;

    public z0_2(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public d_2 f(int typeMask) {
            if (Build.VERSION.SDK_INT >= 30) {
                // The compat type bits are the platform's on API 30 and later.
                android.graphics.Insets value = insets.getInsets(typeMask);
                return new d_2(value.left, value.top, value.right, value.bottom);
            }
            return new d_2(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }
}
