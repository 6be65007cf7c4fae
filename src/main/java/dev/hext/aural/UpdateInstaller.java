package dev.hext.aural;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands a downloaded app-update APK to the system package installer and
 * reports the outcome as a plain string.
 */
public final class UpdateInstaller {
    private static final String TAG = "UpdateInstaller";

    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Authority under which the downloaded APK is shared.
     */
    private String authority(Context context) {
        // For package com.example.app this gives "com.example.app.updates". getUriForFile fails
        // for an authority with no matching provider, and install reports that failure as "error:
        // ...".
        return context.getPackageName() + ".updates";
    }

    /**
     * Starts the system package installer for the APK at `path`.
     * Returns `"started"` if the installer was launched, `"needs_permission"` if
     * the user has not granted this app the "install unknown apps" special access
     * (on Android 8+), or `"error: ..."` on any other failure.
     */
    public static String install(Context context, String path) {
        try {
            // Android 8+ also needs the per-app "install unknown apps" access,
            // which is granted on a settings screen.
            if (Build.VERSION.SDK_INT >= 26
                    && !context.getPackageManager().canRequestPackageInstalls()) {
                // Returns before the file is checked, so a missing file is only reported once
                // access has been granted.
                INSTANCE.openInstallSetting(context);

                return "needs_permission";
            }

            File file = new File(path);

            // A missing path or a directory gets this fixed message instead of a FileProvider
            // exception.
            if (!file.isFile()) {
                return "error: update file missing";
            }

            Uri uri = FileProvider.getUriForFile(context, INSTANCE.authority(context), file);
            // NEW_TASK is needed when context is not an activity. The read grant lets the
            // installer open the content URI.
            Intent intent = new Intent("android.intent.action.VIEW")
                .setDataAndType(uri, UpdateInstaller.APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);

            return "started";
        } catch (Exception e) {
            // Exceptions never leave install. Each one becomes an "error: ..." result.
            Log.w(TAG, "update install failed", e);

            // For example "error: IllegalArgumentException: <message>". A null message appears as
            // "null".
            return "error: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /**
     * Opens the system "Install unknown apps" screen pre-targeted at this
     * package. Best-effort: if it can't be opened, the failure is only logged.
     */
    private void openInstallSetting(Context context) {
        // The settings action exists only from API 26. Below that, nothing is opened.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        Intent intent = new Intent(
            "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
            Uri.parse("package:" + context.getPackageName())
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no unknown-sources settings screen", e);
        }
    }

    private UpdateInstaller() {
    }

    public static final UpdateInstaller INSTANCE = new UpdateInstaller();
}
