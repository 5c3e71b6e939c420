package app.analysis;

/**
 * The string joins the screens build titles and preference keys with.
 */
public final class StringUtils {

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String join(String first, String separator, String second) {
        return first + separator + second;
    }

    public static String prefixKey(String prefix, String key) {
        return prefix + key;
    }
}
