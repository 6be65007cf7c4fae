/* Stand-in for the minified Kotlin function type of arity 1. */
package C1;

public interface Function1 {
    Object invoke(Object value);
}
