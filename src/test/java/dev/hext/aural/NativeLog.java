/*
 * Captures everything written to System.out once this class is loaded, still passing it on to the
 * original stream, and turns the captured text into the list of native calls the tests compare.
 * Output printed before the first use of NativeLog is not captured.
 */
package dev.hext.aural;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Collects the lines that the native stand-in prints through System.out. */
final class NativeLog {
    private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private static final PrintStream original = System.out;

    static {
        // The tee is installed once, when the class first loads, and stays in place for the rest
        // of the run.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public synchronized void write(int b) {
                captured.write(b);
                original.write(b);
            }

            @Override
            public synchronized void write(byte[] bytes, int offset, int length) {
                captured.write(bytes, offset, length);
                original.write(bytes, offset, length);
            }
        }, true));
    }

    /** Forgets what was printed so far. */
    static void clear() {
        synchronized (captured) {
            captured.reset();
        }
    }

    /** The native calls printed since the last clear, without the "native: " prefix. */
    static List<String> calls() {
        String text;
        synchronized (captured) {
            text = new String(captured.toByteArray(), StandardCharsets.UTF_8);
        }
        List<String> calls = new ArrayList<>();
        // Only lines with the prefix count, so other printed output can mix in without changing
        // the list.
        for (String line : text.split("\n")) {
            if (line.startsWith("native: ")) {
                calls.add(line.substring("native: ".length()));
            }
        }
        return calls;
    }
}
