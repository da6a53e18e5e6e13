package A.A.A.C.L.penalty;

import app.layout.Alignment;

import javax.annotation.Nonnull;

/**
 * Geometry of neighbouring grid cells.
 */
final class AttributeKeys {

    private AttributeKeys() {
    }

    /**
     * The direction in which a path leaves the expansion's cell to enter the neighbour cell: toward
     * the side of the cell that the neighbour lies on.
     */
    @Nonnull
    static Alignment alignmentBetween(@Nonnull Expansion from, @Nonnull Constraint to) {
        return directionBetween(from.getConstraint(), to);
    }

    /**
     * The direction from the cell toward the neighbour cell: the side of the cell that the
     * neighbour lies on.
     */
    @Nonnull
    static Alignment directionBetween(@Nonnull Constraint cell, @Nonnull Constraint to) {
        // The 1e-6 tolerance lets borders that differ only by rounding count as touching. The
        // tests run in order right, left, down, so a cell that overlaps this one or doesn't touch
        // it falls through to UP.
        if (to.getMinX() >= cell.getMaxX() - 1e-6) {
            return Alignment.RIGHT;
        } else if (to.getMaxX() <= cell.getMinX() + 1e-6) {
            return Alignment.LEFT;
        } else if (to.getMinY() >= cell.getMaxY() - 1e-6) {
            return Alignment.DOWN;
        }
        return Alignment.UP;
    }

    /**
     * The key of the step from the one cell into the other.
     */
    @Nonnull
    static PairKey pairKey(@Nonnull Constraint from, @Nonnull Constraint to) {
        return new PairKey(from, to);
    }

    /**
     * The part of the border that two neighbouring cells share: a vertical domain where one lies
     * beside the other, a horizontal one where one lies above the other.
     */
    @Nonnull
    static Domain getSharedDomain(@Nonnull Constraint cell, @Nonnull Constraint neighbour) {
        // The neighbour lies beside the cell, so they share a vertical border at one x. For
        // example, cell x 0..10, y 0..5 and neighbour x 10..20, y 2..8 give a vertical domain over
        // y 2..5 at x 10.
        if (neighbour.getMinX() >= cell.getMaxX() - 1e-6 || neighbour.getMaxX() <= cell.getMinX() + 1e-6) {
            double x = neighbour.getMinX() >= cell.getMaxX() - 1e-6 ? cell.getMaxX() : cell.getMinX();
            // The last flag is true where the shared border is the cell's least side (left here,
            // top below).
            return new Domain(new Interval(Math.max(cell.getMinY(), neighbour.getMinY()),
                Math.min(cell.getMaxY(), neighbour.getMaxY())), x, false, x == cell.getMinX());
        }
        // Not beside, so the neighbour is taken as above or below; overlapping cells land here
        // too.
        double y = neighbour.getMinY() >= cell.getMaxY() - 1e-6 ? cell.getMaxY() : cell.getMinY();
        return new Domain(new Interval(Math.max(cell.getMinX(), neighbour.getMinX()),
            Math.min(cell.getMaxX(), neighbour.getMaxX())), y, true, y == cell.getMinY());
    }
}
