/*
 * Sends a script evaluation result back to the native side, tagged with the id of the request that
 * produced it.
 */
package dev.hext.aural;

import android.webkit.ValueCallback;

import java.util.Objects;

public final class EvalCallback implements ValueCallback {
    public final RustWebView view;
    public final int callbackId;

    public EvalCallback(RustWebView rustWebView, int callbackId) {
        this.view = rustWebView;
        this.callbackId = callbackId;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String value = (String) obj;
        RustWebView rustWebView = this.view;
        // The session id is read when the result arrives, not when the callback was created, so it
        // reflects the view's session at that moment.
        String sessionId = rustWebView.sessionId;
        // A null result throws NullPointerException here, before Rust.onEval is called.
        Objects.requireNonNull(value);
        Rust.onEval(sessionId, this.callbackId, value);
    }
}
