package util;

/**
 * Small name builders: a number between two texts, and the position of a one-based state.
 */
public final class ApkFileNames {

    public static String concat(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }

    public static String buildName(int number, String prefix, String suffix) {
        return concat(number, prefix, suffix);
    }

    /**
     * States are numbered from 1; 0 means no state and has no position.
     */
    public static int ordinal(int state) {
        if (state == 0) {
            throw new NullPointerException("No screen state");
        }
        return state - 1;
    }
}
