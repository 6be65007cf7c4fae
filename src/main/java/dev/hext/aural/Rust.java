/*
 * Entry points of the native library (the app's core and its web runtime), which WryActivity
 * loads. The lifecycle calls come from WryLifecycleObserver, ipc from the page through Ipc, and
 * onEval from EvalCallback with a script's result.
 */
package dev.hext.aural;

public final class Rust {
    private Rust() {
    }

    public static native void create();

    public static native void wryCreate();

    public static native void start();

    public static native void resume();

    public static native void pause();

    public static native void stop();

    public static native void ipc(String webViewId, String url, String message);

    public static native void onEval(String sessionId, int id, String value);
}
