/*
 * Adapts two callback interfaces for the app's web UI. Method onActivityResult handles results
 * for a RustWebChromeClient: kind 0 turns a map of permission results into one granted flag, and any
 * other kind forwards an activity result to the client's listener. Method onApplyWindowInsets,
 * used with a MainActivity target, stores the window insets in density-independent units on the
 * activity and pushes them into the page as CSS variables. The target's type must match the method
 * that is used.
 */
package dev.hext.aural;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.text.StringsKt;

import android.view.View;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MainCallback implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final int kind;

    public final Object target;

    public MainCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        int kind = this.kind;
        RustWebChromeClient owner = (RustWebChromeClient) this.target;
        switch (kind) {
            case 0: {
                Map map = (Map) obj;
                if (owner.permissionListener != null) {
                    // This starts true, so an empty result map counts as granted. Any single false
                    // value makes it false.
                    boolean allGranted = true;
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            allGranted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = owner.permissionListener;
                    Objects.requireNonNull(permissionListener);
                    permissionListener.onResult(allGranted);
                }
                break;
            }
            default: {
                ActivityResult activityResult = (ActivityResult) obj;
                RustWebChromeClient.ActivityResultListener activityResultListener = owner.activityResultListener;
                // With no listener set, the activity result is dropped.
                if (activityResultListener != null) {
                    activityResultListener.onResult(activityResult);
                }
                break;
            }
        }
    }

    // Exposes the system bar and display cutout insets to the page as CSS variables.
    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        MainActivity mainActivity = (MainActivity) this.target;
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        float density = mainActivity.getResources().getDisplayMetrics().density;
        // Pixel insets are divided by density and stored in top, right, bottom, left order. For
        // example, 48 pixels at density 2.0 becomes "24.0".
        mainActivity.viewportBounds = String.valueOf(insets.top / density) + "," + (insets.right / density) + "," + (insets.bottom / density) + "," + (insets.left / density);
        List parts = StringsKt.split(mainActivity.viewportBounds, new char[]{','}, false, 0);
        // The script is built only when there are exactly four parts. The stored string is updated
        // even when no script runs.
        if (parts.size() == 4) {
            StringBuilder sb = new StringBuilder("var s=document.documentElement.style;s.setProperty('--safe-top','");
            sb.append((String) parts.get(0));
            sb.append("px');s.setProperty('--safe-right','");
            sb.append((String) parts.get(1));
            sb.append("px');s.setProperty('--safe-bottom','");
            sb.append((String) parts.get(2));
            sb.append("px');s.setProperty('--safe-left','");
            String script = text.Templates.appendAndBuild(sb, (String) parts.get(3), "px');");
            View content = mainActivity.findViewById(android.R.id.content);
            WebView webView = MainActivity.findWebView(content);
            // With no WebView under the content view, the script is skipped, but the insets are
            // still returned.
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        }
        // The insets object passed in is returned unchanged.
        return windowInsets;
    }
}
