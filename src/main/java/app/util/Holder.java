package app.util;

/**
 * A mutable box for one value, used as an out parameter.
 */
public final class Holder<T> {

    /**
     * Public and mutable so the callee can write the result straight into it.
     */
    public T value;

    public Holder() {
    }

    public Holder(final T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
