package app.core;

public abstract class StringInterleaver {

    /**
     * Interleaves two strings.
     * String 1 should always be of same or greater length than String 2.
     *
     * @param str1 a string
     * @param str2 another string
     * @return interleave(str1, str2)
     */
    public static String interleave(String str1, String str2) {

        int gap = str1.length() - str2.length();
        // str1 may be at most one character longer than str2. For example, "abc" and "xy" give
        // "axbyc".
        if (gap < 0 || gap > 1) throw new IllegalArgumentException("Invalid input received");
        StringBuilder stringBuilder = new StringBuilder(str1.length() + str2.length());

        for (int i = 0; i < str1.length(); i++) {
            stringBuilder.append(str1.charAt(i));
            // This guard skips the last step when str1 is one character longer.
            if (str2.length() > i) stringBuilder.append(str2.charAt(i));
        }

        return stringBuilder.toString();
    }
}
