/* Stand-in for AndroidX's insets controller below API 26, through the decor view's system UI
 * flags. */
package J;

import android.view.View;
import android.view.Window;

import androidx.core.view.SoftwareKeyboardControllerCompat;

public class A0_2 extends O1.a_2 {
    public final Window window;
    public final SoftwareKeyboardControllerCompat keyboard;

    public A0_2(Window window, SoftwareKeyboardControllerCompat keyboard) {
        this.window = window;
        this.keyboard = keyboard;
    }

    void setFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    @Override
    public void J() {
        setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
    }

    @Override
    public void s() {
        setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE, false);
        setFlag(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
    }

    @Override
    public void L(int types) {
        if ((types & 1) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, false);
        }
        if ((types & 2) != 0) {
            setFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, false);
        }
    }

    @Override
    public void F(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void E(boolean light) {
        // No light navigation bar before API 26.
    }
}
