/* Stand-in for the Tauri plugin base; no plugins ship with the app. */
package app.tauri.plugin;

public abstract class Plugin {
}
