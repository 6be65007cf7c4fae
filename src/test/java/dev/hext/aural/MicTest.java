/*
 * Tests MicBridge's permission flow and the microphone capture session run by MicCaptureService.
 * Permission callers run on worker threads that block, while the test thread drives the main
 * looper and answers the system request through LaunchTest.answerPermissions. Capture tests grant
 * RECORD_AUDIO and start a session through MicBridge. They then build the started service
 * themselves from the intent MicBridge sent, because Robolectric only records the start, and read
 * the PCM feeds back from NativeLog. Audio comes either from a ShadowAudioRecord source or from a
 * WAV fixture in the files dir, and endSession clears both after each test.
 */
package dev.hext.aural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by tests that build the capture service, so endSession can destroy it; left null when a
     * test has already destroyed it itself.
     */
    private ServiceController<MicCaptureService> service;

    @After
    public void endSession() {
        // Stops any session before tearing down the service and clearing the audio source and
        // fixture, so no capture or input leaks into the next test.
        MicBridge.stop(app);
        if (service != null) {
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
        new File(app.getFilesDir(), MicCaptureService.FIXTURE_NAME).delete();
    }

    /** Runs the main looper until the condition holds, as the UI thread would. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time bound the wait. Each pass runs every task due on the main
        // looper, then sleeps 5 ms so worker threads can make progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static FutureTask<String> askForMic(MainActivity activity) {
        // micPermission blocks until the request is answered, so it runs on its own thread while
        // the test answers on the main looper.
        FutureTask<String> answer = new FutureTask<>(() -> MicBridge.micPermission(activity));
        new Thread(answer).start();
        return answer;
    }

    /** The launch's own request answered while nobody waits, so that callers start afresh. */
    private static MainActivity launchWithRequestAnswered() {
        MainActivity activity = LaunchTest.launch().get();
        // The launch asks for two permissions; denying both here leaves no request outstanding, so
        // the next caller triggers a fresh one.
        LaunchTest.answerPermissions(activity, -1, -1);
        return activity;
    }

    @Test
    public void concurrentCallersShareOneSystemRequest() throws Exception {
        MainActivity activity = launchWithRequestAnswered();
        FutureTask<String> first = askForMic(activity);
        // Waiting for one queued callback proves the first caller reached the activity and made
        // its request before the second caller starts.
        idleUntil(() -> activity.pendingCallbacks.size() == 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The caller asks for RECORD_AUDIO alone, not the launch's pair.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        FutureTask<String> second = askForMic(activity);
        idleUntil(() -> activity.pendingCallbacks.size() == 2);
        // The second caller joins the pending request: the latest request is still the same
        // object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // The shadow grant makes the permission check true afterwards, which the call with the
        // application context below relies on; answering the request releases both waiting
        // callers.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LaunchTest.answerPermissions(activity, 0);

        assertEquals("granted", first.get(5, TimeUnit.SECONDS));
        assertEquals("granted", second.get(5, TimeUnit.SECONDS));
        assertEquals("granted", MicBridge.micPermission(app));
    }

    @Test
    public void refusalIsDeniedWhileTheSystemOffersARationaleElseBlocked() throws Exception {
        MainActivity activity = launchWithRequestAnswered();
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        // While the system offers a rationale, a refusal can still be asked about again and reads
        // "denied"; without a rationale it reads "blocked".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(mic[0], true);
        FutureTask<String> denied = askForMic(activity);
        idleUntil(() -> activity.permissionPending);
        LaunchTest.answerPermissions(activity, -1);
        assertEquals("denied", denied.get(5, TimeUnit.SECONDS));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(mic[0], false);
        FutureTask<String> blocked = askForMic(activity);
        idleUntil(() -> activity.permissionPending);
        LaunchTest.answerPermissions(activity, -1);
        assertEquals("blocked", blocked.get(5, TimeUnit.SECONDS));

        FutureTask<String> interrupted = askForMic(activity);
        idleUntil(() -> activity.permissionPending);
        // No grants means an empty results array, the system's sign of an interrupted request,
        // which maps to "denied" even though no rationale is offered.
        LaunchTest.answerPermissions(activity);
        assertEquals("denied", interrupted.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void withoutAnActivityTheAnswerIsDeniedAndSettingsOpenForThePackage() throws Exception {
        // Clearing the static activity reference leaves nothing to ask from, so the answer is
        // "denied" at once, without blocking.
        MainActivity.activityRef = null;
        assertEquals("denied", MicBridge.micPermission(app));

        MicBridge.openAppSettings(app);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is the app's details page, addressed by a package: Uri.
        assertEquals(Uri.parse("package:dev.hext.aural"), settings.getData());
    }

    private Intent startSession(String title) {
        // start reports whether it started the service; the recorded intent is returned so the
        // test can build the service from it.
        assertTrue(MicBridge.start(app, "Channel", title, "Listening"));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MicCaptureService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Feeds arrive from another thread, so this polls NativeLog instead of the main looper, and
     * returns only the first count calls so that later feeds are ignored.
     */
    private static List<String> waitForFeeds(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (NativeLog.calls().size() < count) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        return NativeLog.calls().subList(0, count);
    }

    @Test
    public void captureFeedsMicrophonePcmInChunksAndReportsOk() throws Exception {
        // Without RECORD_AUDIO, start refuses and no service is started.
        assertFalse(MicBridge.start(app, "c", "t", "x"));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read takes 20 ms and fills the requested bytes with 7; an interrupt
                    // turns into ERROR_DEAD_OBJECT rather than an exception.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return AudioRecord.ERROR_DEAD_OBJECT;
                }
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        // A blank title is expected to be replaced: the notification below shows "Recording".
        Intent intent = startSession(" ");
        // Cleared after the start, so only feeds from this session are counted.
        NativeLog.clear();

        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        service = Robolectric.buildService(MicCaptureService.class, intent).create().startCommand(0, 1);

        assertEquals("ok", MicBridge.captureCheck());
        assertTrue(MicBridge.isRunning());
        // Feeds come in 2560-byte chunks. Their running totals depend on timing, so stripTotals
        // removes them before the comparison.
        assertEquals(Arrays.asList("nativeFeedPcm 2560 bytes", "nativeFeedPcm 2560 bytes"),
                stripTotals(waitForFeeds(2)));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Recording", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listening", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        MicBridge.stop(app);
        assertFalse(MicBridge.isRunning());
        assertEquals(MicCaptureService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static List<String> stripTotals(List<String> calls) {
        // Drops a trailing ", total N", so "nativeFeedPcm 2560 bytes, total 5120" becomes
        // "nativeFeedPcm 2560 bytes".
        return calls.stream().map(call -> call.replaceAll(", total \\d+$", "")).toList();
    }

    @Test
    public void aWavFixtureReplacesTheMicrophoneFromItsDataChunk() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No ShadowAudioRecord source is set in this test, so the fixture file is what feeds the
        // session.
        writeFixture(6001);
        Intent intent = startSession("Fixture");
        NativeLog.clear();

        service = Robolectric.buildService(MicCaptureService.class, intent).create().startCommand(0, 1);

        // The 6001 data bytes split as 2560 + 2560 + 881, so the third feed is the remainder. The
        // fourth, again 2560 bytes, can only come from reading the data chunk again.
        assertEquals(Arrays.asList("nativeFeedPcm 2560 bytes", "nativeFeedPcm 2560 bytes",
                "nativeFeedPcm 881 bytes", "nativeFeedPcm 2560 bytes"), stripTotals(waitForFeeds(4)));
        assertEquals("Fixture", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }

    /** A WAV file whose data chunk (of the given size) follows an odd-sized LIST chunk. */
    private void writeFixture(int dataBytes) throws Exception {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // The RIFF size field is written as zeros; only the chunk headers that follow carry sizes.
        wav.write("RIFF\0\0\0\0WAVE".getBytes("US-ASCII"));
        wav.write(chunk("fmt ", 16));
        wav.write(new byte[16]);
        // RIFF pads odd-sized chunks to an even length, so a LIST declared as 5 bytes takes 6. A
        // reader that skipped only 5 would land one byte short of the data chunk header.
        wav.write(chunk("LIST", 5));
        wav.write(new byte[6]);
        wav.write(chunk("data", dataBytes));
        wav.write(new byte[dataBytes]);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), MicCaptureService.FIXTURE_NAME))) {
            out.write(wav.toByteArray());
        }
    }

    /**
     * Builds an 8-byte chunk header: the four ASCII id bytes, then the size as a little-endian
     * int. For example, chunk("data", 6001) gives 'd' 'a' 't' 'a' 0x71 0x17 0x00 0x00.
     */
    private static byte[] chunk(String id, int size) throws Exception {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes("US-ASCII")).putInt(size).array();
    }

    @Test
    public void staleReportsAreIgnoredAndAnUnplannedStopCancelsTheBells() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        writeFixture(100);
        Intent old = startSession("old");
        // Starting a second session makes the first one stale, while both intents are kept for
        // building services.
        Intent live = startSession("live");

        // The old session's service reports and stops: neither touches the live session.
        Robolectric.buildService(MicCaptureService.class, old).create().startCommand(0, 1).destroy();
        // The live session is still running after the stale session's service ran and was
        // destroyed.
        assertTrue(MicBridge.isRunning());

        service = Robolectric.buildService(MicCaptureService.class, live).create().startCommand(0, 1);
        int generation = BellScheduler.generation.get();
        // Destroying the live service without MicBridge.stop is an unplanned end: the session
        // stops running and the bell generation goes up.
        service.destroy();
        // Cleared so endSession does not destroy the same service twice.
        service = null;
        assertFalse(MicBridge.isRunning());
        assertTrue(BellScheduler.generation.get() > generation);

        // A session that ends before any report fails its check.
        startSession("ended");
        MicBridge.stop(app);
        // No service is built for this session, so nothing reports before stop and the check reads
        // "failed".
        assertEquals("failed", MicBridge.captureCheck());
    }
}
