/* Stand-in for the minified Kotlin function type of arity 0. */
package C1;

public interface Function0 {
    Object invoke();
}
