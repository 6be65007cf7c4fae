/*
 * Each of the five overridden callbacks calls static Rust methods: onCreate runs Rust.create
 * before Rust.wryCreate, and onStart, onResume, onPause and onStop map one to one onto start, resume, pause and stop.
 */
package dev.hext.aural;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

// Forwards the activity's lifecycle callbacks to the native side.
public final class WryLifecycleObserver implements DefaultLifecycleObserver {

    /**
     * One shared instance serves every registration, since the observer holds no state.
     */
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override public final void onCreate(LifecycleOwner owner) { Rust.create(); Rust.wryCreate(); }
    @Override public final void onStart(LifecycleOwner owner) { Rust.start(); }
    @Override public final void onResume(LifecycleOwner owner) { Rust.resume(); }
    @Override public final void onPause(LifecycleOwner owner) { Rust.pause(); }
    @Override public final void onStop(LifecycleOwner owner) { Rust.stop(); }
}
