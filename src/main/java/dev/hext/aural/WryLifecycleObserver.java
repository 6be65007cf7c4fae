/*
 * Each of the five overridden callbacks calls static Rust methods: b runs Rust.create before
 * Rust.wryCreate, and e, a, d and f map one to one onto start, resume, pause and stop.
 */
package dev.hext.aural;

import androidx.lifecycle.f_2;
import androidx.lifecycle.u_2;

// Forwards the activity's lifecycle callbacks to the native side.
public final class WryLifecycleObserver implements f_2 {

    /**
     * One shared instance serves every registration, since the observer holds no state.
     */
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override public final void b(u_2 owner) { Rust.create(); Rust.wryCreate(); }
    @Override public final void e(u_2 owner) { Rust.start(); }
    @Override public final void a(u_2 owner) { Rust.resume(); }
    @Override public final void d(u_2 owner) { Rust.pause(); }
    @Override public final void f(u_2 owner) { Rust.stop(); }
}
