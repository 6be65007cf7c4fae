/*
 * Checks how the window follows calls from the native side. MicBridge statics switch immersive
 * mode and light system bars on the running MainActivity's WindowInsetsController. Insets applied
 * to the content view become safe-area values in dp. MicBridge.safeAreaInsets returns those
 * values, and they are pushed into the page as CSS custom properties.
 */
package dev.hext.aural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    private static final int LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

    @Test
    public void immersiveModeAndLightBarsFollowTheirFlags() {
        MainActivity activity = LaunchTest.launch().get();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

        MicBridge.setImmersive(true);
        // Immersive mode hides both bars and lets a swipe show them for a while; turning it off
        // makes both visible again.
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        MicBridge.setImmersive(false);
        assertEquals(systemBars, bars.getRequestedVisibleTypes() & systemBars);

        MicBridge.setLightBars(true);
        assertEquals(LIGHT_BARS, bars.getSystemBarsAppearance() & LIGHT_BARS);
        MicBridge.setLightBars(false);
        assertEquals(0, bars.getSystemBarsAppearance() & LIGHT_BARS);
    }

    @Test
    public void safeAreaInsetsAreStoredInDpAndPushedToThePage() {
        // xhdpi is density 2, so 48 px becomes 24 dp and 96 px becomes 48 dp.
        RuntimeEnvironment.setQualifiers("xhdpi");
        MainActivity activity = LaunchTest.launch().get();
        RustWebView webView = new RustWebView(activity, "main", "s1");
        activity.setWebView(webView);
        View content = activity.findViewById(android.R.id.content);

        // The 600 px keyboard inset does not reach the safe area: the bottom stays 48 from the
        // navigation bar.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 48, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 96))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600))
                .build());

        // The order is top, right, bottom, left.
        assertEquals("24.0,0.0,48.0,0.0", MicBridge.safeAreaInsets());
        assertEquals("var s=document.documentElement.style;s.setProperty('--safe-top','24.0px');"
                        + "s.setProperty('--safe-right','0.0px');s.setProperty('--safe-bottom','48.0px');"
                        + "s.setProperty('--safe-left','0.0px');",
                shadowOf(webView).getLastEvaluatedJavascript());

        // With no activity the method gives integer zeros, while the activity's own viewportBounds
        // keeps its last value.
        MainActivity.activityRef = null;
        assertEquals("0,0,0,0", MicBridge.safeAreaInsets());
        assertNotEquals("0,0,0,0", activity.viewportBounds);
    }
}
