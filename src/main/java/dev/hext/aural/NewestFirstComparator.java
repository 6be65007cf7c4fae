/*
 * Sorts Recording entries by their modified time, newest first.
 */
package dev.hext.aural;

import java.util.Comparator;

public final class NewestFirstComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      Long secondModified = ((BackupPolicy.Recording)second).modified;
      Long firstModified = ((BackupPolicy.Recording)first).modified;
      // Comparing second to first reverses the natural order, so a value of 200 sorts before 100.
      return secondModified == firstModified ? 0 : secondModified.compareTo(firstModified);
   }
}
