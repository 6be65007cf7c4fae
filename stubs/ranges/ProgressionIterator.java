/* Stand-in for Kotlin's int progression iterator, whose state its callers step
 * themselves. */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ProgressionIterator implements Iterator<Integer> {
    public final int step;
    public final int last;
    /**
     * Public and writable, unlike Kotlin's private fields, so writes here change what next()
     * yields.
     */
    public boolean hasNext;
    public int next;

    public ProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = this.hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        int value = next;
        if (value == last) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            next = value + step;
        }
        return value;
    }
}
