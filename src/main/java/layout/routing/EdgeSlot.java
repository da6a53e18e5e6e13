/*
 * Maps an offset along one side of a node's bounds to an absolute point. startAt gives the
 * horizontal and endAt the vertical distance from the bounds' center, and pointAt adds both to
 * that center. The side, and the corner the offset is measured from, follow from index and
 * isStart.
 */
package layout.routing;

import app.graph2.Point;
import app.layout.NodeBounds;

/**
 * Slot on one of the four sides of a node's bounds; the side is given by
 * {@code index} and the slot is shifted along it by the passed offset.
 */
class EdgeSlot extends AbstractSpacedLayout {

    protected NodeBounds source;
    /**
     * Side number 0 to 3: sides 0 and 2 lie at minus and plus half the height in y, sides 1 and 3
     * at plus and minus half the width in x; any other value throws in every method.
     */
    protected int index;
    /**
     * Swaps the corner each side's offset starts from, and so the direction of travel along that
     * side.
     */
    protected boolean isStart;

    EdgeSlot(NodeBounds bounds, int vertex, boolean apex) {
        this.source = bounds;
        this.index = vertex;
        this.isStart = apex;
    }

    @Override
    public double startAt(double extraOffset) {
        // Example: width 40, side 0, offset 5 gives x = 15 when isStart is set, 5 in from the
        // right corner, and x = -15 otherwise, 5 in from the left corner.
        if (isStart) {
            switch (index) {
                case 0:  return  0.5 * source.getWidth() - extraOffset;
                case 1:  return  0.5 * source.getWidth();
                case 2:  return -0.5 * source.getWidth() + extraOffset;
                case 3:  return -0.5 * source.getWidth();
                default: throw new RuntimeException("Cannot be!");
            }
        } else {
            switch (index) {
                case 0:  return -0.5 * source.getWidth() + extraOffset;
                case 1:  return  0.5 * source.getWidth();
                case 2:  return  0.5 * source.getWidth() - extraOffset;
                case 3:  return -0.5 * source.getWidth();
                default: throw new RuntimeException("Cannot be!");
            }
        }
    }

    /**
     * Vertical offset from the center for the same side and direction rules as startAt.
     */
    @Override
    public double endAt(double extraOffset) {
        if (isStart) {
            switch (index) {
                case 0:  return -0.5 * source.getHeight();
                case 1:  return  0.5 * source.getHeight() - extraOffset;
                case 2:  return  0.5 * source.getHeight();
                case 3:  return -0.5 * source.getHeight() + extraOffset;
                default: throw new RuntimeException("Cannot be!");
            }
        } else {
            switch (index) {
                case 0:  return -0.5 * source.getHeight();
                case 1:  return -0.5 * source.getHeight() + extraOffset;
                case 2:  return  0.5 * source.getHeight();
                case 3:  return  0.5 * source.getHeight() - extraOffset;
                default: throw new RuntimeException("Cannot be!");
            }
        }
    }

    @Override
    public Point pointAt(double offset) {
        return new Point(
                source.getX() + 0.5 * source.getWidth() + startAt(offset),
                source.getY() + 0.5 * source.getHeight() + endAt(offset));
    }
}
