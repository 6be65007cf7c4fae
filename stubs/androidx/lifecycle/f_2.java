/* Stand-in for the minified AndroidX DefaultLifecycleObserver: b create, e start, a resume,
 * d pause, f stop; each does nothing unless overridden. */
package androidx.lifecycle;

public interface f_2 extends LifecycleObserver {
    default void b(u_2 owner) {
    }

    default void e(u_2 owner) {
    }

    default void a(u_2 owner) {
    }

    default void d(u_2 owner) {
    }

    default void f(u_2 owner) {
    }
}
