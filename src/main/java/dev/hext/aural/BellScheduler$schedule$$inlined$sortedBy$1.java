package dev.hext.aural;

import java.util.Comparator;

/**
 * Orders bell indices by their time in times, earliest first; times 300, 100 put index 1 before
 * index 0.
 */
public final class BellScheduler$schedule$$inlined$sortedBy$1<T> implements Comparator {
   public final long[] $times$inlined;

   public BellScheduler$schedule$$inlined$sortedBy$1(long[] times) {
      this.$times$inlined = times;
   }

   @Override
   public final int compare(Object first, Object second) {
      Long firstTime = Long.valueOf(this.$times$inlined[((Number)first).intValue()]);
      Long secondTime = Long.valueOf(this.$times$inlined[((Number)second).intValue()]);
      return firstTime == secondTime ? 0 : ((Comparable)firstTime).compareTo(secondTime);
   }
}
