/*
 * Holds the state of one pending PlatformStt support check. When run, it passes that state to
 * PlatformStt.checkSupport$settle along with a callback object built from errorCode.
 */
package dev.hext.aural;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Settles a support check with the given error code; variant picks the callback. */
public final class SupportCheckTask implements Runnable {
    /**
     * A value of 0 picks the $1$1 callback class, and every other value falls to default and picks
     * $1$3.
     */
    public final int variant;
    public final int errorCode;
    /**
     * The settled flag, response, startedAt and latch go to checkSupport$settle unchanged in both
     * branches, so only the callback differs.
     */
    public final AtomicBoolean settled;
    public final JSONObject response;
    public final long startedAt;
    public final CountDownLatch latch;
    
    /**
     * The parameter order differs from the field order, and variant comes last.
     */
    public SupportCheckTask(int errorCode, AtomicBoolean settled, JSONObject response, long startedAt, CountDownLatch latch, int variant) {
        this.variant = variant;
        this.errorCode = errorCode;
        this.settled = settled;
        this.response = response;
        this.startedAt = startedAt;
        this.latch = latch;
    }
    
    @Override
    public final void run() {
        switch (variant) {
            case 0: {
                PlatformStt$checkSupport$1$1$onError$1$1 callback = new PlatformStt$checkSupport$1$1$onError$1$1(errorCode);
                PlatformStt.checkSupport$settle(settled, response, startedAt, latch, callback); break;
            } default: {
                PlatformStt$checkSupport$1$3$onError$1$1 callback = new PlatformStt$checkSupport$1$3$onError$1$1(errorCode);
                PlatformStt.checkSupport$settle(settled, response, startedAt, latch, callback);
            }
        }
    }
}
