/* Stand-in for the minified Kotlin runtime's lambda base (kotlin.jvm.internal.Lambda). */
package D1;

public abstract class Lambda extends kotlin.jvm.internal.Lambda {
    public Lambda(int arity) {
        super(arity);
    }
}
