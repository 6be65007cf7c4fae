/* Stand-in for the Tauri plugin manager's statics: a the manager, b the activity that registered
 * the launchers, c the loaded plugin handles by name (none ship, so it stays empty), d the
 * permission-request launcher. */
package app.tauri.plugin;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    public static Activity b;
    public static final Map c = new LinkedHashMap();
    public static androidx.activity.result.ActivityResultLauncher d;

    private PluginManager() {
    }
}
