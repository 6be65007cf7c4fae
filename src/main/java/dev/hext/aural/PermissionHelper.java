/*
 * Reports whether every listed permission passes ContextCompat.checkSelfPermission. It stops at the first nonzero result, and
 * an empty array yields true.
 */
package dev.hext.aural;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

import android.content.Context;

public final class PermissionHelper {
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String str : permissions) {
            Intrinsics.checkNotNull(context);
            if (ContextCompat.checkSelfPermission(context, str) != 0) {
                return false;
            }
        }
        return true;
    }
}
