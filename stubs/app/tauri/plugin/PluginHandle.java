/* Stand-in for the Tauri handle of one loaded plugin. */
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin plugin;

    public PluginHandle(Plugin plugin) {
        this.plugin = plugin;
    }
}
