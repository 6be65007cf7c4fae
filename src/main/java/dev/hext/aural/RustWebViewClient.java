package dev.hext.aural;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the URL of the page being shown, which Ipc sends with each message.
 */
public final class RustWebViewClient extends WebViewClient {
    public volatile String currentUrl = "about:blank";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        currentUrl = url;
    }
}
