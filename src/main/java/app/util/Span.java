package app.util;

import java.util.Objects;

/**
 * The tag of a snap guide: the item the guide belongs to and its direction flag. Tags of the same
 * item and flag are equal, so the guides they mark count as one.
 */
public final class Span {

    private final Object item;

    private final boolean flag;

    private Span(final Object item, final boolean flag) {
        this.item = item;
        this.flag = flag;
    }

    /**
     * The result is typed Object, so callers can only compare and hash it.
     */
    public static Object create(final Object item, final boolean flag) {
        return new Span(item, flag);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Span && ((Span) other).flag == flag && Objects.equals(((Span) other).item, item);
    }

    @Override
    public int hashCode() {
        // Doubling and adding the flag bit gives the two flags of one item different hashes.
        // Overflow wraps harmlessly.
        return Objects.hashCode(item) * 2 + (flag ? 1 : 0);
    }
}
