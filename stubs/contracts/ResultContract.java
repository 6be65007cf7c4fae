/* Stand-in for AndroidX ActivityResultContract: how an input becomes an intent, and the result
 * intent an output; a result known at once skips the launch. kind tells a contract family's
 * members apart. */
package contracts;

import android.content.Intent;

import compat.HostContext;

public abstract class ResultContract {
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    public abstract Intent createIntent(HostContext host, Object input);

    public ImmediateResult getSynchronousResult(HostContext host, Object input) {
        return null;
    }

    public abstract Object parseResult(Intent intent, int resultCode);

    public static final class ImmediateResult {
        public final Object value;

        public ImmediateResult(Object value) {
            this.value = value;
        }
    }
}
