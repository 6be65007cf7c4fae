package dev.hext.aural;

/**
 * Runs one of the PlatformStt or MicCaptureService actions on the given
 * target; action picks which.
 */
public final class ServiceActionTask
        implements Runnable {
    public final int action;
    public final Object target;

    public ServiceActionTask(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override

    public final void run() {
        // Actions 0 and 1 cast target to D1.h. Any other value casts it to MicCaptureService, and
        // a mismatched target throws ClassCastException.
        switch (action) {
            case 0: {
                PlatformStt.destroyCheckRecognizer((D1.h) target);
                break;
            }
            case 1: {
                PlatformStt.destroyRecognizerHolder((D1.h) target);
                break;
            }
            default: MicCaptureService.stopSelfOnMainThread((MicCaptureService) target);
        }
    }
}
