/* Stand-in for Kotlin's string-template helper: appends two parts, returns the text. */
package text;

public final class Templates {
    private Templates() {
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
