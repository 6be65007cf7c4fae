/*
 * Base of the app's activity: loads the native library, is the owner of its own lifecycle (i),
 * which it reports to WryLifecycleObserver and every other registered observer, and owns the
 * activity result registry (q) through which its launchers get their answers. The native side
 * creates the web view and hands it over through setWebView.
 */
package dev.hext.aural;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleOwner;

import a.k_2;

import c.b_2;
import c.f_2;

import contracts.ResultContract;

public abstract class WryActivity extends Activity implements LifecycleOwner {
    static {
        System.loadLibrary("aural");
    }

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final k_2 q = new k_2(this);
    private int nextLauncher = 0;
    private boolean created;

    public abstract boolean isEnabled();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /** Registers a launcher with this activity's result registry. */
    public final f_2 k(ResultContract contract, b_2 callback) {
        return q.c("activity_rq#" + nextLauncher++, contract, callback);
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
        if (!q.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent answer = new Intent()
                .putExtra(W.F_2.EXTRA_PERMISSIONS, permissions)
                .putExtra(W.F_2.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
        q.dispatchResult(requestCode, RESULT_OK, answer);
    }
}
