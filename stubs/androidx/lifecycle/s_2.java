/* Stand-in for the minified AndroidX LifecycleEventObserver: told of every lifecycle event. */
package androidx.lifecycle;

public interface s_2 extends LifecycleEventObserver {
}
