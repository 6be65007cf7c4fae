/*
 * Builds log tags under a fixed "Tauri" root by joining any given parts with slashes.
 */
package dev.hext.aural;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static String buildTag(String... tags) {
            String tag;
            // With no parts the root stands alone; ("a", "b") gives "Tauri/a/b".
            if (tags.length == 0) {
                tag = "Tauri";
            } else {
                tag = "Tauri/" + TextUtils.join("/", (Object[])tags);
            }

            return tag;
        }
    }
}
