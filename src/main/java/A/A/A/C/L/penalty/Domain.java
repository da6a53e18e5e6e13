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
     * Only the package constructor sets this flag. Both public constructors leave it false.
     */
    private final boolean start;

    /**
     * Creates the domain between two values (in any order) at the given coordinate.
     */
    public Domain(double from, double to, double value, boolean horizontal) {
        this(new Interval(from, to), value, horizontal);
    }

    public Domain(@Nonnull Interval range, double value, boolean horizontal) {
        this(range, value, horizontal, false);
    }

    /**
     * Creates a side of a cell; {@code start} tells whether it is the side at the cell's least
     * coordinate (its top or left side).
     */
    Domain(@Nonnull Interval range, double value, boolean horizontal, boolean start) {
        this.range = range;
        this.value = value;
        this.horizontal = horizontal;
        this.start = start;
    }

    /**
     * Whether the domain is the top or left side of the cell it was taken from (for a border of
     * two cells, of the cell that is left through it); false for a domain of no cell.
     */
    public boolean isStart() {
        return start;
    }

    /**
     * The length of the spanned values.
     */
    public double getLength() {
        return range.getLength();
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

    /**
     * Whether both domains run the same way at about the same coordinate over about the same
     * values.
     */
    public boolean approxEquals(@Nonnull Domain other) {
        // The coordinate tolerance is an absolute 1e-6. How close the ranges must be is decided by
        // Interval.approxEquals.
        return horizontal == other.horizontal && Math.abs(value - other.value) < 1e-6
            && range.approxEquals(other.range);
    }

    /**
     * Whether the values of this domain hold all the values of the other.
     */
    public boolean contains(@Nonnull Domain other) {
        return range.containsInterval(other.range);
    }

    /**
     * Whether the domain, as a segment, touches the box.
     */
    public static boolean intersects(@Nonnull app.graph2.Rect box, @Nonnull Domain domain) {
        // A vertical domain becomes a zero-width box at x = value, and a horizontal one a
        // zero-height box. The test counts shared edges as touching. Example: a vertical domain at
        // x 5 over y 0..10 touches the box x 5..8, y 10..12 at (5, 10).
        double minX = domain.horizontal ? domain.getMin() : domain.value;
        double maxX = domain.horizontal ? domain.getMax() : domain.value;
        double minY = domain.horizontal ? domain.value : domain.getMin();
        double maxY = domain.horizontal ? domain.value : domain.getMax();
        return minX <= box.getMaxX() && maxX >= box.getMinX() && minY <= box.getMaxY() && maxY >= box.getMinY();
    }

    /**
     * Whether the values of the two domains overlap by at least the given distance.
     */
    public boolean overlaps(@Nonnull Domain other, double distance) {
        return range.overlapsWithin(other.range, distance);
    }

    /**
     * The shared values of the two domains at the second one's coordinate, null when they share
     * none.
     */
    public static Domain intersect(@Nonnull Domain first, @Nonnull Domain second) {
        Interval shared = Interval.intersect(first.range, second.range);
        // The result takes its coordinate, direction and start flag from the second domain only,
        // so swapping the arguments can change it. Example: ranges 0..10 and 4..20 share 4..10.
        return shared != null ? new Domain(shared, second.value, second.horizontal, second.start) : null;
    }

    /**
     * How far a path has to travel from the middle of this domain to the middle of the other:
     * along both axes, the cost of bending from one to the other.
     */
    public double bendCost(@Nonnull Domain other) {
        // This is the Manhattan distance between the midpoints. Example: horizontal 0..10 at y 0
        // has midpoint (5, 0), and vertical 0..4 at x 10 has midpoint (10, 2), so the cost is 5 +
        // 2 = 7.
        double x1 = horizontal ? range.getCenter() : value;
        double y1 = horizontal ? value : range.getCenter();
        double x2 = other.horizontal ? other.range.getCenter() : other.value;
        double y2 = other.horizontal ? other.value : other.range.getCenter();
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * Whether the two domains share a point: they lie on one line and their ranges meet, or they
     * stand across each other and meet where one ends on the other.
     */
    public boolean connectsTo(@Nonnull Domain other) {
        final double eps = 1e-6;
        if (horizontal == other.horizontal) {
            // On one line, ranges that only touch end to end still connect, within eps.
            return Math.abs(value - other.value) <= eps
                && range.getMin() <= other.range.getMax() + eps
                && other.range.getMin() <= range.getMax() + eps;
        }
        // Across each other, each domain's coordinate must fall inside the other's range widened
        // by eps. Example: horizontal 0..10 at y 3 and vertical 3..8 at x 10 meet at (10, 3).
        return other.value >= range.getMin() - eps && other.value <= range.getMax() + eps
            && value >= other.range.getMin() - eps && value <= other.range.getMax() + eps;
    }
}
