package layout.routing;

import app.graph2.Point;
import app.layout.NodeBounds;

/**
 * A port slot of a node that is placed on the grid: the positions it hands out put the edge ends
 * on grid lines, and they are at least one grid cell apart.
 */
class Bounds extends EdgeSlot {

    private final double cell;

    Bounds(NodeBounds bounds, int side, double cell, boolean start) {
        super(bounds, side, start);
        this.cell = cell;
    }

    /**
     * The spacing is rounded up to whole grid cells, and is at least one cell.
     */
    @Override
    public void setSpacing(final double value) {
        // Example with cell 10: a value of 25 becomes 30 and a value of 0 becomes 10. With no
        // positive cell the value passes unchanged.
        super.setSpacing(cell > 0 ? Math.max(1.0, Math.ceil(value / cell)) * cell : value);
    }

    /**
     * The next position, moved on along the slot to the next grid line.
     */
    @Override
    public double next() {
        final double position = super.next();
        if (cell <= 0) {
            return position;
        }
        final double along = along(pointAt(position));
        // Probes one unit further along the slot to learn whether the coordinate grows. It then
        // rounds in that direction, so the position only ever moves forward.
        final boolean rising = along(pointAt(position + 1.0)) > along;
        final double onGrid = rising ? Math.ceil(along / cell) * cell : Math.floor(along / cell) * cell;
        // Example with cell 10: along 23 while rising gives onGrid 30, so the position grows by 7.
        return position + Math.abs(onGrid - along);
    }

    /** The coordinate that runs along the side of this slot. */
    private double along(final Point point) {
        return (index & 1) == 0 ? point.x : point.y;
    }
}
