/*
 * Action that ring hands to PlayerTask for the previous bell, deciding at run time whether that
 * player is kept or freed.
 */
package dev.hext.aural;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final class ReleaseOrRewind extends Lambda implements Function1 {
    public static final ReleaseOrRewind INSTANCE = new ReleaseOrRewind(1);

    public ReleaseOrRewind(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object obj) {
        MediaPlayer mediaPlayer = (MediaPlayer) obj;
        Intrinsics.checkNotNullParameter(mediaPlayer, "p");
        // Players still owned by the scheduler are rewound for reuse, others are released
        Collection values = ((Map) BellScheduler.players).values();
        // The search is by identity. A player is found only while it is still a value in
        // BellScheduler.players; once releasePlayers has swapped in the empty map, the player
        // falls through and is released.
        if (values == null || !values.isEmpty()) {
            Iterator it = values.iterator();
            while (it.hasNext()) {
                if (((MediaPlayer) it.next()) == mediaPlayer) {
                    mediaPlayer.seekTo(0);
                    return Unit.INSTANCE;
                }
            }
        }
        BellScheduler.activePlayers.remove(mediaPlayer);
        mediaPlayer.release();
        return Unit.INSTANCE;
    }
}
