/*
 * A Runnable that applies one window setting to the activity. Kind 0 calls
 * MicBridge.applyLightBars, and any other kind calls MicBridge.applyImmersive, each with the
 * stored flag.
 */
package dev.hext.aural;

public final class MicBridgeTask implements Runnable {
    public final int kind;
    public final boolean enabled;

    public final MainActivity activity;

    public MicBridgeTask(MainActivity mainActivity, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        // This is the on/off value passed to whichever MicBridge method the kind selects.
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        boolean enabled = this.enabled;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                MicBridge.runSetLightBars(mainActivity, enabled);
                break;
            default:
                MicBridge.runSetImmersive(mainActivity, enabled);
                break;
        }
    }
}
