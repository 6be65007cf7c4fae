/* Stand-in for Kotlin's FileWalkDirection. */
package walk;

import kotlin.io.FileWalkDirection;

public enum WalkDirection {
    TOP_DOWN(FileWalkDirection.TOP_DOWN),
    BOTTOM_UP(FileWalkDirection.BOTTOM_UP);

    final FileWalkDirection kotlinDirection;

    WalkDirection(FileWalkDirection kotlinDirection) {
        this.kotlinDirection = kotlinDirection;
    }
}
