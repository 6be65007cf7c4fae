package dev.hext.aural;

import C1.a_2;

import android.media.MediaPlayer;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;

/** Re-checks the generation and either commits the freshly built schedule or releases its players. */
public final class BellScheduleCommit implements Runnable {
    public final int generation;
    /** A boolean supplier. */
    public final a_2 condition;
    /** Players to commit or release. */
    public final HashMap players;
    public final String[] bellUris;
    public final long[] bellTimes;
    
    public BellScheduleCommit(int i, a_2 cond, HashMap players, String[] bellUris, long[] bellTimes) {
        this.generation = i;
        this.condition = cond;
        this.players = players;
        this.bellUris = bellUris;
        this.bellTimes = bellTimes;
    }
    
    @Override
    public final void run() {
        // Commits only if generation still equals the value captured for this build and the
        // condition holds. Otherwise this build is stale.
        if (BellScheduler.generation.get() == this.generation
            && ((Boolean) ((_scheduleBells$1) this.condition).invoke()).booleanValue()) {
            // Runs before the fields are replaced, so it acts on the previous schedule.
            BellScheduler.stopAll(true);
            BellScheduler.players = this.players;
            BellScheduler.bellUris = this.bellUris;
            BellScheduler.bellTimes = this.bellTimes;
            // Reset together with the new arrays so ring() starts from the first bell of this
            // schedule.
            BellScheduler.startedAt = SystemClock.elapsedRealtime();
            BellScheduler.nextIndex = 0;
            BellScheduler.ring();
            return;
        }
        // Stale build: these players were never installed, so they are released here instead of
        // leaking.
        Iterator<MediaPlayer> it = this.players.values().iterator();
        while (it.hasNext()) {
            it.next().release();
        }
    }
}
