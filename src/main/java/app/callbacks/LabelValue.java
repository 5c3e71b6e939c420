/*
 * Immutable pair of trimmed strings; key must be non-null, while a null value becomes an empty
 * string.
 */
package app.callbacks;

public final class LabelValue
{
    public final String key;

    public final String value;

    public LabelValue(final String key, final String value)
    {
        this.key = key.trim();
        this.value = value == null ? "" : value.trim();
    }
}
