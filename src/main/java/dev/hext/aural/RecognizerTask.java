/*
 * A Runnable that acts on one SpeechRecognizer through PlatformStt. Kind 0 drops a download
 * recognizer after an error, kind 1 releases the recognizer, and any other kind has the
 * PlatformStt instance destroy the download recognizer.
 */
package dev.hext.aural;

import android.speech.SpeechRecognizer;

public final class RecognizerTask implements Runnable {
    public final int kind;

    public final SpeechRecognizer recognizer;

    public RecognizerTask(SpeechRecognizer speechRecognizer, int kind) {
        this.kind = kind;
        this.recognizer = speechRecognizer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PlatformStt.dropDownloadRecognizerOnError(this.recognizer);
                break;
            case 1:
                PlatformStt.releaseRecognizer(this.recognizer);
                break;
            default:
                PlatformStt.INSTANCE.destroyDownloadRecognizer(this.recognizer);
                break;
        }
    }
}
