/* Stand-in for AndroidX's insets controller on API 30 and later; window is the window, when known. */
package insets;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.view.SoftwareKeyboardControllerCompat;

public final class BarsController30 extends BarsController {
    public final WindowInsetsController controller;
    public final SoftwareKeyboardControllerCompat keyboard;
    public Window window;

    public BarsController30(WindowInsetsController controller, SoftwareKeyboardControllerCompat keyboard) {
        this.controller = controller;
        this.keyboard = keyboard;
    }

    @Override
    public void hideSystemBars() {
        // The compat system bars: status, navigation and caption bars.
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()
                | WindowInsets.Type.captionBar());
    }

    @Override
    public void showBarsBySwipe() {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * AndroidX strips the IME bit and shows the keyboard through its keyboard controller; this
     * stub hands every bit to the platform controller.
     */
    @Override
    public void show(int types) {
        // The compat type bits are the platform's on API 30 and later.
        controller.show(types);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setLegacyFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        appearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setLegacyFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        appearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    private void appearance(int mask, boolean on) {
        controller.setSystemBarsAppearance(on ? mask : 0, mask);
    }

    private void setLegacyFlag(int flag, boolean on) {
        if (window != null) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
        }
    }
}
