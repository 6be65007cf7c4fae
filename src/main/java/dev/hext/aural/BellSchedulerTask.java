/*
 * A Runnable that does one of two jobs, chosen by kind. Kind 0, set by the first constructor,
 * finishes a bell scheduling request by installing or discarding its prepared players. Kind 1, set
 * by the second, passes a buffer to PlatformStt.writePcmTee. The four payload fields hold
 * different types per kind, and run casts them back, so a field's meaning depends on which
 * constructor filled it.
 */
package dev.hext.aural;

import kotlin.jvm.functions.Function0;

import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class BellSchedulerTask implements Runnable {
    public final int kind;
    /**
     * For kind 0, this is the generation number checked against BellScheduler.generation. For kind
     * 1, it is passed through unchanged.
     */
    public final int token;
    public final Object first;
    public final Object second;
    public final Serializable third;
    public final Serializable fourth;

    public BellSchedulerTask(int generation, Function0 shouldStart, HashMap players, String[] names, long[] times) {
        this.kind = 0;
        this.token = generation;
        this.first = shouldStart;
        this.second = players;
        this.third = names;
        this.fourth = times;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                Function0 shouldStart = (Function0) this.first;
                HashMap players = (HashMap) this.second;
                String[] names = (String[]) this.third;
                long[] times = (long[]) this.fourth;
                // Only the latest scheduling request installs its players; stale ones are released.
                if (BellScheduler.generation.get() == this.token && ((Boolean) shouldStart.invoke()).booleanValue()) {
                    // The current players are released before the new map replaces them, so none
                    // are left unreleased once their reference is overwritten.
                    BellScheduler.releasePlayers(true);
                    BellScheduler.players = players;
                    BellScheduler.bellNames = names;
                    BellScheduler.bellTimes = times;
                    // Playback state is reset in this order (start time, then index 0, then ring),
                    // so the first bell is measured from this moment on the monotonic
                    // elapsed-realtime clock.
                    BellScheduler.startTime = SystemClock.elapsedRealtime();
                    BellScheduler.nextIndex = 0;
                    BellScheduler.ring();
                } else {
                    // A stale or declined request owns its players, and nothing else holds them,
                    // so each one is released here.
                    Iterable values = players.values();
                    for (MediaPlayer player : (Iterable<MediaPlayer>) values) {
                        player.release();
                    }
                }
                break;
            }
            default:
                PlatformStt.writePcmTee((ParcelFileDescriptor) this.first, this.token, (byte[]) this.second,
                        (AtomicBoolean) this.third, (AtomicInteger) this.fourth);
                break;
        }
    }

    public BellSchedulerTask(ParcelFileDescriptor descriptor, int token, byte[] buffer, AtomicBoolean flag, AtomicInteger counter) {
        this.kind = 1;
        this.first = descriptor;
        this.token = token;
        this.second = buffer;
        this.third = flag;
        this.fourth = counter;
    }
}
