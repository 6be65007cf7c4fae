/*
 * Drives one Robolectric test through the real activity start, then does by hand the web view
 * creation that the native side performs. It idles the main looper so the posted page load runs,
 * and reports what happened. The report walks the decor view tree recursively and draws it into a
 * PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package dev.hext.aural;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README): MainActivity from its launcher intent, with the native stand-in
 * loaded; then does what the native side does at start, creating the web view and handing it to
 * the activity. Prints what the stand-in received and what the screen holds, and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared before the activity is built, so the printed calls are only those made during
        // this start.
        NativeLog.clear();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so WryActivity sends ON_CREATE, ON_START and
        // ON_RESUME before any web view exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        RustWebView webView = new RustWebView(activity, "main", "session-1");
        activity.setWebView(webView);
        // Only posts the load; idling the main looper for 100 ms runs it, and only after that is
        // the last load data set.
        webView.loadHTMLMainThread("<h1>Aural</h1>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("== The native stand-in received: " + NativeLog.calls());
        System.out.println("== The screen holds:");
        View decor = activity.getWindow().getDecorView();
        print(decor, "  ");
        System.out.println("  web view page: " + shadowOf(webView).getLastLoadData().data);
        // Reads the permissions of the most recent request that Robolectric recorded for the
        // activity during startup.
        System.out.println("  permissions asked: "
                + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Sized to the decor view, which setup() has already measured and laid out.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The relative path resolves against the working directory; FileOutputStream does not
        // create a missing target directory.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view with no id prints no id; otherwise the id's resource entry name is printed.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getBackground() instanceof ColorDrawable
                ? String.format(" background #%08X", ((ColorDrawable) view.getBackground()).getColor()) : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children print depth-first, with two more spaces of indent per level.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
