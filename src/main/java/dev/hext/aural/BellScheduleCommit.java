/*
 * Carries one freshly built bell schedule (players, names and times) plus the generation and a
 * condition captured when it was created. When run, it installs the schedule into BellScheduler's
 * static fields and starts ringing, or frees the players it holds.
 */
package dev.hext.aural;

import kotlin.jvm.functions.Function0;

import android.media.MediaPlayer;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;

/** Re-checks the generation and either commits the freshly built schedule or releases its players. */
public final class BellScheduleCommit implements Runnable {
    /**
     * Compared with BellScheduler.generation at run time, and any mismatch takes the release path.
     */
    public final int generation;
    /** A boolean supplier. */
    public final Function0 condition;
    /** Players to commit or release. */
    public final HashMap players;
    public final String[] bellNames;
    public final long[] bellTimes;
    
    public BellScheduleCommit(int i, Function0 cond, HashMap players, String[] bellNames, long[] bellTimes) {
        this.generation = i;
        this.condition = cond;
        this.players = players;
        this.bellNames = bellNames;
        this.bellTimes = bellTimes;
    }
    
    @Override
    public final void run() {
        if (BellScheduler.generation.get() == this.generation
            && ((Boolean) this.condition.invoke()).booleanValue()) {
            // Runs while BellScheduler.players still holds the previous map, before the fields
            // below overwrite it.
            BellScheduler.releasePlayers(true);
            BellScheduler.players = this.players;
            BellScheduler.bellNames = this.bellNames;
            BellScheduler.bellTimes = this.bellTimes;
            // Timing restarts from now, and index 0 makes ring begin with the first bell.
            BellScheduler.startTime = SystemClock.elapsedRealtime();
            BellScheduler.nextIndex = 0;
            BellScheduler.ring();
            return;
        }
        // On the rejected path, every player in this map is released and BellScheduler is left
        // untouched.
        Iterator<MediaPlayer> it = this.players.values().iterator();
        while (it.hasNext()) {
            it.next().release();
        }
    }
}
