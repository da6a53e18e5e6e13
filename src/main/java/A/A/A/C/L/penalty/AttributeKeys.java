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
        Constraint cell = from.getConstraint();
        if (to.getMinX() >= cell.getMaxX() - 1e-6) {
            return Alignment.RIGHT;
        } else if (to.getMaxX() <= cell.getMinX() + 1e-6) {
            return Alignment.LEFT;
        } else if (to.getMinY() >= cell.getMaxY() - 1e-6) {
            return Alignment.DOWN;
        }
        return Alignment.UP;
    }
}
