package app.util;

/**
 * Base of the flag types: each instance stands for a set of bits, with a name when it is one of the
 * type's named values. Instances combine by bits, and equal bits make equal instances.
 *
 * @param <T> the flag type itself
 */
public abstract class Combiner<T extends Combiner<T>> {

    private final int value;
    private final String name;

    /**
     * A null name marks an unnamed combination, which toString spells out from its bits.
     */
    protected Combiner(final int value, final String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * The named values of the type, in the order their names are searched and listed.
     */
    protected abstract T[] getValues();

    /**
     * The instance of the type for the given bits.
     */
    protected abstract T byValue(int value);

    /** Same as {@link #getValue()}. */
    public final int value() {
        return getValue();
    }

    public final int getValue() {
        return value;
    }

    /**
     * The instance with the bits of this and the other.
     */
    public final T combine(final T other) {
        // byValue decides which instance stands for the new bits.
        return byValue(value | other.getValue());
    }

    /**
     * The instance with the bits that this and the other have in common.
     */
    public final T and(final T other) {
        return byValue(value & other.getValue());
    }

    /**
     * The instance with every bit that this does not have.
     */
    public final T not() {
        // Also sets bits that no named value uses: the complement of 1 is -2.
        return byValue(~value);
    }

    /**
     * The union of two flag values; either may be null.
     */
    public static <T extends Combiner<T>> T combine(final T first, final T second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.combine(second);
    }

    /**
     * The bits of flags without those of removed; either may be null.
     */
    public static <T extends Combiner<T>> T remove(final T flags, final T removed) {
        if (flags == null || removed == null) {
            return flags;
        }
        // Example: 0b0111 without 0b0010 gives 0b0101.
        return flags.byValue(flags.getValue() & ~removed.getValue());
    }

    /**
     * The name, or for an unnamed combination the names of the named single values it holds,
     * separated by ", ".
     */
    @Override
    public String toString() {
        if (name != null) {
            return name;
        }
        final StringBuilder result = new StringBuilder();
        int rest = value;
        for (final T item : getValues()) {
            final int bits = item.getValue();
            // Only named values of exactly one bit are listed; zero and multi-bit values are
            // skipped even when covered.
            if (bits != 0 && Integer.bitCount(bits) == 1 && (value & bits) == bits) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(item);
                rest &= ~bits;
            }
        }
        // Leftover bits print as a number: bits 1 and 8 with only 1 named A print "A, 8", and no
        // match prints the value itself.
        if (rest != 0 || result.length() == 0) {
            if (result.length() > 0) {
                result.append(", ");
            }
            result.append(rest);
        }
        return result.toString();
    }

    @Override
    public boolean equals(final Object other) {
        // The name is ignored, so a named value equals an unnamed instance with the same bits.
        return other != null && other.getClass() == getClass() && ((Combiner<?>) other).value == value;
    }

    @Override
    public int hashCode() {
        // The bits serve as the hash, matching equals.
        return value;
    }
}
