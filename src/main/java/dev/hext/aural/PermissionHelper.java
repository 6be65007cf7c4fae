/*
 * Reports whether every listed permission passes a_2.g. It stops at the first nonzero result, and
 * an empty array yields true.
 */
package dev.hext.aural;

import kotlin.jvm.internal.Intrinsics;

import O1.a_2;

import android.content.Context;

public final class PermissionHelper {
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String str : permissions) {
            Intrinsics.checkNotNull(context);
            if (a_2.g(context, str) != 0) {
                return false;
            }
        }
        return true;
    }
}
