/* Stand-in for AndroidX's insets controller on API 26 to 29, which adds the light navigation bar. */
package J;

import android.view.View;
import android.view.Window;

import androidx.core.view.SoftwareKeyboardControllerCompat;

public final class B0_2 extends A0_2 {
    public B0_2(Window window, SoftwareKeyboardControllerCompat keyboard) {
        super(window, keyboard);
    }

    @Override
    public void E(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
