/* Stand-in for AndroidX OnApplyWindowInsetsListener. */
package J;

import android.view.View;

public interface r_2 {
    z0_2 c(View view, z0_2 insets);
}
