/*
 * Lifecycle observer that walks every handle in the static PluginManager.plugins on resume, pause
 * and stop, and reads each handle's plugin field. No method is called on the plugin.
 */
package dev.hext.aural;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;

/**
 * Reads the same static PluginManager.plugins as TauriActivity, so handles visible there are
 * visited in onResume, onPause and onStop too.
 */
public final class TauriLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public final void onResume(LifecycleOwner owner) {
        // The cast treats every value as a PluginHandle, so any other type throws
        // ClassCastException here.
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.plugins.values()) {
            Plugin plugin = handle.plugin;
        }
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.plugins.values()) {
            Plugin plugin = handle.plugin;
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.plugins.values()) {
            Plugin plugin = handle.plugin;
        }
    }
}
