/*
 * A Runnable that makes one deferred call, chosen by kind, from three untyped fields that run
 * casts back. Kind 0 starts a stream recognizer, kind 1 fetches through MicBridge using a
 * reference and a latch, kind 2 starts a recognizer on a handler, and any other kind loads a URL
 * with headers into a RustWebView. A kind paired with fields of the wrong types fails with
 * ClassCastException.
 */
package dev.hext.aural;

import android.content.Context;
import android.os.Handler;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class DispatchTask implements Runnable {
    public final int kind;

    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchTask(Context context, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = context;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object second = this.second;
        Object third = this.third;
        Object first = this.first;
        switch (kind) {
            case 0:
                // Here the third field holds a String and the second a PlatformStt.Stream, both
                // filled by either constructor.
                PlatformStt.startStreamRecognizer((Context) first, (PlatformStt.Stream) second, (String) third);
                break;
            case 1:
                MicBridge.runMicPermissionPrompt((MainActivity) first, (AtomicReference) second, (CountDownLatch) third);
                break;
            case 2:
                // The text argument comes from the third field and the handler from the second,
                // the reverse of their order in the call.
                PlatformStt.startDownloadRecognizer((Context) first, (String) third, (Handler) second);
                break;
            default: {
                RustWebView view = (RustWebView) first;
                String url = (String) third;
                Map headers = (Map) second;
                view.loadUrl(url, headers);
                break;
            }
        }
    }

    /**
     * The String parameter lands in third, not second, matching what run expects for kinds 0, 2
     * and 3.
     */
    public DispatchTask(Object first, String text, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.third = text;
        this.second = second;
    }
}
