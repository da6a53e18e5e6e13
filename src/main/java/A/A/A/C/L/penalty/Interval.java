package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A finite interval expressed with double bounds. The interval always
 * normalizes ordering (i.e. {@code min <= max}) and offers helper methods
 * for composition (union, intersection, overlap), metric operations and
 * endpoint approximation for floating point data.
 *
 * <p>This class is thread-safe as it is immutable.</p>
 */
public class Interval 
{
    /**
     * min <= max always holds once the constructor has run.
     */
    private final double min;
    private final double max;

    /**
     * Creates new interval between two values. The order of input values
     * is irrelevant as this method will fix that.
     *
     * @param a one endpoint
     * @param b second endpoint
     */
    public Interval(double a, double b) {
        // If either argument is NaN, both bounds become NaN.
        min = Math.min(a, b);
        max = Math.max(a, b);
    }

    /**
     * @return item with minimal value
     */
    public double getMin() {
    	return min;
    }

    /**
     * @return item with maximal value
     */
    public double getMax() {
    	return max;
    }

    /**
     * Returns center point.
     *
     * @return central point
     */
    public double getCenter() {
        // For [2, 6] this gives 4.
        return 0.5 * (min + max);
    }

    /**
     * @return true if supplied value is inside given interval
     */
    public boolean contains(double v) {
        // Both endpoints are inclusive.
        return v >= min && v <= max;
    }

    /**
     * Returns length of interval.
     *
     * @return length of this interval
     */
    public double getLength() {
        return max - min;
    }

    /**
     * See whether supplied interval intersects this interval; touching endpoints count.
     *
     * @param i interval to check
     *
     * @return {@code true} if they intersect
     */
    public final boolean containsInterval(@Nonnull Interval i) {
        // Distance 0 makes touching intervals count: [0, 1] and [1, 2] give true.
        return this.overlapsWithin(i, 0);
    }
    
    /**
     * See whether two intervals overlap by at least the given distance.
     *
     * @param p interval to check
     * @param distance distance
     * 
     * @return {@code true} if the overlap is at least the distance
     */
    public boolean overlapsWithin(@Nonnull Interval p, double distance) {
        // For [0, 10] and [8, 20] the shared part is 2 long, so distance 2 gives true and 3 gives
        // false; a negative distance also accepts a gap of up to that size.
        return min + distance <= p.max && max- distance >= p.min;
    }

    /**
     * @return distance between supplied value and this interval; closest endpoint is taken
     * for reference. If the value is inside then distance is zero.
     */
    public double distanceTo(double v) {
        if (v < min) {
            return min - v;
        } else if (v > max) {
        	return v - max;
        }
        return 0;
    }

    /**
     * Distance between the nearest endpoints, zero when the intervals overlap or touch: [0, 1] and
     * [4, 5] give 3.
     */
    public double gapTo(@Nonnull Interval p) {
        if (max < p.min) {
            return p.min - max;
        } else if (min > p.max) {
            return min - p.max;
        }
        return 0;
    }

    /**
     * See whether this interval lies inside the supplied interval, with a small tolerance.
     *
     * @param i interval to check
     *
     * @return {@code true} if this interval lies inside the supplied one
     */
    public final boolean overlapsInterval(@Nonnull Interval i) {
        // The fixed 1e-6 tolerance absorbs rounding at the endpoints.
        return encloses(i, 1e-6);
    }

    /**
     * Tests if this interval lies inside the supplied interval (with some tolerance).
     *
     * @param i interval to check
     * @param tolerance  tolerance value
     * @return boolean result
     */
    public boolean encloses(@Nonnull Interval i, double tolerance) {
        // With tolerance 1e-6, [1, 2] lies inside [1.0000001, 3].
        return i.min - tolerance <= min &&
                i.max + tolerance >= max;
    }

    /**
     * The end of the interval farther from the value: [2, 8] gives 8 for 3 and 2 for 7.
     */
    public double otherEnd(double v) {
        return Math.abs(v - min) <= Math.abs(v - max) ? max : min;
    }

    /**
     * Bounds supplied value so that it fits in this interval.
     *
     * @param v value to limit
     *
     * @return bounded value
     */
    public double clamp(double v) {
        if (v < min) {
        	return min;
        }
        if (v > max) {
        	return max;
        }
        return v;
    }

    /**
     * See if this interval is to the left of the supplied interval and doesn't overlap.
     * @param i interval
     * @return boolean result indicating this is to the left
     */
    public boolean isBefore(@Nonnull Interval i) {
        // Strict, so touching intervals are neither before nor after each other.
        return max < i.min;
    }

    /**
     * See if this interval is to the right of the supplied interval and doesn't overlap.
     * @param i interval
     * @return boolean result indicating this is to the right
     */
    public boolean isAfter(@Nonnull Interval i) {
        return min > i.max;
    }

    /**
     * <span class="simpleTagLabel">Overrides:</span>
     * {@code toString} in class {@code Object}
     *
     * @return String representation of this instance
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "[" + min + ", " + max + ']';
    }

    /**
     * See if this interval is approximately equal to the supplied interval.
     * @param p interval
     * @return boolean result
     */
    public final boolean approxEquals(@Nonnull Interval p) {
        return approxEquals(p, 1.0e-6);
    }

    /**
     * See if this interval is approximately equal to the supplied interval.
     * @param p interval
     * @param maxDeviation  the maximum deviation allowed.
     * @return boolean result
     */
    public boolean approxEquals(@Nonnull Interval p, double maxDeviation) {
        // Strict comparison: a deviation exactly equal to maxDeviation is not accepted.
        return Math.abs(min - p.min) < maxDeviation && Math.abs(max - p.max) < maxDeviation;
    }

    /**
     * See if two intervals intersect and if they do, return the intersection.
     * @param p1 first interval
     * @param p2 second interval
     * @return the intersection or {@code null}
     */
    @Nullable
    public final static Interval intersect(@Nonnull Interval p1, @Nonnull Interval p2) {
        // Touching intervals yield a zero-length interval, not null.
        if (!p1.overlapsWithin(p2, 0)) {
            return null;
        }

        return new Interval(Math.max(p1.min, p2.min), Math.min(p1.max, p2.max));
    }

    /**
     * Return interval that encompasses both the supplied intervals.
     * @param p1 first interval
     * @param p2 second interval
     * @return the union
     */
    @Nonnull
    public final static Interval union(@Nonnull Interval p1, @Nonnull Interval p2) {
        return new Interval(Math.min(p1.min, p2.min), Math.max(p1.max, p2.max));
    }

    /**
     * Returns interval that encompasses original interval and supplied value. If original interval contains
     * this value result is same as original interval. Otherwise a new interval is created
     *
     * @param p interval
     * @param v value
     *
     * @return interval containing value
     */
    @Nonnull
    public final static Interval extend(@Nonnull Interval p, double v) {
        return new Interval(Math.min(p.min, v), Math.max(p.max, v));
    }

    /**
     * Returns the gap between the supplied intervals, or {@code null} if they overlap by more than a point.
     * @param p1 first interval
     * @param p2 second interval
     * @return the gap or {@code null}
     */
    @Nullable
    public final static Interval overlap(@Nonnull Interval p1, @Nonnull Interval p2) {
        // The smaller max and the larger min bound the space between the intervals: [0, 2] and [5,
        // 8] give [2, 5], touching [0, 2] and [2, 4] give [2, 2].
        final double o1 = Math.min(p1.max, p2.max);
        final double o2 = Math.max(p1.min, p2.min);

        if (o1 > o2) return null;
        return new Interval(o1, o2);
    }

    @Nonnull
    public final static app.graph2.Rect toRect(@Nonnull Interval p1, @Nonnull Interval p2) {
        // p1 supplies the x extent and p2 the y extent.
        return new app.graph2.Rect(p1.min, p2.min, p1.getLength(), p2.getLength());
    }

    /**
     * <span class="simpleTagLabel">Overrides:</span>
     * {@code equals} in class {@code Object}
     *
     * @param o the other object to compare
     *
     * @return true, if objects describe same interval
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Interval interval = (Interval) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        if (compareDoubles(interval.max, max) != 0) return false;
        if (compareDoubles(interval.min, min) != 0) return false;

        return true;
    }

    /**
     * <span class="simpleTagLabel">Overrides:</span>
     * {@code hashCode} in class {@code Object}
     *
     * @return hashCode of this instance
     *
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        long temp;
        // Both +0.0 and -0.0 equal +0.0d under !=, so both hash to 0; this stays consistent with
        // equals because unequal values may share a hash.
        temp = min != +0.0d ? Double.doubleToLongBits(min) : 0L;
        int result = (int) (temp ^ (temp >>> 32));
        temp = max != +0.0d ? Double.doubleToLongBits(max) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));

        return result;
    }

    private static int compareDoubles(double a, double b) {
        return Double.compare(a, b);
    }

}
