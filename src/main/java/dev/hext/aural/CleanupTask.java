/*
 * A Runnable that performs one shutdown call, chosen by kind. Kind 0 destroys a
 * PlatformStt.Stream's recognizer, and any other kind stops the given MicCaptureService through
 * stopSelfOnMainThread.
 */
package dev.hext.aural;

public final class CleanupTask implements Runnable {
    public final int kind;

    public final Object target;

    public CleanupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PlatformStt.destroyStreamRecognizer((PlatformStt.Stream) this.target);
                break;
            default:
                MicCaptureService.stopSelfOnMainThread((MicCaptureService) this.target);
                break;
        }
    }
}
