/*
 * Plays a timed series of bells on the main thread from media players that are prepared in
 * advance. Static state holds the players keyed by bell name, the due times measured from
 * startTime, which must be in ascending order, and nextIndex into those times. ring plays the
 * latest bell that is due and hands the previous player to ReleaseOrRewind. It then posts itself
 * again for the next due time, tagged with handlerToken. stopPlayers increments generation and
 * posts releasePlayers, which cancels pending rings, frees or winds down the players and clears
 * the schedule.
 */
package dev.hext.aural;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import kotlin.collections.MapsKt;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class BellScheduler {
    public static long startTime;
    public static final HashSet activePlayers = new HashSet();
    public static Object players = MapsKt.emptyMap();
    public static String[] bellNames = new String[0];
    public static long[] bellTimes = new long[0];
    public static int nextIndex = 0;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Object handlerToken = new Object();
    public static final AtomicInteger generation = new AtomicInteger(0);
    public static MediaPlayer currentPlayer = null;

    /**
     * generation changes at once on the calling thread, while the release runs later on the main
     * thread.
     */
    public static final void stopPlayers(final boolean fadeOut) {
        generation.incrementAndGet();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                BellScheduler.releasePlayers(fadeOut);
            }
        });
    }

    public static void releasePlayers(boolean fadeOut) {
        Handler mainHandler = handler;
        // Removes only work posted with handlerToken, which means pending rings. The PlayerTask
        // steps carry no token, so they still run.
        mainHandler.removeCallbacksAndMessages(handlerToken);
        for (MediaPlayer mediaPlayer : ((Map<?, MediaPlayer>) players).values()) {
            boolean playing = false;
            try {
                playing = mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                // A player in an invalid state counts as not playing
            }
            if (playing) {
                if (fadeOut) {
                    activePlayers.add(mediaPlayer);
                    // Posts four steps, at 20, 40, 60 and 80 ms, each given the step number and
                    // RemoveAndRelease, whose action releases the player and drops it from
                    // activePlayers.
                    for (int i = 1; i < 5; i++) {
                        mainHandler.postDelayed(new PlayerTask(i, mediaPlayer, RemoveAndRelease.INSTANCE), i * 20);
                    }
                } else {
                    // Let the bell finish before it is released
                    activePlayers.add(mediaPlayer);
                    mediaPlayer.setOnCompletionListener(new BellCompletionListener());
                }
            } else {
                // Idle players are released immediately.
                activePlayers.remove(mediaPlayer);
                mediaPlayer.release();
            }
        }
        // Clearing the schedule means a stray ring finds nothing due and posts nothing further.
        players = MapsKt.emptyMap();
        currentPlayer = null;
        bellNames = new String[0];
        bellTimes = new long[0];
        nextIndex = 0;
    }

    public static void ring() {
        // elapsed uses the elapsedRealtime clock, so startTime must come from that clock too. For
        // example, with bellTimes {0, 5000, 9000}, nextIndex 0 and elapsed 6000, the loop consumes
        // indices 0 and 1, plays only bell 1 and leaves nextIndex at 2.
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        int i = -1;
        // Advance past every bell that is already due and keep the last one
        while (true) {
            int index = nextIndex;
            long[] times = bellTimes;
            if (index >= times.length || times[index] > elapsed) {
                break;
            }
            nextIndex = index + 1;
            i = index;
        }
        Handler mainHandler = handler;
        if (i >= 0) {
            MediaPlayer mediaPlayer = (MediaPlayer) ((Map) players).get(bellNames[i]);
            if (mediaPlayer != null) {
                try {
                    MediaPlayer previous = currentPlayer;
                    // The previous bell gets four delayed ReleaseOrRewind steps, unless it is the
                    // same player that is about to restart.
                    if (previous != null && previous != mediaPlayer && previous.isPlaying()) {
                        for (int step = 1; step < 5; step++) {
                            mainHandler.postDelayed(new PlayerTask(step, previous, ReleaseOrRewind.INSTANCE), step * 20);
                        }
                    }
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    currentPlayer = mediaPlayer;
                } catch (IllegalStateException e) {
                    Log.e("BellScheduler", "bell playback failed", e);
                }
            }
        }
        if (nextIndex < bellTimes.length) {
            BellCycleTask ringTask = new BellCycleTask();
            long uptime = SystemClock.uptimeMillis();
            // postAtTime uses the uptime clock, so the time left on the elapsed clock is added to
            // the current uptime. In the example above, the next bell due at 9000 is posted 3000
            // ms from now. The token lets releasePlayers cancel this post.
            mainHandler.postAtTime(ringTask, handlerToken, (bellTimes[nextIndex] - elapsed) + uptime);
        }
    }
}
