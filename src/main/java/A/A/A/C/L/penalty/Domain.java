package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

/**
 * An axis-parallel segment: an {@link Interval} along one axis at a fixed coordinate of the other
 * axis. A horizontal domain spans x values at the y value {@link #getValue()}, a vertical one spans
 * y values at that x value. Immutable.
 */
public class Domain {

    private final Interval range;
    private final double value;
    private final boolean horizontal;

    /**
     * Creates the domain between two values (in any order) at the given coordinate.
     */
    public Domain(double from, double to, double value, boolean horizontal) {
        this(new Interval(from, to), value, horizontal);
    }

    public Domain(@Nonnull Interval range, double value, boolean horizontal) {
        this.range = range;
        this.value = value;
        this.horizontal = horizontal;
    }

    /**
     * @return the spanned values along the domain's axis
     */
    @Nonnull
    public Interval getInterval() {
        return range;
    }

    @Nonnull
    public Interval getRange() {
        return range;
    }

    /**
     * @return the fixed coordinate of the other axis
     */
    public double getValue() {
        return value;
    }

    public double getCoordinate() {
        return value;
    }

    public double getMin() {
        return range.getMin();
    }

    public double getMax() {
        return range.getMax();
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean isVertical() {
        return !horizontal;
    }

    @Override
    public String toString() {
        return (horizontal ? "H" : "V") + range + "@" + value;
    }
}
