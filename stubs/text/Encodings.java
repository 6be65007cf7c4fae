/* Stand-in for Kotlin's default charset (kotlin.text.Charsets.UTF_8). */
package text;

import java.nio.charset.Charset;

public final class Encodings {
    public static final Charset DEFAULT = kotlin.text.Charsets.UTF_8;

    private Encodings() {
    }
}
