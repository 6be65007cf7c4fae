/*
 * Resolves a page's JavaScript dialog when it is cancelled instead of clicked. Every kind
 * dismisses the dialog and cancels the JsResult, so a dialog closed without choosing a button
 * always counts as a cancel.
 */
package dev.hext.aural;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        int kind = this.kind;
        JsResult jsResult = this.result;
        switch (kind) {
            case 0:
                dialogInterface.dismiss();
                jsResult.cancel();
                break;
            case 1:
                dialogInterface.dismiss();
                jsResult.cancel();
                break;
            default:
                dialogInterface.dismiss();
                jsResult.cancel();
                break;
        }
    }
}
