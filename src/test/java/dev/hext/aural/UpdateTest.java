/*
 * Checks the outcomes of UpdateInstaller.install, which returns a status string and may start an
 * activity. With install permission and a file under filesDir/updates, it starts an ACTION_VIEW
 * intent for the APK type whose data is a content URI of the dev.hext.aural.updates provider.
 * Without the permission it returns "needs_permission" and opens the unknown-sources settings for
 * this package. A missing file, or one outside that folder, gives an "error: " string.
 */
package dev.hext.aural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDownloadedApkGoesToTheInstallerThroughTheUpdatesProvider() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(app.getFilesDir(), "updates/aural-2.apk");
        apk.getParentFile().mkdirs();
        // Two bytes are enough: the test shows the intent is started without a valid package
        // inside.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});

        assertEquals("started", UpdateInstaller.install(app, apk.getPath()));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After the authority comes "updates", then the file's path relative to filesDir, so the
        // folder name appears twice.
        assertEquals(Uri.parse("content://dev.hext.aural.updates/updates/updates/aural-2.apk"), install.getData());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking keeps only these two bits, so any other flags install sets do not fail the test.
        assertEquals(flags, install.getFlags() & flags);
    }

    @Test
    public void otherOutcomes() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The path does not exist, so the permission check comes before any look at the file.
        assertEquals("needs_permission", UpdateInstaller.install(app, "/nowhere.apk"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:dev.hext.aural"), settings.getData());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("error: update file missing", UpdateInstaller.install(app, new File(app.getCacheDir(), "gone.apk").getPath()));
        File outside = new File(app.getDataDir(), "elsewhere.apk");
        Files.write(outside.toPath(), new byte[]{'P', 'K'});
        // The file exists but sits outside filesDir/updates, and the status then holds the
        // exception's class name after "error: ".
        assertTrue(UpdateInstaller.install(app, outside.getPath()).startsWith("error: IllegalArgumentException: "));
    }
}
