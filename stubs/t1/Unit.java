/* Stand-in for the minified Kotlin Unit; hands on to kotlin.Unit. */
package t1;

public final class Unit {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;

    private Unit() {
    }
}
