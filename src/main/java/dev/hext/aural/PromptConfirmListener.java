/*
 * Confirms a JavaScript prompt with the text typed into the input field, after trimming characters
 * whose code is at or below the space from both ends.
 */
package dev.hext.aural;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;

    public PromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.result = jsPromptResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        String string = this.input.getText().toString();
        int start = 0;
        int length = string.length() - 1;
        // The loop first advances start past leading whitespace, then moves length back over
        // trailing whitespace, and it stops at the first non-whitespace character from the end.
        boolean trimmingEnd = false;
        // Strips characters up to and including the space from both ends.
        while (start <= length) {
            char ch = string.charAt(!trimmingEnd ? start : length);
            boolean isWhitespace = ch <= ' ';
            if (!trimmingEnd) {
                if (isWhitespace) {
                    start++;
                } else {
                    trimmingEnd = true;
                }
            } else if (isWhitespace) {
                length--;
            } else {
                break;
            }
        }
        // For example, "  hi \n" trims to "hi" (start 2, length 3). Empty or all-whitespace input
        // leaves start past length, so the prompt is confirmed with an empty string.
        this.result.confirm(string.subSequence(start, length + 1).toString());
    }
}
