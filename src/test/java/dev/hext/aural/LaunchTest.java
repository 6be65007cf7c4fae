package dev.hext.aural;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;

import app.tauri.plugin.PluginManager;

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
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void launchReachesTheNativeSideInOrderAndAsksForWhatIsMissing() {
        NativeLog.clear();
        MainActivity activity = launch().get();

        assertEquals(Arrays.asList("nativeInit dev.hext.aural", "nativeInitTls dev.hext.aural",
                "create", "wryCreate", "start", "resume"), NativeLog.calls());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(16725, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        assertEquals(0xFF171430, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertSame(activity, MainActivity.activityRef.get());
        // The three launchers are registered by the first activity only.
        Object first = PluginManager.b;
        Object launcher = PluginManager.d;
        launch();
        assertSame(first, PluginManager.b);
        assertSame(launcher, PluginManager.d);
    }

    @Test
    public void grantedPermissionsAreNotRequestedAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void finishingPausesStopsAndAnswersWaitingCallers() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AtomicReference<Object> answer = new AtomicReference<>();
        activity.pendingCallbacks.add((C1.Function1) value -> {
            answer.set(value);
            return null;
        });
        NativeLog.clear();

        controller.pause().stop().destroy();

        List<String> calls = NativeLog.calls();
        assertEquals(Arrays.asList("pause", "stop"), calls);
        assertEquals("denied", answer.get());
        assertTrue(activity.pendingCallbacks.isEmpty());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MicCaptureService.class.getName(), stopped.getComponent().getClassName());
    }
}
