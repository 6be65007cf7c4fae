/* Stand-in for the minified AndroidX LifecycleOwner. */
package androidx.lifecycle;

public interface u_2 extends LifecycleOwner {
}
