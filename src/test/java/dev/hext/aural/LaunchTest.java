package dev.hext.aural;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;

import app.tauri.plugin.PluginManager;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, post-create, resume and visibility, so the returned
        // controller holds a resumed activity.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Answers the activity's latest permission request the way the system does. */
    static void answerPermissions(Activity activity, int... grants) {
        ShadowActivity shadow = shadowOf(activity);
        // The names are echoed back from the request itself, so the result always pairs with what
        // was asked.
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        ShadowActivity.IntentForResult request;
        // For-result starts are consumed in order until the permission request intent appears; any
        // other launch queued ahead of it is dropped.
        do {
            request = shadow.getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        // grants uses PackageManager's codes, 0 for granted and -1 for denied. Passing none sends
        // an empty results array, which MicTest expects to be read as an interrupted request.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    }

    @Test
    public void launchReachesTheNativeSideInOrderAndAsksForWhatIsMissing() {
        NativeLog.clear();
        MainActivity activity = launch().get();

        // Both native init calls come before create reaches the native side, and the wry creation
        // sits between create and start.
        assertEquals(Arrays.asList("nativeInit dev.hext.aural", "nativeInitTls dev.hext.aural",
                "create", "wryCreate", "start", "resume"), NativeLog.calls());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(16725, request.requestCode);
        // With nothing granted beforehand, both the microphone and the notification permission are
        // asked for in a single request.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        assertEquals(0xFF171430, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertSame(activity, MainActivity.activityRef.get());
        // The three launchers are registered by the first activity only.
        Object first = PluginManager.activity;
        Object launcher = PluginManager.permissionLauncher;
        // A second launch in the same process leaves PluginManager's static activity and
        // permission launcher as the first launch set them.
        launch();
        assertSame(first, PluginManager.activity);
        assertSame(launcher, PluginManager.permissionLauncher);
    }

    @Test
    public void grantedPermissionsAreNotRequestedAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch().get();
        // With both permissions held before launch, no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void finishingPausesStopsAndAnswersWaitingCallers() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AtomicReference<Object> answer = new AtomicReference<>();
        // The raw Function1 cast lets a lambda stand in for a waiting native caller; the teardown
        // must answer it with "denied" and empty the list.
        activity.pendingCallbacks.add((Function1) value -> {
            answer.set(value);
            return null;
        });
        // Cleared after launch so that only the calls made by the teardown are compared.
        NativeLog.clear();
        // The bell scheduler's generation is read before the teardown; a larger value afterwards
        // shows the teardown advanced it.
        int bells = BellScheduler.generation.get();

        controller.pause().stop().destroy();

        List<String> calls = NativeLog.calls();
        // Only pause and stop reach the native side; destroy adds no native call.
        assertEquals(Arrays.asList("pause", "stop"), calls);
        assertEquals("denied", answer.get());
        assertTrue(activity.pendingCallbacks.isEmpty());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MicCaptureService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(BellScheduler.generation.get() > bells);
    }

    @Test
    public void helpersCalledByTheNativeSide() {
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // An empty permission list counts as all held.
        assertTrue(PermissionHelper.hasAllPermissions(app, new String[0]));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(PermissionHelper.hasAllPermissions(app, both));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionHelper.hasAllPermissions(app, both));

        assertEquals("Tauri", Logger.Companion.buildTag());
        // Extra tag parts are joined onto the base tag with slashes.
        assertEquals("Tauri/a/b", Logger.Companion.buildTag("a", "b"));
    }
}
