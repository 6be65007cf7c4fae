/*
 * A Runnable that loads content into a RustWebView. Kind 0 treats the string as a URL. Any other
 * kind loads it as an inline HTML document, with the encoding argument left null.
 */
package dev.hext.aural;

public final class WebLoadTask implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String content;

    public WebLoadTask(RustWebView rustWebView, String content, int kind) {
        this.kind = kind;
        this.view = rustWebView;
        this.content = content;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        String content = this.content;
        RustWebView rustWebView = this.view;
        switch (kind) {
            case 0:
                rustWebView.loadUrl(content);
                break;
            default:
                rustWebView.loadData(content, "text/html", null);
                break;
        }
    }
}
