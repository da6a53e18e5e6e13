/*
 * Places a node's children side by side by trying candidate extents and recording one that fits,
 * then maps a chosen assignment back to slots. assignSlots stores the routing context, sorts child
 * edges with the comparator, collects each child's slot tables and scans the options. assignPoint
 * reads the node's tables to set its rank, its extent and its children's depths. The comparator
 * reads the stored context, so the context must be set before sorting.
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
 * Slot assigner that stretches the children of a node side by side.
 */
class StretchLayoutPass extends SlotAssigner {

    private RoutingContext context;

    @Override
    public void assignSlots(Node2 node, SlotTable x, SlotTable y, SlotTable[] slots, RoutingContext ctx) {
        // This must come before applyComparator, because the comparator reads this field.
        this.context = ctx;

        applyComparator(ctx, node, new EdgeOrderComparator(this));

        NodeSize nodeSize = ctx.getScaledCenter(node);
        int xPlacement = (int) nodeSize.getWidth();
        boolean lenient = AbstractLayouter.isLenient();
        int yPlacement = (int) nodeSize.getHeight();

        // Fetch the children
        Node2[] outChildren = new NodeList2(node.primaryCursorView()).toNodeArray();
        // Each child has a slot table containing its group information
        SlotTable[] xTracks = new SlotTable[outChildren.length];
        SlotTable[] yTracks = new SlotTable[outChildren.length];
        ctx.collectSlots(outChildren, yTracks, xTracks);

        // Try to lay out the subtree in the vacant group.
        for (int option = xPlacement + 1; option < ctx.getSizeX(); option++) {
            int yOut = yPlacement;
            int xOut = xPlacement;
            for (int i = 0; i < outChildren.length; i++) {
                // Show the next prospective option for group
                int step = ctx.nextVerticalSlot(outChildren[i], option - xPlacement, yTracks[i]);
                // Child heights stack from yPlacement; with yPlacement 1 and steps 2 and 1, yOut
                // reaches 4.
                yOut += step;
                if (!lenient) break;
                /* If the calculated group does not exceed the bounds of the layout,
                 * we'll have to track it for the next iterations of the loop.
                 */
                if (yOut < ctx.getSizeY()) {
                    // The widest child, offset by xPlacement, sets xOut; a step past the end of
                    // the table reads its last entry.
                    xOut = Math.max(xOut, xTracks[i].valueAt(step) + xPlacement);
                }
            }
            // An option is kept only if both totals stay inside the layout and the widest child
            // fits within the option.
            if (yOut >= ctx.getSizeY() || xOut >= ctx.getSizeX() || xOut > option) continue;
            spreadSlots(yOut, xOut, y, x, slots);
            if (!lenient) return;
        }
    }

    @Override
    public void assignPoint(Node2 node, NodeSize assignment, RoutingContext ctx) {
        SlotTable[] slots = ctx.getSlotArray(node);
        SlotTable x = ctx.getVerticalSlots(node);
        SlotTable y = ctx.getHorizontalSlots(node);
        Node2 parent = node.secondaryCursorView().current2();
        NodeSize pivot = ctx.getScaledCenter(parent);
        // The assignment's width minus the parent's scaled width is the index into the vertical
        // table; an index past its end reads the last value.
        int xDist = x.valueAt((int) (assignment.getWidth() - pivot.getWidth()));
        int yDist = y.valueAt(xDist);
        boolean lenient = AbstractLayouter.isStrictMode();
        int status = slots[firstSide].valueAt(yDist);
        // For status 3, each child's depth is read from the port map the context holds for yDist.
        if (status == 3) {
            NodeMap depths = ctx.getPort(yDist, node);
            for (NodeIterator nit = node.primaryCursorView(); nit.hasNext(); nit.advance()) {
                Node2 next = nit.current2();
                ctx.setDepth(next, depths.readInt(next));
                if (lenient) return;
            }
        }
        ctx.setRank(node, status);
        ctx.setExtent(node, new NodeSize(yDist, xDist));
    }

    @Override
    public int getSideCount() {
        return 1;
    }

    /**
     * Orders child edges by their targets' first assigned Y, smallest first.
     */
    private static class EdgeOrderComparator implements Comparator<Object> {
        private final StretchLayoutPass pass;

        @Override
        public int compare(Object template, Object compared) {
            Edge e1 = (Edge) template;
            Edge e2 = (Edge) compared;
            Node2 n1 = e1.getTarget();
            Node2 n2 = e2.getTarget();
            return Sorting.compareInts(pass.context.firstAssignedY(n1), pass.context.firstAssignedY(n2));
        }

        EdgeOrderComparator(StretchLayoutPass pass) {
            this.pass = pass;
        }
    }
}
