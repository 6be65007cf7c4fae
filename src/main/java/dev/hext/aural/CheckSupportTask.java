/*
 * A Runnable that reports a failed support probe. Both kinds wrap the error code in a failure
 * object, one class per kind. They then pass it to PlatformStt.checkSupport$settle together with
 * the same shared flag, result object, probe start time and latch, so the two error paths settle
 * the same check.
 */
package dev.hext.aural;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CheckSupportTask implements Runnable {
    public final int kind;

    /**
     * Shared with the other settle callers of the same check, so they all see one flag.
     */
    public final AtomicBoolean settled;

    public final CountDownLatch latch;

    public final JSONObject result;

    /**
     * The time the probe began, handed to settle unchanged.
     */
    public final long probeStart;

    /**
     * The error code, stored inside the failure object built in run.
     */
    public final int error;

    public CheckSupportTask(int error, AtomicBoolean atomicBoolean, JSONObject jSONObject, long probeStart, CountDownLatch countDownLatch, int kind) {
        this.kind = kind;
        this.error = error;
        this.settled = atomicBoolean;
        this.result = jSONObject;
        this.probeStart = probeStart;
        this.latch = countDownLatch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PlatformStt$checkSupport$1$1$onError$1$1 failure = new PlatformStt$checkSupport$1$1$onError$1$1(this.error);
                PlatformStt.checkSupport$settle(this.settled, this.result, this.probeStart, this.latch, failure);
                break;
            default:
                PlatformStt$checkSupport$1$3$onError$1$1 otherFailure = new PlatformStt$checkSupport$1$3$onError$1$1(this.error);
                PlatformStt.checkSupport$settle(this.settled, this.result, this.probeStart, this.latch, otherFailure);
                break;
        }
    }
}
