package dev.hext.aural;

import androidx.lifecycle.u_2;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;

/**
 * Reads the same static PluginManager.c as TauriActivity, so handles visible there are visited in
 * a, d and f too.
 */
public final class TauriLifecycleObserver implements androidx.lifecycle.f_2 {
    @Override
    public final void a(u_2 owner) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override
    public final void d(u_2 owner) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }

    @Override
    public final void f(u_2 owner) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }
}
