/* Stand-in for the minified Kotlin int progression iterator: i step, j last, k hasNext, l next. */
package H1;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class b_2 implements Iterator<Integer> {
    public final int i;
    public final int j;
    public boolean k;
    public int l;

    public b_2(int first, int last, int step) {
        this.i = step;
        this.j = last;
        this.k = step > 0 ? first <= last : first >= last;
        this.l = this.k ? first : last;
    }

    @Override
    public boolean hasNext() {
        return k;
    }

    @Override
    public Integer next() {
        int value = l;
        if (value == j) {
            if (!k) {
                throw new NoSuchElementException();
            }
            k = false;
        } else {
            l = value + i;
        }
        return value;
    }
}
