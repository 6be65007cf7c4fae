/* Stand-in for Kotlin's closeFinally: closes after a failure, keeping the failure primary. */
package cleanup;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class Closing {
    private Closing() {
    }

    public static void closeAfter(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
