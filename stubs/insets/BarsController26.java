/* Stand-in for AndroidX's insets controller on API 26 to 29, which adds the light navigation bar. */
package insets;

import android.view.View;
import android.view.Window;

import androidx.core.view.SoftwareKeyboardControllerCompat;

public final class BarsController26 extends BarsController20 {
    public BarsController26(Window window, SoftwareKeyboardControllerCompat keyboard) {
        super(window, keyboard);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
