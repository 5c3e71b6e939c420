/*
 * Holds four strings, with the first one never null.
 */
package app.callbacks;

public final class FourStrings {
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    public FourStrings(String first, String second, String third, String fourth) {
        // Only the first value is replaced by an empty string on null; the other three are kept as
        // given.
        this.first = first == null ? "" : first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
