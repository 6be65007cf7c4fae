/* Stand-in for two minified AndroidX pieces that share this name: ContextCompat's permission
 * check (static g) and the base of WindowInsetsControllerCompat's implementations. Type masks
 * are WindowInsetsCompat.Type bits (1 status bars, 2 navigation bars, 4 caption bar). */
package O1;

import android.content.Context;
import android.os.Process;

public abstract class a_2 {
    public static int g(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Hides the system bars. */
    public abstract void J();

    /** Lets a swipe show hidden system bars for a while. */
    public abstract void s();

    /** Shows the bars of the given types. */
    public abstract void L(int types);

    /** Light (dark-icon) status bar. */
    public abstract void F(boolean light);

    /** Light (dark-icon) navigation bar. */
    public abstract void E(boolean light);
}
