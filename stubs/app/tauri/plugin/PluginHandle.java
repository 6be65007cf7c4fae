/* Stand-in for the Tauri handle of one loaded plugin (field a). */
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin a;

    public PluginHandle(Plugin plugin) {
        this.a = plugin;
    }
}
