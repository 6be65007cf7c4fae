/* Stand-in for the base of AndroidX WindowInsetsControllerCompat's implementations, which are not
 * public. Type masks are WindowInsetsCompat.Type bits (1 status bars, 2 navigation bars, 4 caption
 * bar). */
package insets;

public abstract class BarsController {
    /** Hides the system bars. */
    public abstract void hideSystemBars();

    /** Lets a swipe show hidden system bars for a while. */
    public abstract void showBarsBySwipe();

    /** Shows the bars of the given types. */
    public abstract void show(int types);

    /** Light (dark-icon) status bar. */
    public abstract void setLightStatusBars(boolean light);

    /** Light (dark-icon) navigation bar. */
    public abstract void setLightNavigationBars(boolean light);
}
