/*
 * Passes messages from a web page's scripts to the native Rust.ipc handler. Each message is tagged
 * with the view's id and the client's current URL.
 */
package dev.hext.aural;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.JavascriptInterface;

public final class Ipc {
   public final RustWebView webView;
   public final RustWebViewClient webViewClient;

   public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
      Intrinsics.checkNotNullParameter(webView, "webView");
      Intrinsics.checkNotNullParameter(webViewClient, "webViewClient");
      this.webView = webView;
      this.webViewClient = webViewClient;
   }

   @JavascriptInterface
   public final void postMessage(String message) {
      // Null messages are dropped without any call.
      if (message != null) {
         Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, message);
      }

   }
}
