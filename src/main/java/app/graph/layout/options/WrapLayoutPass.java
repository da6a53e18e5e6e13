package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Factory;
import app.graph2.Sorting;

import java.util.Comparator;

/**
 * Slot assigner that wraps the children of a node into several runs.
 */
class WrapLayoutPass extends SlotAssigner {

    /* The limit on space that can be used in left-to-right direction. */
    private static int widthLimit;

    /* The limit on space that can be used in top-to-bottom direction. */
    private static int heightLimit;


    private NodeSize cellSize;

    /* The root node that is used to define the pivot. The children of the root are
     * formatted using wrap-together.
     */
    private Node2 rootNode;

    /* The slot tables from the height layouts of the children of the root node. */
    private SlotTable[] tracks;

    private RoutingContext context;

    /* Set once the ranks of the current run have been stored in a node map. */
    private boolean placed;

    @Override
    public void assignSlots(Node2 node, SlotTable x, SlotTable y, SlotTable[] slots, RoutingContext ctx) {
        // Set before applyComparator, because NodeOrderComparator reads pass.context while the
        // edges are sorted.
        this.context = ctx;

        rootNode = node;
        boolean lenient = AbstractLayouter.isStrictMode();

        // Must run before collectTracks and maxExtent: it allocates tracks with one entry per
        // child of the root and sets cellSize, which both of them read.
        setLimits(x, y);

        applyComparator(ctx, node, new NodeOrderComparator(this));

        // Read after sorting, so the array follows the comparator's order; tracks, ranks and
        // fillPlacements all index children in this same order.
        Node2[] outChildren = new NodeList2(node.primaryCursorView()).toNodeArray();

        collectTracks(outChildren, tracks);

        int rowCount = maxExtent(outChildren);

        /* Try to format in as many widths as possible, until we run out of space. */
        NodeSize rootSize = measureSubtree(node);
        int endWidth = (int) rootSize.getWidth();
        // Needs at least one child; with none, this index throws ArrayIndexOutOfBoundsException.
        NodeSize anchorSize = ctx.getScaledCenter(outChildren[0]);
        // Widths tried start past the root cell plus the first child, e.g. cell width 2 and child
        // width 3 give a first width of 5.
        int startWidth = (int) (cellSize.getWidth() + anchorSize.getWidth());
        int columnCount = (int) rootSize.getHeight();

        /* This is to ensure that this layer does not "hang" during layout. */
        long startTime;
        // Time budget for the width loop: above 4000 nodes, the loop gets 100 ms unless the
        // context is initialized or the flag is set; otherwise it gets 10 s.
        if (ctx.getGraph().nodeCount() > 4000) {
            if (ctx.initialized || lenient) startTime = System.currentTimeMillis() + 10000;
            else startTime = System.currentTimeMillis() + 100;
        } else {
            startTime = System.currentTimeMillis() + 10000;
        }

        for (int y2 = startWidth; y2 < endWidth; y2++) {
            /* Avoid a "hanging" scenario */
            if (System.currentTimeMillis() > startTime) break;
            placeRows(outChildren, x, y, rowCount, columnCount, y2, slots);
            /* In lenient assignment, only the first iteration is performed. */
            if (lenient) return;
        }
    }

    private void setLimits(SlotTable x, SlotTable y) {
        // These limits are static, so every instance sees the values from the most recent call.
        widthLimit = x.getSize();
        heightLimit = y.getSize();
        cellSize = context.getScaledCenter(rootNode);
        tracks = new SlotTable[rootNode.getSize()];
    }

    /**
     * Sums the sizes of subtree nodes the context does not accept. The width is the exclusive
     * upper bound on widths tried, and the height is the exclusive bound on the heights tried in
     * placeRows.
     */
    private NodeSize measureSubtree(Node2 root) {
        NodeList2 queue = new NodeList2(root);
        double totalWidth = 0;
        boolean lenient = AbstractLayouter.isStrictMode();
        double totalHeight = 0;

        /* Sums the sizes of the subtree's nodes that the context does not accept. */
        while (!queue.isEmpty()) {
            Node2 node = queue.head2();
            NodeSize nodeSize = context.getScaledCenter(node);
            if (lenient) return nodeSize;
            if (!context.accepts(node)) {
                totalWidth += nodeSize.getWidth();
                totalHeight += nodeSize.getHeight();
            }

            Edge edge = node.getHead();
            while (edge != null) {
                queue.addLast(edge.getTarget());
                edge = edge.getNext();
                if (lenient) break;
            }
            if (lenient) break;
        }

        return new NodeSize(totalWidth, totalHeight);
    }

    /**
     * Lays out the height formats formed from the children of the root.
     */
    private void placeRows(Node2[] children, SlotTable x, SlotTable y, int runs, int columns, int width, SlotTable[] slotArray) {
        boolean lenient = AbstractLayouter.isStrictMode();
        /* Heights formats should not be taller than the column count of this group. */
        nextRow:
        for (int g = runs; g < columns; g++) {
            // Each candidate height g starts a fresh measurement with a single run that holds only
            // the root cell.
            double maxWidth = cellSize.getWidth();
            // Every run adds 0.5 to the height. With cell height 4, the first run starts at 4.5; a
            // wrap onto a child whose xEnd is 3 brings it to 8.
            double maxHeight = cellSize.getHeight() + 0.5;
            double currWidth = cellSize.getWidth();
            int runNo = 1;
            int[] ranks = new int[children.length];
            int k = 0;
            for (int i = 0; i < children.length; i++) {
                Node2 node = children[i];
                SlotTable track = tracks[i];
                int w = findBreakIndex(node, g, track);

                // No break point fits within g. Forcing the width to MAX_VALUE makes the
                // acceptance test below fail for this g.
                if (w == Integer.MAX_VALUE) {
                    maxWidth = Integer.MAX_VALUE;
                    break;
                }
                int xEnd = track.valueAt(w);
                if (w > width) break;
                // A child that does not fit opens a new run starting at its width plus the cell
                // width. If the very first child does not fit, this g is abandoned.
                if (currWidth + w > width) {
                    if (k == 0) break;
                    /* Exceeding the width limit, this is a new run. */
                    maxHeight += xEnd + 0.5;
                    maxWidth = Math.max(maxWidth, currWidth);
                    runNo++;
                    currWidth = w + cellSize.getWidth();
                } else {
                    currWidth += w;
                    /* The child fits into the current run. */
                    maxHeight = Math.max(maxHeight, xEnd + cellSize.getHeight() + 0.5);
                }
                // Run number for each child, numbered from 1; k counts the children placed so far.
                ranks[k] = runNo;
                k++;
                if (lenient) break;
            }
            /* If the dimensions exceed the limits, try another format length. */
            maxWidth = (int) Math.max(maxWidth, currWidth);
            // Accepted only when every child of the root was placed, the width fits, and the
            // height minus the cell height fits within g.
            if (maxWidth <= width && maxHeight - cellSize.getHeight() <= g && k == rootNode.getSize()) {
                if (maxWidth < widthLimit && maxHeight < heightLimit) {
                    placeRun(rootNode, (int) Math.ceil(maxHeight), (int) maxWidth, g, runNo, children, ranks, y, x, slotArray);
                    // Reset so the next accepted format stores its own ranks.
                    placed = false;
                }
            }
            if (lenient) break nextRow;
        }
    }

    @Override
    public void spreadSlots(int x, int y, SlotTable widthSpace, SlotTable heightSpace, SlotTable[] slots) {
        // Unsupported here; this assigner writes its slots through placeRun instead.
        throw new IllegalStateException("This method should not be called");
    }

    /* Note that both the groups and the widths are referred to as a "run", in this class. */
    private void placeRun(Node2 rt, int depth, int xEnd, int width, int tNo, Node2[] nodes, int[] ranks, SlotTable availableX, SlotTable availableY, SlotTable[] slots) {

        NodeMap opts = Factory.createSourceReadable();
        boolean lenient = AbstractLayouter.isStrictMode();
        int y, x = xEnd;
        // Starting at index xEnd, marks each position with 3 while depth is below the available
        // value there; stops at the first index where it is not.
        while (x < heightLimit) {
            y = depth;
            // Stop where the depth no longer fits into the available row
            if (y < availableX.valueAt(x)) {
                /* Store the ranks of the current run once. */
                if (!placed) {
                    // fillPlacements always returns true, so the ranks go into opts only once per
                    // placeRun call.
                    placed = fillPlacements(nodes, ranks, opts);
                }
                // Mark space used and layout the run
                slots[firstSide].setValueAt(x, 3);
                context.setReverseOrder(width, x, rt);
                context.setPort(x, opts, rt);
                context.setForwardOrder(tNo, x, rt);
                // Keeps the smallest depth recorded at this index.
                availableX.setValueAt(x, Math.min(availableX.valueAt(x), depth));
            } else {
                break;
            }
            x++;
            if (lenient) break;
        }
        // The second side is walked from index depth, comparing xEnd against availableY.
        x = depth;
        while (x < widthLimit) {
            // Stop where the width no longer fits into the available space
            if (xEnd < availableY.valueAt(x)) {
                slots[secondSide].setValueAt(x, 3);
                availableY.setValueAt(x, Math.min(availableY.valueAt(x), xEnd));
            } else {
                return;
            }
            x++;
            if (lenient) break;
        }
    }


    @Override
    public void assignPoint(Node2 node, NodeSize assignment, RoutingContext ctx) {
        Node2 parent = node.secondaryCursorView().current2();
        boolean lenient = AbstractLayouter.isStrictMode();
        SlotTable x = ctx.getVerticalSlots(node);
        SlotTable[] groupSlots = ctx.getSlotArray(node);

        // Looks up the break index for the reverse order that was recorded at the assigned width.
        // The track value at that index selects the slot in the second side.
        int index = findBreakIndex(node, ctx.getReverseOrder((int) assignment.getWidth(), parent), x);
        int xPos = x.valueAt(index);
        int currPos = groupSlots[secondSide].valueAt(xPos);
        ctx.setExtent(node, new NodeSize(index, xPos));
        ctx.setRank(node, currPos);
        // 3 is the mark placeRun writes, so the port map holds a rank for each child.
        if (currPos == 3) {
            NodeMap opts = ctx.getPort(index, node);
            for (NodeIterator it = node.primaryCursorView(); it.hasNext(); it.advance()) {
                Node2 next = it.current2();
                ctx.setDepth(next, opts.readInt(next));
                if (lenient) break;
            }
        }
    }

    @Override
    public int getSideCount() {
        return 3;
    }

    /* The tallest group needs to be measured as the wrapping depth. */
    private int maxExtent(Node2[] children) {
        // Starting from the cell height means the result is never below it.
        int max = (int) cellSize.getHeight();
        boolean lenient = AbstractLayouter.isStrictMode();
        for (int k = 0; k < children.length; k++) {
            Node2 child = children[k];
            SlotTable slots = context.getVerticalSlots(child);
            // The last track value plus the cell height, e.g. 7 and 2 give 9.
            max = Math.max(max, (int) (slots.valueAt(slots.getSize() - 1) + cellSize.getHeight()));
            if (lenient) break;
        }
        return max;
    }

    private int findBreakIndex(Node2 node, int depth, SlotTable track) {
        boolean lenient = AbstractLayouter.isStrictMode();
        // A leaf returns its scaled width rather than an index.
        if (node.getSize() == 0) {
            return (int) context.getScaledCenter(node).getWidth();
        }
        /* Try to find a break point, otherwise return max. */
        checkPoints:
        for (int k = 1; k < track.getSize(); k++) {
            // Index 0 is never returned as a break point.
            if (lenient) return track.valueAt(k);
            // Returns the first index whose value is finite and no greater than depth.
            if (track.valueAt(k) == Integer.MAX_VALUE || track.valueAt(k) > depth) continue checkPoints;
            return k;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Populates the context slots with the chosen option.
     */
    private static boolean fillPlacements(Node2[] nodes, int[] ranks, NodeMap opts) {
        boolean lenient = AbstractLayouter.isStrictMode();
        setOptions:
        for (int i = 0; i < nodes.length; i++) {
            // ranks is indexed like nodes, so rank i belongs to nodes[i].
            opts.set(nodes[i], ranks[i]);
            if (lenient) break setOptions;
        }
        return true;
    }

    private void collectTracks(Node2[] nodes, SlotTable[] dest) {
        boolean lenient = AbstractLayouter.isLenient();
        for (int k = 0; k < nodes.length; k++) {
            dest[k] = context.getVerticalSlots(nodes[k]);
            if (!lenient) return;
        }
    }

    private static class NodeOrderComparator implements Comparator<Object> {
        private final WrapLayoutPass pass;

        @Override
        public int compare(Object template, Object compared) {
            Edge e1 = (Edge) template;
            Edge e2 = (Edge) compared;
            Node2 n1 = e1.getTarget();
            Node2 n2 = e2.getTarget();
            // n2 is compared before n1, so edges sort by descending firstAssignedX.
            return Sorting.compareInts(pass.context.firstAssignedX(n2), pass.context.firstAssignedX(n1));
        }

        NodeOrderComparator(WrapLayoutPass pass) {
            this.pass = pass;
        }
    }
}
