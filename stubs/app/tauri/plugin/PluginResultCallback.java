/* Stand-in for the callbacks of TauriActivity's launchers (kind 2: activity results, kind 3:
 * permission results), which hand a result to the plugins; no plugins ship, so the loaded
 * handles are only visited. */
package app.tauri.plugin;

import androidx.activity.result.ActivityResultCallback;

import java.util.Collection;

public final class PluginResultCallback implements ActivityResultCallback {
    public final int kind;

    public PluginResultCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.plugins.values()) {
            Plugin plugin = handle.plugin;
        }
    }
}
