/* Stand-in for the minified Kotlin runtime's object holder (Ref.ObjectRef): one mutable value
 * shared between a lambda and its caller. */
package D1;

public final class j_2 {
    public Object i;
}
