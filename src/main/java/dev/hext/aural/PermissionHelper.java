/*
 * Reports whether every listed permission passes ContextCompat.checkSelfPermission. It stops at
 * the first permission that is not granted, and an empty array yields true.
 */
package dev.hext.aural;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionHelper {
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String str : permissions) {
            Intrinsics.checkNotNull(context);
            if (ContextCompat.checkSelfPermission(context, str) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
