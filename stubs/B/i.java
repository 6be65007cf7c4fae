/* Stand-in for AndroidX SoftwareKeyboardControllerCompat: the view whose window owns the
 * keyboard. The bar controllers take it; none of their callers use the keyboard. */
package B;

import android.view.View;

public final class i {
    public final View view;

    public i(View view) {
        this.view = view;
    }
}
