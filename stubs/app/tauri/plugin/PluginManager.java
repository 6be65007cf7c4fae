/* Stand-in for the Tauri plugin manager's statics: the manager, the activity that registered the
 * launchers, the loaded plugin handles by name (none ship, so it stays empty) and the
 * permission-request launcher. */
package app.tauri.plugin;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();
    public static Activity activity;
    public static final Map plugins = new LinkedHashMap();
    public static androidx.activity.result.ActivityResultLauncher permissionLauncher;

    private PluginManager() {
    }
}
