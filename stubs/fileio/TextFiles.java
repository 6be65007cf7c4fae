/* Stand-in for Kotlin's File.readText(): the whole file as UTF-8 text. */
package fileio;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class TextFiles {
    private TextFiles() {
    }

    public static String read(File file) throws IOException {
        return FilesKt.readText(file, Charsets.UTF_8);
    }
}
