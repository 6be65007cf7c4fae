/*
 * The web view that the native side creates and hands to WryActivity.setWebView. The native side
 * calls it from its own thread; each call is posted to the main thread. The page talks back
 * through the "ipc" JavaScript interface.
 */
package dev.hext.aural;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import java.util.Map;

public final class RustWebView extends WebView {
    private final String webViewId;
    /** The native session that script results belong to. */
    public volatile String sessionId;

    @SuppressLint("SetJavaScriptEnabled")
    public RustWebView(WryActivity activity, String webViewId, String sessionId) {
        super(activity);
        this.webViewId = webViewId;
        this.sessionId = sessionId;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        RustWebViewClient client = new RustWebViewClient();
        setWebViewClient(client);
        setWebChromeClient(new RustWebChromeClient(activity));
        addJavascriptInterface(new Ipc(this, client), "ipc");
    }

    public String getWebViewId() {
        return webViewId;
    }

    public void loadUrlMainThread(String url) {
        post(new WebLoadTask(this, url, 0));
    }

    public void loadUrlMainThread(String url, Map headers) {
        post(new DispatchTask(this, url, headers, 3));
    }

    public void loadHTMLMainThread(String html) {
        post(new WebLoadTask(this, html, 1));
    }

    /** Runs a script; its result goes to Rust.onEval under the given id. */
    public void evalScript(int id, String script) {
        post(new PlayerTask(id, 2, this, script));
    }
}
