/*
 * Tests PlatformStt, the bridge to the platform SpeechRecognizer, across four areas: device
 * probing, one-shot and streamed recognition over an audio pipe, language model downloads, and its
 * internal log. Calls that block run on worker threads while the test thread runs the main looper;
 * a call made on the main thread itself is answered with an exception. Robolectric's
 * ShadowSpeechRecognizer stands in for the speech service: the test reads the PCM from the pipe in
 * the recognizer intent and fires results, partials, segments and errors. Downloads go through
 * DeviceShadows.DownloadingRecognizer, which keeps the listener it was handed.
 */
package dev.hext.aural;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the call on a fresh thread; the returned future yields its result or rethrows its
     * exception.
     */
    private static <T> FutureTask<T> onWorker(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    /** Waits for a worker while the main looper runs what it posts. */
    private static <T> T await(FutureTask<T> task) throws Exception {
        // Blocking in get() straight away would stall the main looper on this thread; idleUntil
        // keeps the looper running until the worker finishes, so get only collects the result.
        MicTest.idleUntil(task::isDone);
        return task.get();
    }

    /** The recognizer created after the given one, once it listens. */
    private static ShadowSpeechRecognizer listening(SpeechRecognizer previous) throws Exception {
        MicTest.idleUntil(() -> {
            // A recognizer counts only when it differs from previous and has already received a
            // start intent, so successive calls in one test each find their own.
            SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            return latest != null && latest != previous
                    && ((ShadowSpeechRecognizer) Shadow.extract(latest)).getLastRecognizerIntent() != null;
        });
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** What the speech service reads from the audio pipe it was handed. */
    private static byte[] readAudio(Intent intent, int bytes) throws Exception {
        // The recognizer intent carries the read end of a pipe under EXTRA_AUDIO_SOURCE, and the
        // PCM handed to PlatformStt is expected to come out of it.
        ParcelFileDescriptor source = intent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor.class);
        FileInputStream in = new FileInputStream(source.getFileDescriptor());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long deadline = System.currentTimeMillis() + 10_000;
        while (read.size() < bytes) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // A count of -1 means end of stream; the loop then keeps polling until the byte count
            // or the ten-second deadline is reached.
            int count = in.read(buffer);
            if (count > 0) {
                read.write(buffer, 0, count);
            } else {
                Thread.sleep(5);
            }
        }
        Thread.sleep(50);
        return read.toByteArray();
    }

    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        // One hypothesis under RESULTS_RECOGNITION, the shape in which results, partials and
        // segments all arrive.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    private static byte[] pcm(int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Fills the buffer with a repeating byte pattern, so a dropped or reordered byte fails
            // the array comparison; for example, i = 37 gives 259, which wraps to 3.
            pcm[i] = (byte) (i * 7);
        }
        return pcm;
    }

    @Test
    public void probeReportsTheDeviceAndTheSupportedLanguages() throws Exception {
        ComponentName service = new ComponentName(app, "dev.hext.aural.Recognizer");
        // A service with the RecognitionService intent filter makes recognition show as available.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);

        // The probe waits for the support answer, so it runs on a worker, and the test fires that
        // answer once the recognizer exists.
        FutureTask<String> probe = onWorker(() -> PlatformStt.probe(app, 5000));
        MicTest.idleUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        ((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer()))
                .triggerSupportResult(new RecognitionSupport.Builder()
                        .setInstalledOnDeviceLanguages(List.of("en-US"))
                        .setSupportedOnDeviceLanguages(List.of("en-US", "de-DE")).build());

        JSONObject facts = new JSONObject(await(probe));
        assertEquals(35, facts.getInt("sdk"));
        assertTrue(facts.getBoolean("recognitionAvailable"));
        assertTrue(facts.getBoolean("onDeviceAvailable"));
        // RECORD_AUDIO is never granted in this test, so it reads false.
        assertFalse(facts.getBoolean("recordAudio"));
        assertEquals("[\"en-US\"]", facts.getJSONObject("support").getJSONArray("installed").toString());
        assertEquals("[\"en-US\",\"de-DE\"]", facts.getJSONObject("support").getJSONArray("supported").toString());
    }

    @Test
    public void recognizeSendsThePcmThroughThePipeAndReturnsWhatWasHeard() throws Exception {
        byte[] pcm = pcm(10_000);
        FutureTask<String> recognition = onWorker(() -> PlatformStt.recognize(app, pcm, 5000, "en-US", 0));
        ShadowSpeechRecognizer service = listening(null);
        Intent intent = service.getLastRecognizerIntent();
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // All 10,000 bytes must come through the pipe in order before any result is fired.
        assertArrayEquals(pcm, readAudio(intent, pcm.length));

        service.triggerOnSegmentResults(heard("hello"));
        // Whitespace-only segments and partials are dropped: only "hello" is kept as a segment,
        // and "wor" stays the partial.
        service.triggerOnSegmentResults(heard("  "));
        service.triggerOnPartialResults(heard("wor"));
        service.triggerOnPartialResults(heard(" "));
        service.triggerOnResults(heard("hello world"));
        // An error after the final results adds no error key.
        service.triggerOnError(SpeechRecognizer.ERROR_CLIENT);

        JSONObject heard = new JSONObject(await(recognition));
        assertEquals("hello world", heard.getString("results"));
        assertEquals("[\"hello\"]", heard.getJSONArray("segments").toString());
        assertEquals("wor", heard.getString("partial"));
        // Both counts equal the 10,000 bytes handed in.
        assertEquals(10_000, heard.getInt("written"));
        assertEquals(10_000, heard.getInt("total"));
        assertFalse(heard.has("error"));
    }

    @Test
    public void recognizeReportsErrorsTimeoutsAndTheMainThread() throws Exception {
        FutureTask<String> failing = onWorker(() -> PlatformStt.recognize(app, pcm(100), 5000, null, 0));
        listening(null).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The recognizer's error code comes back under "error".
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, new JSONObject(await(failing)).getInt("error"));

        SpeechRecognizer previous = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A 200 ms limit with no result fired makes the call end with timedOut.
        FutureTask<String> silent = onWorker(() -> PlatformStt.recognize(app, pcm(100), 200, null, 0));
        ShadowSpeechRecognizer late = listening(previous);
        JSONObject timedOut = new JSONObject(await(silent));
        assertTrue(timedOut.getBoolean("timedOut"));
        // This result is fired at the recognizer after the call has already returned.
        late.triggerOnResults(heard("too late"));
        assertFalse(timedOut.has("results"));

        // This call runs on the test thread, which is the main looper's thread, and is answered
        // with an exception naming the main thread instead of blocking.
        assertTrue(new JSONObject(PlatformStt.recognize(app, pcm(100), 100, null, 0)).getString("exception").contains("main thread"));
    }

    @Test
    public void streamedRecognitionHandsOutNewTextOnceAndSettles() throws Exception {
        // streamOpen runs on a worker and returns an object whose id addresses the stream in later
        // calls.
        int id = new JSONObject(onWorker(() -> PlatformStt.streamOpen(app, "en-US", 0)).get()).getInt("id");
        ShadowSpeechRecognizer service = listening(null);
        byte[] chunk = pcm(5000);

        // A feed with nothing new to report answers with an empty object.
        assertEquals("{}", PlatformStt.streamFeed(id, chunk));
        assertArrayEquals(chunk, readAudio(service.getLastRecognizerIntent(), chunk.length));
        service.triggerOnSegmentResults(heard("one"));
        service.triggerOnPartialResults(heard("tw"));
        // An empty feed still collects what has arrived: the new segment and partial are handed
        // out once, and the next feed, with nothing new, is empty again.
        JSONObject fed = new JSONObject(PlatformStt.streamFeed(id, new byte[0]));
        assertEquals("[\"one\"]", fed.getJSONArray("segments").toString());
        assertEquals("tw", fed.getString("partial"));
        assertEquals("{}", PlatformStt.streamFeed(id, new byte[0]));

        service.triggerOnResults(heard("one two"));
        // Once final results arrive the stream reports settled. The 10 bytes fed with that call
        // are not counted, so written and total stay at 5000.
        assertTrue(new JSONObject(PlatformStt.streamFeed(id, pcm(10))).getBoolean("settled"));
        JSONObject finished = new JSONObject(PlatformStt.streamFinish(id, 1000));
        assertEquals("one two", finished.getString("results"));
        assertEquals(5000, finished.getInt("written"));
        assertEquals(5000, finished.getInt("total"));

        // After finish the id no longer names a stream, so both feed and finish answer with an
        // exception.
        assertTrue(new JSONObject(PlatformStt.streamFeed(id, chunk)).has("exception"));
        assertTrue(new JSONObject(PlatformStt.streamFinish(id, 10)).has("exception"));
        int cancelled = new JSONObject(onWorker(() -> PlatformStt.streamOpen(app, null, 0)).get()).getInt("id");
        // A cancelled stream's id is gone in the same way.
        PlatformStt.streamCancel(cancelled);
        assertTrue(new JSONObject(PlatformStt.streamFeed(cancelled, chunk)).has("exception"));
        // Runs whatever the cancel left on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject downloadStatus() throws Exception {
        return new JSONObject(PlatformStt.languageDownloadStatus());
    }

    /** Starts a download and waits for the recognizer to ask the speech service for it. */
    private static ModelDownloadListener requestDownload(Application app) throws Exception {
        // The shadow keeps the latest listener in a static; clearing it first means the wait below
        // sees this request's listener.
        DeviceShadows.DownloadingRecognizer.listener = null;
        // The status is "requesting", with the language, as soon as the call returns and before
        // the recognizer has answered.
        assertEquals("started", PlatformStt.startLanguageDownload(app, "de-DE"));
        assertEquals("requesting", downloadStatus().getString("state"));
        assertEquals("de-DE", downloadStatus().getString("language"));
        MicTest.idleUntil(() -> DeviceShadows.DownloadingRecognizer.listener != null);
        return DeviceShadows.DownloadingRecognizer.listener;
    }

    private static void report(Runnable event) throws Exception {
        // Delivers the event on the executor given along with the listener, then idles the main
        // looper so any work it posts is applied before the status is read.
        DeviceShadows.DownloadingRecognizer.executor.execute(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void languageDownloadFollowsWhatTheRecognizerReports() throws Exception {
        ModelDownloadListener download = requestDownload(app);
        report(() -> download.onProgress(40));
        // Progress is reported as the state plus a percent.
        assertEquals("{\"state\":\"progress\",\"percent\":40}", PlatformStt.languageDownloadStatus());
        report(download::onSuccess);
        assertEquals("success", downloadStatus().getString("state"));
        // After success, the recognizer used for the download has been destroyed.
        assertTrue(((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).isDestroyed());

        ModelDownloadListener unheard = requestDownload(app);
        report(() -> unheard.onError(SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS));
        // When the service cannot report download events, the status settles on "requested"
        // instead of an error.
        assertEquals("requested", downloadStatus().getString("state"));

        ModelDownloadListener failing = requestDownload(app);
        report(() -> failing.onError(SpeechRecognizer.ERROR_SERVER));
        // Any other error code is reported under "error".
        assertEquals(SpeechRecognizer.ERROR_SERVER, downloadStatus().getInt("error"));
    }

    @Test
    public void theLogHandsOutTheLatestHundredEntriesOnce() throws Exception {
        // Drained first so that only this test's entries are counted.
        PlatformStt.drainLog();
        for (int i = 0; i < 105; i++) {
            // 105 short probes leave more entries than the log keeps; only the latest 100 are
            // handed out, and the last of them is a probe entry.
            PlatformStt.probe(app, 10);
        }
        JSONArray log = new JSONArray(PlatformStt.drainLog());
        assertEquals(100, log.length());
        assertTrue(log.getString(99).endsWith(" kt probe (no support check)"));
        // Draining empties the log, so a second drain returns an empty array.
        assertEquals("[]", PlatformStt.drainLog());
    }
}
