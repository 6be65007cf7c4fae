/*
 * Runs when a bell player finishes and retires it from the scheduler's shared active set.
 */
package dev.hext.aural;

import android.media.MediaPlayer;

import java.util.Objects;

public final class BellCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Objects.requireNonNull(mediaPlayer);
        // The player is removed before it is released, so the active set never holds a player that
        // has already been released.
        BellScheduler.activePlayers.remove(mediaPlayer);
        mediaPlayer.release();
    }
}
