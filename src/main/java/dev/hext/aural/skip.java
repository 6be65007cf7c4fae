/*
 * Action that releasePlayers hands to PlayerTask. It always removes the player from
 * BellScheduler.activePlayers and releases it, without checking whether the player is still in the
 * players map.
 */
package dev.hext.aural;

import android.media.MediaPlayer;

import C1.l_2;
import D1.e_2;
import D1.f_2;

final class skip extends f_2 implements l_2 {
    public static final skip INSTANCE = new skip(1);

    public skip(int i) {
        super(i);
    }

    @Override
    public final Object d(Object obj) {
        MediaPlayer mediaPlayer = (MediaPlayer) obj;
        e_2.e("it", mediaPlayer);
        BellScheduler.activePlayers.remove(mediaPlayer);
        mediaPlayer.release();
        return t1.d_2.c;
    }
}
