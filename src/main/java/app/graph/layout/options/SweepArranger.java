/*
 * Assigns slots for a node's edges by first sorting them so that edges whose targets have the
 * largest first assigned x come first. It then sweeps the rows above the node's scaled center,
 * summing each child's next horizontal slot per row and passing rows that fit the layout bounds to
 * spreadSlots. assignPoint turns a point's vertical offset into a slot position and side through
 * three chained slot tables, then stores the rank and extent on the node. The comparator reads the
 * context through the shared layout field, which assignSlots sets before sorting.
 */
package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Sorting;

import java.util.Comparator;

/**
 Slot assigner that orders the edges by the first assigned x of their targets,
 largest first, before assigning the slots row by row.
 */
class SweepArranger extends SlotAssigner {

    /**
     * Shared with NodeComparator; it holds the context of the current assignSlots call.
     */
    private RoutingContext layout;

    @Override
    public void assignSlots(final Node2 node,
                            final SlotTable leftBounds,
                            final SlotTable rightBounds,
                            final SlotTable[] bounds,
                            final RoutingContext layout) {
        // This must be set before applyComparator, since every comparison reads owner.layout.
        this.layout = layout;
        final boolean strict = AbstractLayouter.isStrictMode();
        applyComparator(layout, node, new NodeComparator(this));
        // The casts truncate toward zero, so a scaled center of 12.7 by 4.2 gives minX 12 and minY
        // 4.
        final NodeSize scale = layout.getScaledCenter(node);
        int minX = (int) scale.getWidth();
        int minY = (int) scale.getHeight();
        final NodeList2 cursor = new NodeList2(node.primaryCursorView());
        final Node2[] centers = cursor.toNodeArray();
        final SlotTable[] rt = new SlotTable[centers.length];
        final SlotTable[] lt = new SlotTable[centers.length];
        // Fills lt and rt index by index, so lt[i] and rt[i] belong to centers[i].
        layout.collectSlots(centers, lt, rt);
        // Rows are tried from just above the center row up to, but not including, getSizeY().
        int calcY = minY + 1;
        while (calcY < layout.getSizeY()) {
            int curX = 0;
            int maxY = minY;
            boolean completed = true;
            for (int i = 0; i < centers.length; ++i) {
                // The row is passed as a distance from the center row, so the first row asked for
                // is 1.
                final int newSlot = layout.nextHorizontalSlot(centers[i], calcY - minY, rt[i]);
                curX += newSlot;
                // When the strict flag is false, only the first child is read, and completed stays
                // false so the minX clamp below is skipped.
                if (!strict) {
                    completed = false;
                    break;
                }
                // Only children whose running x still lies inside the layout width can raise maxY.
                if (curX < layout.getSizeX()) {
                    final SlotTable topSlot = lt[i];
                    // The child's left table gives a height relative to the center, so minY shifts
                    // it back to an absolute row.
                    final int bottomY = topSlot.valueAt(newSlot) + minY;
                    maxY = Math.max(bottomY, maxY);
                }
            }
            if (completed) {
                // This keeps curX from dropping below the node's own center x, so children summing
                // to 7 under a center x of 12 give 12.
                curX = Math.max(curX, minX);
            }
            // A row is spread only if it fits the layout and no child reaches above the row being
            // tried.
            if (curX < layout.getSizeX() && maxY < layout.getSizeY() && maxY <= calcY) {
                spreadSlots(maxY, curX, rightBounds, leftBounds, bounds);
            }
            calcY++;
            if (!strict) {
                return;
            }
        }
    }

    @Override
    public void assignPoint(Node2 node, final NodeSize point, RoutingContext layout) {
        // The three tables are chained, so each lookup's result indexes the next one.
        final SlotTable horizontalSlots = layout.getHorizontalSlots(node);
        final SlotTable verticalSlots = layout.getVerticalSlots(node);
        final SlotTable[] rootSlots = layout.getSlotArray(node);
        final boolean strict = AbstractLayouter.isLenient();
        final NodeSize anchor = layout.getScaledCenter(node.secondaryCursorView().current2());
        // The offset is measured from the node reached by the secondary cursor, so a point at
        // height 30 over an anchor at 22 looks up slot 8.
        final int delta = (int) (point.getHeight() - anchor.getHeight());
        final int nx = horizontalSlots.valueAt(delta);
        final int ny = verticalSlots.valueAt(nx);
        final int side = rootSlots[secondSide].valueAt(ny);
        // Only side 3 copies the port values of nx onto the depths of the node's children.
        if (side == 3) {
            final NodeMap ports = layout.getPort(nx, node);
            for (NodeIterator ni = node.primaryCursorView(); ni.hasNext(); ) {
                final Node2 drain = ni.current2();
                layout.setDepth(drain, ports.readInt(drain));
                ni.advance();
                if (strict) {
                    continue;
                }
            }
        }
        layout.setRank(node, side);
        layout.setExtent(node, new NodeSize(nx, ny));
    }

    @Override
    public int getSideCount() {
        // This assigner reports no sides.
        return 0;
    }

    /**
     * Compares edges in reverse order of their targets' first assigned x. The casts throw
     * ClassCastException for anything that is not an Edge.
     */
    private static class NodeComparator implements Comparator<Object> {

        private final SweepArranger owner;

        NodeComparator(SweepArranger owner) {
            this.owner = owner;
        }

        @Override
        public int compare(Object o1, Object o2) {
            final Edge e1 = (Edge) o1;
            final Edge e2 = (Edge) o2;
            final Node2 target1 = e1.target();
            final Node2 target2 = e2.target();
            // Swapping the targets puts the larger x first, so edges with targets at x 9 and x 5
            // are ordered 9 before 5.
            return Sorting.compareInts(owner.layout.firstAssignedX(target2), owner.layout.firstAssignedX(target1));
        }
    }
}
