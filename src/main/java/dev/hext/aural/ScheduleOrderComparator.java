/*
 * Orders indexes by the times stored at those positions in the shared array, earliest first; for
 * example, times {30, 10} put index 1 before index 0.
 */
package dev.hext.aural;

import java.util.Comparator;

public final class ScheduleOrderComparator implements Comparator {
   public final long[] times;

   public ScheduleOrderComparator(long[] times) {
      this.times = times;
   }

   @Override
   public final int compare(Object first, Object second) {
      // Each element must be a Number that is a valid index into times, or the lookup throws.
      Long firstTime = Long.valueOf(this.times[((Number)first).intValue()]);
      Long secondTime = Long.valueOf(this.times[((Number)second).intValue()]);
      // Equal times still yield 0 through compareTo when the boxed references differ.
      return firstTime == secondTime ? 0 : firstTime.compareTo(secondTime);
   }
}
