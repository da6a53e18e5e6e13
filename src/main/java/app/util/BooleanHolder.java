package app.util;

/**
 * A mutable box for one boolean, used as an out parameter.
 */
public final class BooleanHolder {

    /**
     * The callee writes the field and the caller reads it after the call; the no-argument form
     * starts false.
     */
    public boolean value;

    public BooleanHolder() {
    }

    public BooleanHolder(final boolean value) {
        this.value = value;
    }
}
