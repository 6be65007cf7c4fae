/*
 * Bridges native code to Android services for a microphone capture session, scheduled bell sounds,
 * the record-audio permission prompt and system bar appearance. Each start() issues a fresh
 * nonzero session id held in liveSit, and the capture service reports back through captureReported
 * and serviceStopped with that id; reports for any other id are ignored. captureCheck polls the
 * shared captureState, which start() resets to "pending". scheduleBells binds its bells to the
 * session that is live at call time, and both stop() and an unplanned service stop clear the
 * session and stop the players. Permission and window calls hop onto the UI thread of the activity
 * held in MainActivity.activityRef.
 */
package dev.hext.aural;

import androidx.core.content.ContextCompat;
import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.ranges.IntRange;

import insets.BarsController;
import insets.BarsController20;
import insets.BarsController26;
import insets.BarsController30;


import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Entry points for microphone capture, bell playback, the mic permission
 * prompt and window bar control, plus the native hooks.
 */
public final class MicBridge {

    /**
     * Intent extra keys under which start() passes the session id and the notification texts to
     * MicCaptureService.
     */
    public static final String EXTRA_SIT = "dev.hext.aural.SIT";
    public static final String EXTRA_CHANNEL_NAME = "dev.hext.aural.CHANNEL_NAME";
    public static final String EXTRA_TITLE = "dev.hext.aural.TITLE";
    public static final String EXTRA_TEXT = "dev.hext.aural.TEXT";

    /**
     * Shared instance for the instance methods captureReported and serviceStopped; every other
     * entry point is static.
     */
    public static final MicBridge INSTANCE = new MicBridge();

    /**
     * Source of session ids. It is incremented before use, so the first session is 1 and 0 stays
     * free to mean no session.
     */
    private static final AtomicInteger sitCounter = new AtomicInteger(0);
    /**
     * Id of the live capture session, or 0 when there is none. start() sets it, stop() and
     * serviceStopped clear it, and scheduled bells compare against it.
     */
    private static final AtomicInteger liveSit = new AtomicInteger(0);
    /**
     * Last state reported for the live session. start() resets it to "pending" so that
     * captureCheck never returns an earlier session's answer.
     */
    private static final AtomicReference<String> captureState = new AtomicReference<>("pending");
    private static final long CAPTURE_CHECK_MS = 2500;

    private MicBridge() {
    }

    public static native void nativeInit(Context context);

    public static native void nativeInitTls(Context context);

    public static native void nativeFeedPcm(byte[] data, int length);

    public final void captureReported(int sit, String state) {
        // Reports carrying an old session id are dropped, so a late report from a replaced service
        // cannot overwrite the new session's state.
        if (liveSit.get() == sit) captureState.set(state);
    }

    public final void serviceStopped(int sit) {
        // compareAndSet clears the session only if it is still this one. After stop() (liveSit
        // already 0) or a newer start(), the call does nothing, so bells are not cancelled twice
        // or for the wrong session. A sit of 0 is never treated as a session.
        if (sit != 0 && liveSit.compareAndSet(sit, 0)) {
            Log.w("MicBridge", "capture service stopped on its own; cancelling bells");
            BellScheduler.stopPlayers(false);
        }
    }

    /**
     * Whether a capture session is currently live.
     */
    public static boolean isRunning() {
        return liveSit.get() != 0;
    }

    /**
     * Blocks the calling thread for up to ten minutes until the prompt posted to the UI thread
     * answers. It answers "granted" at once when the permission is already held. It answers
     * "denied" when there is no activity to ask from, or when the wait times out, since answer
     * starts as "denied".
     */
    public static String micPermission(Context context) throws InterruptedException {
        Intrinsics.checkNotNullParameter(context, "context");
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        MainActivity activity = MainActivity.activityRef == null ? null : (MainActivity) MainActivity.activityRef.get();
        if (activity == null) {
            return "denied";
        }
        AtomicReference answer = new AtomicReference("denied");
        CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(new DispatchTask(activity, answer, latch, 1));
        if (!latch.await(10, TimeUnit.MINUTES)) {
            Log.w("MicBridge", "mic permission prompt unanswered");
        }
        Object state = answer.get();
        Intrinsics.checkNotNullExpressionValue(state, "get(...)");
        return (String) state;
    }

    public static void runMicPermissionPrompt(MainActivity activity, AtomicReference answer, CountDownLatch latch) {
        micPermissionOnUi(activity, answer, latch);
    }

    // Runs on the UI thread: answers at once if already granted, else queues the
    // callback and asks only if no request is already in flight.
    private static final void micPermissionOnUi(MainActivity activity,
                                                AtomicReference answer,
                                                CountDownLatch latch) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Intrinsics.checkNotNullParameter(answer, "$answer");
        Intrinsics.checkNotNullParameter(latch, "$latch");
        PermissionResultCallback callback = new PermissionResultCallback(answer, latch);
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke("granted");
        } else {
            // Every waiting caller's callback is kept, so concurrent calls can all be answered
            // from one system request instead of each starting its own.
            activity.pendingCallbacks.add(callback);
            if (!activity.permissionPending) {
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                // The flag is set before the request so that a second call arriving before the
                // result only queues its callback.
                activity.permissionPending = true;
                activity.requestPermissions(permissions, 16725);
            }
        }
    }

    public static void openAppSettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // FLAG_ACTIVITY_NEW_TASK is needed because context may be an application or service
        // context rather than an activity.
        Intent addFlags = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intrinsics.checkNotNullExpressionValue(addFlags, "addFlags(...)");
        context.startActivity(addFlags);
    }

    public static void cancelBells(boolean z) {
        BellScheduler.stopPlayers(z);
    }

    /**
     * Prepares one player per distinct file and hands them to the bell handler, with paths and
     * times in the order given by ScheduleOrderComparator. Returns false without scheduling when
     * no session is live, the arrays are empty or differ in length, a path is not a regular file,
     * or any player fails to prepare.
     */
    public static boolean scheduleBells(String[] paths, long[] atMs) {
        Intrinsics.checkNotNullParameter(paths, "paths");
        Intrinsics.checkNotNullParameter(atMs, "atMs");
        // The session id is captured once. SitCheck later compares it with liveSit, so bells set
        // for this session go quiet once stop() or a new start() changes liveSit.
        final int sit = liveSit.get();
        if (sit == 0) return false;

        // Tells the scheduled bells whether the capture session they were set for is still live.
        final class SitCheck extends Lambda implements Function0 {
            public SitCheck() {
                super(0);
            }

            @Override
            public Object invoke() {
                return liveSit.get() == sit;
            }
        }
        Function0 sitCheck = new SitCheck();
        // The generation is bumped before the array checks, so even a call rejected below moves it
        // on.
        int gen = BellScheduler.generation.incrementAndGet();
        if (paths.length == 0 || paths.length != atMs.length) return false;
        HashMap players = new HashMap();
        try {
            // Duplicates collapse to one player per file, in first-seen order. For paths {a, b,
            // a}, players are prepared for a and b only, and both a entries share one player.
            Collection distinct = new LinkedHashSet(MapsKt.mapCapacity(paths.length));
            for (String path : paths) {
                distinct.add(path);
            }
            List distinctPaths = CollectionsKt.toList(distinct);
            Iterator<String> iterator = distinctPaths.iterator();
            while (iterator.hasNext()) {
                String value = iterator.next();
                if (!new File(value).isFile()) {
                    throw new IllegalArgumentException("missing bell " + value);
                }
                MediaPlayer mediaPlayer = new MediaPlayer();
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // The player is stored before setDataSource and prepare, so if either throws, the
                // catch block still releases it along with the earlier ones.
                players.put(value, mediaPlayer);
                mediaPlayer.setAudioAttributes(attrs);
                mediaPlayer.setDataSource(value);
                mediaPlayer.prepare();
            }
        } catch (Exception e) {
            Log.e("BellScheduler", "bell schedule rejected", e);
            Iterator<MediaPlayer> it = players.values().iterator();
            while (it.hasNext()) {
                it.next().release();
            }
            return false;
        }
        // Sorts the indices 0..n-1 with ScheduleOrderComparator over atMs, then reorders paths and
        // times by that same list so each path stays paired with its time. For example, an order
        // of [1, 2, 0] turns paths {a, b, c} with times {300, 100, 200} into {b, c, a} and {100,
        // 200, 300}.
        List<Integer> chronological =
                CollectionsKt.sortedWith(new IntRange(0, atMs.length - 1),
                        new ScheduleOrderComparator(atMs));
        String[] paths2 = new String[chronological.size()];
        for (int i = 0; i < paths2.length; i++) {
            paths2[i] = paths[chronological.get(i)];
        }
        long[] at = new long[chronological.size()];
        for (int i = 0; i < at.length; i++) {
            at[i] = atMs[chronological.get(i)];
        }
        // The work continues on BellScheduler.handler; this method returns before any bell plays.
        BellScheduler.handler.post(new BellSchedulerTask(gen, sitCheck, players, paths2, at));
        return true;
    }

    public static boolean start(Context context, String channelName, String title, String text) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Without RECORD_AUDIO the session state is left untouched. Otherwise the service is
        // started with a new id and true is returned without waiting for capture to begin;
        // captureCheck does that waiting.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w("MicBridge", "RECORD_AUDIO not granted; not starting capture");
            return false;
        }
        int sit = sitCounter.incrementAndGet();
        // The new id goes live before the state is reset, so a late report from the previous
        // session is dropped and captureCheck waits for this session's own report.
        liveSit.set(sit);
        captureState.set("pending");
        Intent putExtra = new Intent(context, MicCaptureService.class)
                .putExtra(EXTRA_SIT, sit)
                .putExtra(EXTRA_CHANNEL_NAME, channelName)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text);
        Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(...)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, putExtra);
            return true;
        }
        context.startService(putExtra);
        return true;
    }

    public static void stop(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // liveSit is cleared first, which makes pending SitChecks false and turns a later
        // serviceStopped for this session into a no-op, before bells and the service are stopped.
        liveSit.set(0);
        BellScheduler.stopPlayers(false);
        context.stopService(new Intent(context, MicCaptureService.class));
    }

    /**
     * Waits up to {@link #CAPTURE_CHECK_MS} for the capture service to report
     * its state. Returns "failed" if the session ended meanwhile, and "ok" if
     * no report arrives in time.
     */
    public static String captureCheck() throws InterruptedException {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the 2500 ms
        // wait. Polling every 20 ms gives at most about 125 checks.
        long deadline = SystemClock.elapsedRealtime() + CAPTURE_CHECK_MS;
        while (SystemClock.elapsedRealtime() < deadline) {
            String state = (String) captureState.get();
            if (!Intrinsics.areEqual(state, "pending")) return state;
            if (liveSit.get() == 0) return "failed"; // service already gone
            Thread.sleep(20);
        }
        Log.w("MicBridge", "capture check unanswered");
        return "ok";
    }

    /**
     * The insets string the activity last stored, or "0,0,0,0" when there is
     * no activity or no value yet.
     */
    public static String safeAreaInsets() {
        MainActivity activity = MainActivity.activityRef == null ? null : (MainActivity) MainActivity.activityRef.get();
        String bounds = activity == null ? null : activity.viewportBounds;
        return bounds == null ? "0,0,0,0" : bounds;
    }

    public static void setImmersive(boolean immersive) {
        MainActivity activity = MainActivity.activityRef == null ? null : (MainActivity) MainActivity.activityRef.get();
        if (activity != null) {
            // Window changes must run on the UI thread, so the work is posted there; with no
            // activity held the call does nothing.
            activity.runOnUiThread(new MicBridgeTask(activity, immersive, 1));
        }
    }

    public static void runSetImmersive(MainActivity activity, boolean immersive) {
        applyImmersive(activity, immersive);
    }

    private static void applyImmersive(MainActivity activity, boolean immersive) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        SoftwareKeyboardControllerCompat keyboardController = new SoftwareKeyboardControllerCompat(decorView);
        int sdk = Build.VERSION.SDK_INT;
        // Insets controller implementation for the running API level.
        BarsController controller;
        // A controller is picked by API level (30 and up, 26 to 29, below 26). All three share
        // type BarsController, so the calls below do not branch on version.
        if (sdk >= 30) {
            BarsController30 modern = new BarsController30(window.getInsetsController(), keyboardController);
            controller = modern;
            modern.window = window;
        } else if (sdk >= 26) {
            controller = new BarsController26(window, keyboardController);
        } else {
            controller = new BarsController20(window, keyboardController);
        }
        if (immersive) {
            controller.hideSystemBars();
            controller.showBarsBySwipe();
            return;
        }
        controller.show(WindowInsetsCompat.Type.systemBars());
    }

    public static void setLightBars(boolean light) {
        MainActivity activity = MainActivity.activityRef == null ? null : (MainActivity) MainActivity.activityRef.get();
        if (activity != null) {
            // Posted to the UI thread as in setImmersive, with 0 instead of 1 as the task's last
            // argument.
            activity.runOnUiThread(new MicBridgeTask(activity, light, 0));
        }
    }

    public static void runSetLightBars(MainActivity activity, boolean light) {
        applyLightBars(activity, light);
    }

    private static void applyLightBars(MainActivity activity, boolean light) {
        Intrinsics.checkNotNullParameter(activity, "$activity");
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        SoftwareKeyboardControllerCompat keyboardController = new SoftwareKeyboardControllerCompat(decorView);
        int sdk = Build.VERSION.SDK_INT;
        // Insets controller implementation for the running API level.
        BarsController controller;
        if (sdk >= 30) {
            BarsController30 modern = new BarsController30(window.getInsetsController(), keyboardController);
            controller = modern;
            modern.window = window;
        } else if (sdk >= 26) {
            controller = new BarsController26(window, keyboardController);
        } else {
            controller = new BarsController20(window, keyboardController);
        }
        // Both calls get the same flag, so the two bar settings always change together.
        controller.setLightStatusBars(light);
        controller.setLightNavigationBars(light);
    }
}
