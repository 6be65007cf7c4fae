/* Stand-in for the minified Kotlin int progression (first..last step n); l is the empty range. */
package H1;

import java.util.Iterator;

public final class c_2 implements Iterable<Integer> {
    public static final c_2 l = new c_2(1, 0, 1);

    public final int first;
    /** The last value the progression really reaches, as Kotlin computes it. */
    public final int last;
    public final int step;

    public c_2(int first, int last, int step) {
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
        return new b_2(first, last, step);
    }
}
