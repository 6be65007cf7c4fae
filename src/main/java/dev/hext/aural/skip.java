/*
 * Action that releasePlayers hands to PlayerTask. It always removes the player from
 * BellScheduler.activePlayers and releases it, without checking whether the player is still in the
 * players map.
 */
package dev.hext.aural;

import android.media.MediaPlayer;

import C1.Function1;
import D1.Intrinsics;
import D1.Lambda;

final class skip extends Lambda implements Function1 {
    public static final skip INSTANCE = new skip(1);

    public skip(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object obj) {
        MediaPlayer mediaPlayer = (MediaPlayer) obj;
        Intrinsics.checkNotNullParameter("it", mediaPlayer);
        BellScheduler.activePlayers.remove(mediaPlayer);
        mediaPlayer.release();
        return t1.Unit.INSTANCE;
    }
}
