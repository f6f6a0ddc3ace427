package app.work;

/*
 * A 2-element tuple of a key and a value.
 */
public final class NamePair {
    public final String key;
    public final String value;

    public NamePair(String key, String value) {
        // Only the value is checked; a null key is accepted and kept as is.
        if (value == null) {
            throw new NullPointerException();
        }
        this.key = key;
        this.value = value;
    }
}
