/* Stand-in for AndroidX's insets controller below API 26, through the decor view's system UI
 * flags. */
package insets;

import android.view.View;
import android.view.Window;

import androidx.core.view.SoftwareKeyboardControllerCompat;

public class BarsController20 extends BarsController {
    public final Window window;
    public final SoftwareKeyboardControllerCompat keyboard;

    public BarsController20(Window window, SoftwareKeyboardControllerCompat keyboard) {
        this.window = window;
        this.keyboard = keyboard;
    }

    void setFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    @Override
    public void hideSystemBars() {
        setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
    }

    @Override
    public void showBarsBySwipe() {
        setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE, false);
        setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
    }

    /**
     * Reads only the status and navigation bits; AndroidX also shows the keyboard for the IME
     * type.
     */
    @Override
    public void show(int types) {
        if ((types & 1) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, false);
        }
        if ((types & 2) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, false);
        }
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        // No light navigation bar before API 26.
    }
}
