/*
 * Orders Boundable items along an Alignment. RIGHT and DOWN sort by the leading minimum
 * coordinate, ascending. LEFT and UP sort by the negated far edge, so the item reaching furthest
 * in that direction comes first. Any other alignment makes compare throw IllegalArgumentException.
 */
package app.geometry.solver;

import app.graph2.Boundable;
import app.graph2.Rect;
import app.graph2.Sorting;
import app.layout.Alignment;

import java.util.Comparator;

class DirectionComparator implements Comparator<Object> {
    private final Alignment axis;

    DirectionComparator(Alignment axis) {
        this.axis = axis;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return Sorting.compareDoubles(this.coordinateOf(o1), this.coordinateOf(o2));
    }

    /**
     * Example for LEFT: a box at minX 0 with width 10 yields -10, and a box at minX 20 with width
     * 5 yields -25, so the second box sorts first.
     */
    private double coordinateOf(Object box) {
        Rect r = ((Boundable)box).getBox();

        try {
            if (this.axis == Alignment.RIGHT) {
                return r.getMinX();
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        try {
            if (this.axis == Alignment.LEFT) {
                return -(r.getMinX() + r.getWidth());
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        try {
            if (this.axis == Alignment.DOWN) {
                return r.getMinY();
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        try {
            if (this.axis == Alignment.UP) {
                return -(r.getMinY() + r.getHeight());
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        throw new IllegalArgumentException("Unknown direction: " + this.axis);
    }

    private static IllegalArgumentException rethrow(IllegalArgumentException e) {
        return e;
    }
}
