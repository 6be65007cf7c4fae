/*
 * A Runnable that tears down recognizer state held in the given holder. Kind 0 calls
 * PlatformStt.destroyRecognizerHolder, and any other kind calls destroyCheckRecognizer.
 */
package dev.hext.aural;

import kotlin.jvm.internal.Ref;

public final class PlatformSttTask implements Runnable {
    public final int kind;

    public final Ref.ObjectRef holder;

    public PlatformSttTask(Ref.ObjectRef holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PlatformStt.destroyRecognizerHolder(this.holder);
                break;
            default:
                PlatformStt.destroyCheckRecognizer(this.holder);
                break;
        }
    }
}
