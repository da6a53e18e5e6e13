/*
 * Routes an edge's segments into layout slots and places nodes by rank, depth and extent.
 * assignSlots stores the edge and routing context in fields, and routeSegments reads both, so
 * routeSegments only works inside that call. routeSegments gets per-segment vertical slot tables
 * from the context, scans x columns from a computed start, and hands each row that fits the
 * context's size to spreadSlots. assignPoint reads a node's slot tables to set its rank and
 * extent, and the depths of its successors when the slot value is 3.
 */
package app.graph.layout.options;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;

class BoundRouter extends SlotAssigner {

    /**
     * Together with context, holds the arguments of the latest assignSlots call for routeSegments
     * to read.
     */
    private Node2 edge;

    private RoutingContext context;

    /**
     * Routes the segments of {@code e} through the given slot tables and
     * marks the routing context as ready.
     */
    @Override
    public void assignSlots(
        Node2 e,
        SlotTable hMinorSlots,
        SlotTable hMajorSlots,
        SlotTable[] vSlots,
        RoutingContext routingContext
    ) {
        this.edge = e;
        this.context = routingContext;
        routeSegments(
            new NodeList2(edge.successors()).toNodeArray(),
            hMinorSlots,
            hMajorSlots,
            vSlots
        );
        // Set only after routing returns, so an exception during routing leaves the context not
        // ready.
        this.context.setReady(true);
    }

    private void routeSegments(
        Node2[] segments,
        SlotTable hMinorSlots,
        SlotTable hMajorSlots,
        SlotTable[] vSlots
    ) {
        // collectSlots fills one table per segment, but only index 0 is read below, so the edge
        // needs at least one successor.
        SlotTable[] vSlotY1 = new SlotTable[segments.length];
        SlotTable[] vSlotY0 = new SlotTable[segments.length];
        context.collectSlots(segments, vSlotY0, vSlotY1);

        // The center's width is the lower bound for x and for rightEnd, and its height is the base
        // row that yoffset is added to.
        final NodeSize ownerCenter = context.getScaledCenter(edge);

        boolean lenient = AbstractLayouter.isLenient();
        int gap = (int) ownerCenter.getWidth();
        int maxY = (int) ownerCenter.getHeight();
        final SlotTable  leftSlotsYmin  = vSlotY1[0];
        final SlotTable leftSlotsYmax = vSlotY0[0];

        // Reads the last value of the table, so the table must not be empty.
        int  leftEnd = leftSlotsYmin.valueAt(leftSlotsYmin.getSize() - 1);

        final int max = Math.max(gap, leftEnd);

        // x runs from max up to l0 inclusive and runs zero times if max exceeds l0; for example
        // gap 4, leftEnd 7 and a first valid value of 9 give x = 7, 8, 9 when lenient, or only 7
        // otherwise.
        for(int x = max,l0 = Math.max(gap, firstValidIndex(leftSlotsYmin));    x < l0 + 1;    x++){

                final int yoffset = context.nextVerticalSlot(
                segments[0],
                x,
                leftSlotsYmax
                );

                // The row is offset from the owner's center height by the vertical slot found for
                // this column.
                int y = maxY + yoffset;

                if ( y < context.getSizeY()){
                    final int rightEnd = Math.max(gap, leftSlotsYmin.valueAt(yoffset));

                    // Slots are spread only when the row fits the context height, the column fits
                    // its width, and rightEnd does not pass the current x.
                    if(y < context.getSizeY() && rightEnd < context.getSizeX() && rightEnd <= x) {
                        this.spreadSlots( y, rightEnd , hMajorSlots, hMinorSlots, vSlots);
                    }
                }
                // When the layouter is not lenient, only a single pass is made.
                if(!lenient) {
                    break;
                }
            }
    }

    /**
     * Returns a slot value, not a position. Outside lenient mode it is the first value whatever it
     * is. In lenient mode it skips Integer.MAX_VALUE entries and raises the first other value to
     * at least 0, so {MAX_VALUE, MAX_VALUE, 5} gives 5 and {-3} gives 0. An empty table, or one
     * holding only MAX_VALUE, gives 0.
     */
    private static int firstValidIndex(SlotTable slotsXy) {
        boolean lenient = AbstractLayouter.isLenient();
        int start = 0;

        for(int i = 0; i < slotsXy.getSize(); i++) {
            final int gap = slotsXy.valueAt(i);

            if(!lenient) {
                return gap;
            }
            if(gap != Integer.MAX_VALUE) {
                return Math.max(start, slotsXy.valueAt(i));
            }
        }

        return start;
    }

    @Override
    public void assignPoint(
        Node2 orphan,
        NodeSize alignment,
        RoutingContext routingContext
    ) {
        SlotTable[] slotTables = routingContext.getSlotArray(orphan);
        SlotTable vslots = routingContext.getVerticalSlots(orphan);

        NodeSize center = routingContext.getScaledCenter(orphan);

        boolean strict = AbstractLayouter.isStrictMode();

        // The wider of the alignment and the scaled center, truncated to int, is used both as a
        // slot index and as the extent's width.
        int max = (int) Math.max(alignment.getWidth(), center.getWidth());
        // Only a slot value of exactly 3 triggers the depth pass; any other value is stored
        // directly as the rank.
        int hmax = slotTables[firstSide].valueAt(max);
        // A depth is set for each node from the port map. When strict is set, the method
        // returns after the first node, before the rank and extent are set.
        if(hmax == 3) {
            NodeMap port = routingContext.getPort(max, orphan);
            NodeIterator oIter = orphan.successors();
            while(oIter.hasNext()) {
                Node2 rn = oIter.node();
                // Each successor's depth comes from the port map chosen for the same index max.
                routingContext.setDepth(rn, port.readInt(rn));
                oIter.advance();
                if(strict) {
                    return;
                }
            }
        }
        routingContext.setRank(orphan, hmax);
        // The extent's height is the vertical slot value at the same index max.
        routingContext.setExtent(orphan, new NodeSize(max, vslots.valueAt(max)));
    }

    @Override
    public int getSideCount() {
        return 5;
    }

}
