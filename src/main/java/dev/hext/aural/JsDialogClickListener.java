/*
 * Resolves a page's JavaScript dialog when a button is clicked. Kinds 0 and 2 confirm the result,
 * while kind 1 and any other kind cancel it. Every branch dismisses the dialog first, then
 * resolves the JsResult, which the WebView waits on before the page's dialog call returns.
 */
package dev.hext.aural;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        JsResult jsResult = this.result;
        switch (kind) {
            case 0:
                dialogInterface.dismiss();
                jsResult.confirm();
                break;
            case 1:
                dialogInterface.dismiss();
                jsResult.cancel();
                break;
            case 2:
                dialogInterface.dismiss();
                jsResult.confirm();
                break;
            default:
                dialogInterface.dismiss();
                jsResult.cancel();
                break;
        }
    }
}
