/*
 * A closed numeric range whose bounds are inclusive, so overlaps counts touching ends, e.g. [0,5]
 * and [5,9] overlap. fromRect takes a rectangle's horizontal extent when x is true, else its
 * vertical extent.
 */
package app.geometry.solver;

import app.graph2.Rect;

class Interval {
    private double lo;
    private double hi;

    Interval(double lo, double hi) {
        this.setLo(lo);
        this.setHi(hi);
    }

    double getLo() {
        return this.lo;
    }

    void setLo(double lo) {
        this.lo = lo;
    }

    double getHi() {
        return this.hi;
    }

    void setHi(double hi) {
        this.hi = hi;
    }

    boolean overlaps(Interval other) {
        return this.lo <= other.getHi() && this.hi >= other.getLo();
    }

    boolean contains(double value) {
        return value >= this.lo && value <= this.hi;
    }

    static final Interval fromRect(Rect rect, boolean x) {
        return x ? new Interval(rect.getMinX(), rect.getMinX() + rect.getWidth()) : new Interval(rect.getMinY(), rect.getMinY() + rect.getHeight());
    }
}
