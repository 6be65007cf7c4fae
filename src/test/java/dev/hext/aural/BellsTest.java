/*
 * Tests BellScheduler through MicBridge, using Robolectric's MediaPlayer shadow and its paused
 * main looper. Before each test, RECORD_AUDIO is granted, a mic session is started, and three
 * 3-second bell files are made. Each test schedules bells at millisecond offsets and steps the
 * looper clock to check player states, fade volumes and release. After each test the session stops
 * and the looper idles, so posted releases run.
 */
package dev.hext.aural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BellsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String a;
    private String b;
    private String c;

    /** A bell file of 16 kHz mono 16-bit audio; the player learns its length as a device would. */
    private String bell(String name, int ms) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // 16,000 samples a second of 2 bytes is 32 bytes per ms, after a 44-byte header; 3000
            // ms gives 96,044 bytes, and the duration computed back is 3000.
            out.setLength(44 + ms * 32L);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) / 32), 0));
        return file.getPath();
    }

    @Before
    public void liveSession() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(MicBridge.start(app, "c", "t", "x"));
        a = bell("a.wav", 3000);
        b = bell("b.wav", 3000);
        c = bell("c.wav", 3000);
    }

    @After
    public void endSession() {
        MicBridge.stop(app);
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MediaPlayer player(String path) {
        // Players are keyed by file path, so a file scheduled twice shares one player.
        return (MediaPlayer) ((Map) BellScheduler.players).get(path);
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void bellsRingOnTimeAndThePreviousOneFades() {
        // Times 2000, 0, 1000 for a, b, a: b starts at once and a at 1000 and again at 2000, from
        // two players.
        assertTrue(MicBridge.scheduleBells(new String[]{a, b, a}, new long[]{2000, 0, 1000}));
        idle(0);
        assertEquals(2, ((Map) BellScheduler.players).size());
        MediaPlayer bellA = player(a);
        MediaPlayer bellB = player(b);
        assertEquals(State.STARTED, state(bellB));
        assertEquals(State.PREPARED, state(bellA));

        idle(1000);
        assertEquals(State.STARTED, state(bellA));
        idle(20);
        // The checks fit a fade that drops 0.25 every 20 ms. It is 0.75 at 20 ms and 0.25 at 60
        // ms, and done at 80 ms.
        assertEquals(0.75f, shadowOf(bellB).getLeftVolume(), 0.001f);
        idle(40);
        assertEquals(0.25f, shadowOf(bellB).getRightVolume(), 0.001f);
        idle(20);
        // Still the scheduler's: paused, rewound and back at full volume for its next turn.
        assertEquals(State.PAUSED, state(bellB));
        assertEquals(0, bellB.getCurrentPosition());
        assertEquals(1.0f, shadowOf(bellB).getLeftVolume(), 0.001f);

        // At 2000 ms a plays again from the start. Its position being under 100 ms shows it
        // restarted, not carried on from 1000.
        idle(1000);
        assertEquals(State.STARTED, state(bellA));
        assertTrue(bellA.getCurrentPosition() < 100);
    }

    @Test
    public void onlyTheLatestDueBellPlaysAndAFadedOutBellOutsideTheScheduleIsReleased() {
        // a at -500 and b at -100 are both overdue; only b, the latest, starts, a stays prepared,
        // and c comes at 50.
        MicBridge.scheduleBells(new String[]{a, b, c}, new long[]{-500, -100, 50});
        idle(0);
        MediaPlayer bellA = player(a);
        MediaPlayer bellB = player(b);
        assertEquals(State.PREPARED, state(bellA));
        assertEquals(State.STARTED, state(bellB));

        idle(50);
        assertEquals(State.STARTED, state(player(c)));
        // The schedule is cleared while b fades: its last step releases it instead of rewinding.
        MicBridge.cancelBells(false);
        idle(80);
        assertEquals(State.END, state(bellB));
    }

    @Test
    public void cancelFadesOutOrLetsTheBellFinish() {
        MicBridge.scheduleBells(new String[]{a}, new long[]{0});
        idle(0);
        MediaPlayer faded = player(a);
        // A fading cancel keeps the bell playing at 20 ms, then releases it by 80 ms and drops it
        // from activePlayers.
        MicBridge.cancelBells(true);
        idle(20);
        assertEquals(State.STARTED, state(faded));
        idle(60);
        assertEquals(State.END, state(faded));
        assertFalse(BellScheduler.activePlayers.contains(faded));

        MicBridge.scheduleBells(new String[]{b}, new long[]{0});
        idle(0);
        MediaPlayer finishing = player(b);
        // A non-fading cancel lets the 3000 ms bell play on: still started at 1000 ms and released
        // by 3100.
        MicBridge.cancelBells(false);
        idle(1000);
        assertEquals(State.STARTED, state(finishing));
        idle(2100);
        assertEquals(State.END, state(finishing));
        assertFalse(BellScheduler.activePlayers.contains(finishing));
    }

    @Test
    public void replacedOrEndedSchedulesReleaseTheirPlayers() {
        MicBridge.scheduleBells(new String[]{a}, new long[]{0});
        // Replacing a schedule before the looper runs leaves only the new schedule's player.
        MicBridge.scheduleBells(new String[]{b}, new long[]{0});
        idle(0);
        assertEquals(1, ((Map) BellScheduler.players).size());
        assertEquals(State.STARTED, state(player(b)));

        MicBridge.scheduleBells(new String[]{c}, new long[]{0});
        MicBridge.stop(app);
        idle(0);
        assertTrue(((Map) BellScheduler.players).isEmpty());
    }

    @Test
    public void schedulesAreRejectedWithoutSessionOrWithBadInput() {
        // An empty schedule, mismatched array lengths and a missing file are rejected, and so is
        // any schedule once the session has stopped.
        assertFalse(MicBridge.scheduleBells(new String[0], new long[0]));
        assertFalse(MicBridge.scheduleBells(new String[]{a, b}, new long[]{0}));
        assertFalse(MicBridge.scheduleBells(new String[]{a, a + ".missing"}, new long[]{0, 1}));
        MicBridge.stop(app);
        assertFalse(MicBridge.scheduleBells(new String[]{a}, new long[]{0}));
    }
}
