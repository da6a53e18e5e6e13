package app.graph.style.node;

/**
 * An immutable pair of values, such as the left and right end of the free part of a row.
 */
class Interval<TFirst, TSecond> {

    /**
     * Named upper and lower, but they hold the first and second value given to the constructor, in
     * that order.
     */
    private final TFirst upper;
    private final TSecond lower;

    Interval(TFirst upper, TSecond lower) {
        this.upper = upper;
        this.lower = lower;
    }

    /**
     * The first value.
     */
    public final TFirst getUpper() {
        return upper;
    }

    /**
     * The second value.
     */
    public final TSecond getLower() {
        return lower;
    }
}
