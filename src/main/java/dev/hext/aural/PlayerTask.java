/*
 * A Runnable that runs one step, chosen by kind. Kind 0 pumps stream audio through PlatformStt,
 * kind 1 performs one step of a player fade, and any other kind evaluates a script in a
 * RustWebView. The number field means something different for each kind: an argument to the pump,
 * the fade step index, or the callback id for the script result.
 */
package dev.hext.aural;

import kotlin.jvm.functions.Function1;

import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;

public final class PlayerTask implements Runnable {
    public final int kind;

    public final Object first;

    public final Object second;

    /**
     * For kind 1 this is the fade step, for the default kind the evaluation callback id, and for
     * kind 0 it is passed to pumpStreamAudio.
     */
    public final int number;

    public PlayerTask(int number, int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.number = number;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        int number = this.number;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                PlatformStt.pumpStreamAudio((ParcelFileDescriptor) first, (PlatformStt.Stream) second, number);
                break;
            case 1: {
                MediaPlayer mediaPlayer = (MediaPlayer) first;
                // Fades the player out over four steps, then pauses it and hands it on.
                try {
                    if (number < 4) {
                        // Steps 0 to 3 give volumes 1.0, 0.75, 0.5 and 0.25. Each task applies
                        // just one step.
                        float volume = 1.0f - (number / 4.0f);
                        mediaPlayer.setVolume(volume, volume);
                    } else {
                        mediaPlayer.pause();
                        // Full volume is restored after pausing, so the player does not start at a
                        // faded level the next time it plays.
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        ((Function1) second).invoke(mediaPlayer);
                    }
                } catch (IllegalStateException ignored) {
                }
                break;
            }
            default: {
                RustWebView rustWebView = (RustWebView) first;
                String script = (String) second;
                // The script result comes back through EvalCallback tagged with the number, so the
                // native side can match it to its request.
                rustWebView.evaluateJavascript(script, new EvalCallback(rustWebView, number));
                break;
            }
        }
    }

    public PlayerTask(int number, MediaPlayer mediaPlayer, Function1 onFaded) {
        this.kind = 1;
        this.number = number;
        this.first = mediaPlayer;
        this.second = onFaded;
    }
}
