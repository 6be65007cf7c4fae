package dev.hext.aural;

import androidx.activity.result.contract.ActivityResultContracts;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;

/**
 * Stores itself in the static PluginManager.b, so only the first instance to reach onCreate runs
 * the k calls below.
 */
public abstract class TauriActivity extends WryActivity {
    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.addObserver(new TauriLifecycleObserver());

        // registration happens only once, for the first activity
        if (PluginManager.b != null) {
            return;
        }
        // Set before the registerForActivityResult calls. Nothing in this class clears it, so every later instance returns
        // at the check above.
        PluginManager.b = this;

        this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new J.h(2));

        this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new J.h(2));

        // Only this third launcher is kept. The first two are discarded.
        PluginManager.d = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new J.h(3));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    public final PluginManager getPluginManager() {
        // Static field, so every instance returns the same PluginManager.
        return PluginManager.a;
    }
}
