/*
 * Base of the app's activity: loads the native library, is the owner of its own lifecycle
 * (lifecycleRegistry), which it reports to WryLifecycleObserver and every other registered
 * observer, and owns the activity result registry (activityResultRegistry) through which its
 * launchers get their answers: a result known at once is handed back straight away, a permission
 * request goes to requestPermissions and any other contract's intent to startActivityForResult.
 * The native side creates the web view and hands it over through setWebView.
 */
package dev.hext.aural;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleOwner;

public abstract class WryActivity extends Activity implements LifecycleOwner {
    static {
        System.loadLibrary("aural");
    }

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry() {
        @Override
        public <I, O> void onLaunch(int requestCode, ActivityResultContract<I, O> contract, I input,
                ActivityOptionsCompat options) {
            ActivityResultContract.SynchronousResult<O> immediate = contract.getSynchronousResult(WryActivity.this, input);
            if (immediate != null) {
                dispatchResult(requestCode, immediate.getValue());
                return;
            }
            Intent intent = contract.createIntent(WryActivity.this, input);
            if (RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS), requestCode);
            } else {
                startActivityForResult(intent, requestCode);
            }
        }
    };
    private int nextLauncher = 0;
    private boolean created;

    public abstract boolean isEnabled();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /** Registers a launcher with this activity's result registry. */
    public final ActivityResultLauncher registerForActivityResult(ActivityResultContract contract, ActivityResultCallback callback) {
        return activityResultRegistry.register("activity_rq#" + nextLauncher++, contract, callback);
    }

    /** Called by the native side with the web view it created. */
    public void setWebView(RustWebView webView) {
        setContentView(webView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.addObserver(WryLifecycleObserver.INSTANCE);
    }

    // ON_CREATE goes out once the whole onCreate chain has run, as AndroidX reports it.
    @Override
    protected void onStart() {
        super.onStart();
        if (!created) {
            created = true;
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent answer = new Intent()
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
        activityResultRegistry.dispatchResult(requestCode, RESULT_OK, answer);
    }
}
