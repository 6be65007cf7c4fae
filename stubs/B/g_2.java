/* Stand-in for the minified Kotlin string-template helper: appends two parts, returns the text. */
package B;

public final class g_2 {
    private g_2() {
    }

    public static String j(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
