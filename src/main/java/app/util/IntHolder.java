package app.util;

/**
 * A mutable box for one int, used as an out parameter.
 */
public final class IntHolder {

    public int value;

    /**
     * The value starts at 0 until set.
     */
    public IntHolder() {
    }

    public IntHolder(final int value) {
        this.value = value;
    }
}
