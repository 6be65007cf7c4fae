/* Stand-in for the minified Kotlin ArrayAsCollection: a read-only collection view of an array. */
package u1;

import java.util.AbstractList;

public final class d_2 extends AbstractList {
    public final Object[] values;
    /** Whether the array came from a vararg call, so toArray may not hand it out as it is. */
    public final boolean isVarargs;

    public d_2(Object[] values, boolean isVarargs) {
        this.values = values;
        this.isVarargs = isVarargs;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
