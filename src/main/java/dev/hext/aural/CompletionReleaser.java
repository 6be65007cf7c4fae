/*
 * Frees each bell's MediaPlayer as soon as it reports that playback has finished.
 */
package dev.hext.aural;

import android.media.MediaPlayer;
import android.os.Handler;

public final class CompletionReleaser
  implements MediaPlayer.OnCompletionListener
{
    /** On bell completion, releases the MediaPlayer. */
    @Override
    public void onCompletion(MediaPlayer player) {
        Handler handler = BellScheduler.handler;
        player.release();
    }
}
