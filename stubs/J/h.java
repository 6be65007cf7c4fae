/* Stand-in for the callbacks of TauriActivity's launchers (kind 2: activity results, kind 3:
 * permission results), which hand a result to the plugins; no plugins ship, so the loaded
 * handles are only visited. */
package J;

import java.util.Collection;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

public final class h implements androidx.activity.result.ActivityResultCallback {
    public final int kind;

    public h(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        for (PluginHandle handle : (Collection<PluginHandle>) PluginManager.c.values()) {
            Plugin plugin = handle.a;
        }
    }
}
