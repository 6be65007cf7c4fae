/*
 * Action that releasePlayers hands to PlayerTask. It always removes the player from
 * BellScheduler.activePlayers and releases it, without checking whether the player is still in the
 * players map.
 */
package dev.hext.aural;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class RemoveAndRelease extends Lambda implements Function1 {
    public static final RemoveAndRelease INSTANCE = new RemoveAndRelease(1);

    public RemoveAndRelease(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object obj) {
        MediaPlayer mediaPlayer = (MediaPlayer) obj;
        Intrinsics.checkNotNullParameter(mediaPlayer, "it");
        BellScheduler.activePlayers.remove(mediaPlayer);
        mediaPlayer.release();
        return Unit.INSTANCE;
    }
}
