/* Stand-in for AndroidX ContextCompat's service start: p starts a foreground service. */
package H;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class d_2 {
    private d_2() {
    }

    public static void p(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
