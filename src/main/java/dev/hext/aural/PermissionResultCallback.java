/*
 * Delivers a permission answer to a thread blocked in MicBridge.micPermission by storing the state
 * string and then releasing its latch.
 */
package dev.hext.aural;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class PermissionResultCallback extends Lambda implements Function1 {
    public final AtomicReference answer;

    public final CountDownLatch latch;

    public PermissionResultCallback(AtomicReference atomicReference, CountDownLatch countDownLatch) {
        super(1);
        this.answer = atomicReference;
        this.latch = countDownLatch;
    }

    @Override
    public Object invoke(Object obj) {
        // The generic entry casts to String and returns Unit.
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(String state) {
        Intrinsics.checkNotNullParameter(state, "state");
        // The answer is set before countDown, so the waiter reads it once await returns.
        this.answer.set(state);
        this.latch.countDown();
    }
}
