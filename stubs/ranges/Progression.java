/* Stand-in for Kotlin's int progression (first..last step n); EMPTY is the empty range. */
package ranges;

import java.util.Iterator;

public final class Progression implements Iterable<Integer> {
    public static final Progression EMPTY = new Progression(1, 0, 1);

    public final int first;
    /** The last value the progression really reaches, as Kotlin computes it. */
    public final int last;
    public final int step;

    public Progression(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = first;
        this.step = step;
        if (step > 0 && first < last) {
            last -= (int) Math.floorMod((long) last - first, (long) step);
        } else if (step < 0 && first > last) {
            last += (int) Math.floorMod((long) first - last, (long) -step);
        }
        this.last = last;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new ProgressionIterator(first, last, step);
    }
}
