/* Stand-in for Kotlin's FileTreeWalk: a directory and everything below it, in the given order
 * (bottom-up gives children before their directory). Hands on to kotlin-stdlib. */
package walk;

import java.io.File;

import kotlin.io.FileTreeWalk;
import kotlin.io.FilesKt;

public final class FileTree {
    final FileTreeWalk walk;

    public FileTree(File root, WalkDirection direction) {
        this.walk = FilesKt.walk(root, direction.kotlinDirection);
    }
}
