/* Stand-in for the base of AndroidX WindowInsetsControllerCompat's implementations, which are not
 * public. Type masks are WindowInsetsCompat.Type bits (1 status bars, 2 navigation bars, 4 caption
 * bar). */
package O1;

public abstract class a_2 {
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
