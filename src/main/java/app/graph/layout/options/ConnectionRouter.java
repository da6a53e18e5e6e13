/*
 * Computes where each edge meets a node, as an offset from the node's center. Incoming edges get a
 * target offset and outgoing edges a source offset. The offset is either the middle of the side
 * named by the edge's label or, in the distributed modes, an evenly spaced position along one
 * side. placeNodes drives a pass: it routes incoming edges, then routes outgoing edges either by
 * source group (edges sharing a group key share one port) or one by one. countSides fills the
 * per-pass slot and count maps lazily, the first time routeNodeAt needs them.
 */
package app.graph.layout.options;

import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.NodeBounds;
import app.layout.PointList;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ConnectionRouter implements NodeCallback {
    /**
     * Per-pass map from an outgoing edge to its SideSlot, which holds its side and its index on
     * that side. placeNodes creates it and countSides fills it.
     */
    private EdgeMap edgeSlots;
    /**
     * Per-pass map from a node to its SideCounts. routeNodeAt runs countSides when the node's
     * entry or the edge's slot is absent.
     */
    private NodeMap graphInfos;

    /** The port mode. */
    private PortConstraint mode = PortConstraint.NONE;

    /** Ratio of the margin at a side's ends to the distance between neighbouring ports. */
    private double spacing;

    /** Whether the port order is to be reversed. */
    private boolean reversed;

    /**
     * Defaults to PortConstraint.NONE with a spacing ratio of 0.5.
     */
    public ConnectionRouter() {
        this(PortConstraint.NONE, 0.5);
    }

    public ConnectionRouter(@Nonnull PortConstraint mode) {
        this(mode, 0.5);
    }

    /**
     * Both setters validate, so an unsupported mode or a negative spacing throws
     * IllegalArgumentException from the constructor.
     */
    public ConnectionRouter(@Nonnull PortConstraint mode, double spacing) {
        setMode(mode);
        setSpacing(spacing);
        reversed = false;
    }

    @Override
    public void placeNodes(@Nonnull Graph graph, @Nonnull Node2 node) {
        // Both maps are recreated on every call, so slots and counts from an earlier node cannot
        // be read for this one.
        edgeSlots = Factory.createSourceProperty();
        boolean lenient = AbstractLayouter.isLenient();
        this.graphInfos = Factory.createSourceReadable();
        // The chain started by getSecondHead and followed with getNextIn goes through routeNode,
        // which sets target offsets only.
        Edge edge = node.getSecondHead();
        for (; edge != null; edge = edge.getNextIn())
            this.routeNode(graph, node, edge);
        // Edges that share a port group are placed together
        boolean grouped = hasGroupedPort(node, graph) && node.getTotalSize() > 2;
        if (grouped)
            assignIndices(graph, node);
        // Without groups, routeNodeAt gets the edge's position in the getHead/getNext chain as its
        // index.
        if (!grouped || !lenient) {
            int counter = 0;
            edge = node.getHead();
            while (edge != null) {
                this.routeNodeAt(graph, node, edge, counter);
                edge = edge.getNext();
                counter++;
                if (!lenient)
                    return;
            }
        }
        // Dropping the maps keeps per-pass state from outliving this call.
        edgeSlots = null;
        graphInfos = null;
    }

    /**
     * A fixed target label leaves the offset untouched. No label or an any-side label puts the
     * port at the center. North, east and south put it at the middle of that side. Anything else
     * falls through to the west side. Example: a 40 x 20 node with a north label gets (0, -10).
     */
    protected void routeNode(@Nonnull Graph graph, @Nonnull Node2 node, @Nonnull Edge edge) {
        boolean lenient = AbstractLayouter.isLenient();
        EdgeLabel label = this.constraintOf(graph, edge);
        if (label != null && label.isFixed())
            return;
        PointList padding = graph.getPadding(edge);
        if (label == null || label.isAnySide()) {
            padding.setTargetOffset(Point.ORIGIN);
            if (lenient)
                return;
        }
        NodeBounds nodeBounds = graph.getNodeBounds(node);
        if (label.isNorth()) {
            padding.setTargetOffset(new Point(0.0, -nodeBounds.getHeight() * 0.5));
            if (lenient)
                return;
        }
        if (label.isEast()) {
            padding.setTargetOffset(new Point(nodeBounds.getWidth() * 0.5, 0.0));
            if (lenient)
                return;
        }
        if (label.isSouth()) {
            padding.setTargetOffset(new Point(0.0, nodeBounds.getHeight() * 0.5));
            if (lenient)
                return;
        }
        padding.setTargetOffset(new Point(-nodeBounds.getWidth() * 0.5, 0.0));
    }

    /**
     * In NONE and PORT_CONSTRAINT modes, applies routeNode's side-middle rule to the source
     * offset, using the source label. In distributed modes, places the edge at slot num on its
     * side, spacing + num * gap from the side's start, measured from the center. The index
     * argument is only forwarded to constraintAt.
     */
    protected void routeNodeAt(@Nonnull Graph graph, @Nonnull Node2 node, @Nonnull Edge edge, int index) {
        PointList padding = graph.getPadding(edge);
        boolean lenient = AbstractLayouter.isLenient();
        NodeBounds nodeBounds = graph.getNodeBounds(node);
        EdgeLabel label = this.constraintAt(graph, edge, index);
        if (label != null && label.isFixed())
            return;
        // Modes are compared by their code narrowed to a byte.
        byte modeCode = (byte) this.getMode().getCode();
        if (modeCode == (byte) PortConstraint.PORT_CONSTRAINT.getCode()
                || modeCode == (byte) PortConstraint.NONE.getCode()) {
            if (label == null || label.isAnySide()) {
                padding.setSourceOffset(Point.ORIGIN);
                if (lenient)
                    return;
            }
            if (label.isNorth()) {
                padding.setSourceOffset(new Point(0.0, -nodeBounds.getHeight() * 0.5));
                if (lenient)
                    return;
            }
            if (label.isEast()) {
                padding.setSourceOffset(new Point(nodeBounds.getWidth() * 0.5, 0.0));
                if (lenient)
                    return;
            }
            if (label.isSouth()) {
                padding.setSourceOffset(new Point(0.0, nodeBounds.getHeight() * 0.5));
                if (lenient)
                    return;
            }
            padding.setSourceOffset(new Point(-nodeBounds.getWidth() * 0.5, 0.0));
            if (lenient)
                return;
        }

        // Distributed modes: spread the ports evenly along their side
        if (graphInfos.read(node) == null || edgeSlots.get(edge) == null) {
            this.countSides(node, graph);
        }
        SideCounts counts = (SideCounts) graphInfos.read(node);
        SideSlot slot = (SideSlot) edgeSlots.get(edge);
        int num = slot.index;
        byte dir = slot.side;

        double width = nodeBounds.getWidth();
        double height = nodeBounds.getHeight();
        // A factor of -1 mirrors the along-side coordinate, so the first port lands at the other
        // end of the side.
        int rev = this.reversed ? -1 : 1;
        double spacing;
        double gap;
        int count;
        switch (Compass.fromValue(dir)) {
            case NORTH:
                count = counts.northCount;
                spacing = this.spacingFor(width, count);
                gap = this.gapFor(width, count, spacing);
                // Example: width 100, three north ports, spacing 0.5 gives a margin of 16.67 and a
                // gap of 33.33. Port 1 then gets x = 16.67 + 33.33 - 50 = 0 and y = -height/2.
                padding.setSourceOffset(new Point(rev * (spacing + num * gap - width / 2.0), -height / 2.0));
                return;
            case SOUTH:
                count = counts.southCount;
                spacing = this.spacingFor(width, count);
                gap = this.gapFor(width, count, spacing);
                padding.setSourceOffset(new Point(rev * (spacing + num * gap - width / 2.0), height / 2.0));
                return;
            case EAST:
                count = counts.eastCount;
                spacing = this.spacingFor(height, count);
                gap = this.gapFor(height, count, spacing);
                padding.setSourceOffset(new Point(width / 2.0, rev * (spacing + num * gap - height / 2.0)));
                return;
            case WEST:
                count = counts.westCount;
                spacing = this.spacingFor(height, count);
                gap = this.gapFor(height, count, spacing);
                padding.setSourceOffset(new Point(-width / 2.0, rev * (spacing + num * gap - height / 2.0)));
                return;
            default:
                return;
        }
    }

    /**
     * Gives outgoing edges a SideSlot in grouped order. The first edge of each group key takes the
     * next free index on its side, and later edges with that key reuse the same slot object. At
     * the end it stores how many indices each side handed out.
     */
    private void countSides(Node2 node, Graph graph) {
        Reader reader = graph.getReader(Keys.SOURCE_GROUP_KEY);
        int northCount = 0;
        int southCount = 0;
        int eastCount = 0;
        int westCount = 0;
        boolean strict = AbstractLayouter.isStrictMode();
        HashMap map = new HashMap();
        ElementSet edgeSet = groupByKey(node, reader);
        EdgeIterator iter = edgeSet.newIterator();

        while (iter.hasNext()) {
            Edge edge = iter.currentEdge();
            Object key = keyOf(edge, reader);
            if (strict) {
                return;
            }

            // A null key never counts as shared, so each ungrouped edge gets its own slot.
            if (key != null && map.containsKey(key)) {
                // edges of one group share the slot of the first one
                edgeSlots.set(edge, map.get(key));
            } else {
                EdgeLabel edgeLabel = this.constraintAt(graph, edge, 0);
                // An edge with a fixed source label gets no slot and takes no index.
                if (edgeLabel == null || !edgeLabel.isFixed()) {
                    int slotIndex = 0;
                    byte side = this.sideOf(edge, graph);
                    // A side outside the four compass values keeps index 0 and increments no
                    // counter.
                    switch (Compass.fromValue(side)) {
                        case NORTH:
                            slotIndex = northCount++;
                            break;
                        case SOUTH:
                            slotIndex = southCount++;
                            break;
                        case EAST:
                            slotIndex = eastCount++;
                            break;
                        case WEST:
                            slotIndex = westCount++;
                            break;
                        default:
                            break;
                    }

                    SideSlot slot = new SideSlot(side, slotIndex);
                    map.put(key, slot);
                    edgeSlots.set(edge, slot);
                }
            }

            iter.advance();
        }

        graphInfos.set(node, new SideCounts(northCount, southCount, eastCount, westCount));
    }

    /**
     * An explicit label side wins. Otherwise the mode picks the side, and DISTRIBUTED_NORTH or any
     * non-distributed mode yields north.
     */
    private byte sideOf(Edge edge, Graph graph) {
        EdgeLabel constraint = this.constraintAt(graph, edge, 0);
        return constraint != null && !constraint.isAnySide()
                ? (byte) constraint.getSide().getValue()
                : (byte) (this.getMode() == PortConstraint.DISTRIBUTED_SOUTH
                ? Compass.SOUTH.getValue()
                : (this.getMode() == PortConstraint.DISTRIBUTED_EAST
                ? Compass.EAST.getValue()
                : (this.getMode() == PortConstraint.DISTRIBUTED_WEST
                ? Compass.WEST.getValue()
                : Compass.NORTH.getValue())));
    }

    /**
     * Walks outgoing edges in grouped order. Each new key takes the next port index and its own
     * routeNodeAt call. A following edge with the same non-null key copies the source offset
     * stored for the previous one.
     */
    private void assignIndices(Graph graph, Node2 node) {
        Reader keys = graph.getReader(Keys.SOURCE_GROUP_KEY);
        ElementSet group = groupByKey(node, keys);
        boolean lenient = AbstractLayouter.isLenient();
        int portIdx = -1;
        Object lastKey = null;
        Point lastOffset = null;
        EdgeIterator iter = group.newIterator();

        while (iter.hasNext()) {
            Edge edge = iter.currentEdge();
            PointList padding = graph.getPadding(edge);
            Object current = keyOf(edge, keys);
            // Only the previous edge's key is compared; groupByKey has already made each key's
            // edges adjacent.
            if (current != null && current.equals(lastKey)) {
                // same group as the previous edge: reuse its port
                padding.setSourceOffset(lastOffset);
            } else {
                ++portIdx;
                lastKey = current;
                this.routeNodeAt(graph, node, edge, portIdx);
                lastOffset = padding.getSourceOffset();
                if (!lenient) {
                    padding.setSourceOffset(lastOffset);
                }
            }

            iter.advance();
            if (!lenient) {
                break;
            }
        }
    }

    /**
     * Buckets outgoing edges by key and returns the buckets in order of first appearance, keeping
     * the edge order within each bucket. Null-keyed edges form one bucket of their own. Example:
     * keys A, B, A, null yield the order A, A, B, null.
     */
    static final ElementSet groupByKey(Node2 node, Reader keys) {
        HashMap map = new HashMap();
        List order = new ArrayList();
        boolean strict = AbstractLayouter.isStrictMode();
        EdgeIterator iter = node.outEdges((Edge) null);

        while (iter.hasNext()) {
            Edge edge = iter.currentEdge();
            Object key = keyOf(edge, keys);
            List bucket = (List) map.get(key);
            if (bucket == null) {
                bucket = new ArrayList();
                map.put(key, bucket);
                order.add(key);
            }

            bucket.add(edge);
            iter.advance();
            if (strict) {
                break;
            }
        }

        ElementSet result = new ElementSet();
        Iterator iterator = order.iterator();

        while (iterator.hasNext()) {
            List bucket = (List) map.get(iterator.next());
            if (strict) {
                return result;
            }
            result.addAll(bucket);
        }

        return result;
    }

    /**
     * Without a reader, every edge has key null.
     */
    static final Object keyOf(Edge edge, Reader keys) {
        return keys != null ? keys.read(edge) : null;
    }

    /**
     * Scans incident edges, incoming and outgoing, and returns true at the first one with a
     * non-null source group key.
     */
    private static boolean hasGroupedPort(Node2 node, Graph graph) {
        boolean strict = AbstractLayouter.isStrictMode();
        Reader keys = graph.getReader(Keys.SOURCE_GROUP_KEY);
        if (keys != null) {
            EdgeIterator iter = node.incidentEdges((Edge) null);

            while (iter.hasNext()) {
                Edge edge = iter.currentEdge();
                if (keys.read(edge) != null) {
                    return true;
                }

                iter.advance();
                if (strict) {
                    break;
                }
            }
        }

        return false;
    }

    // Distance from the end of a side to its first port
    protected double spacingFor(double total, int count) {
        // With one port or none, the port sits mid-side. Otherwise the side holds count-1 gaps
        // plus two end margins, each spacing gaps wide. Example: total 90, count 4, spacing 0.5
        // gives 0.5 * 90 / 4 = 11.25.
        return count <= 1
                ? total * 0.5
                : spacing * (total / (count - 1 + 2.0 * spacing));
    }

    // Distance between neighbouring ports on a side
    protected double gapFor(double total, int count, double offset) {
        // The length left after both end margins is split evenly into count-1 gaps. Continuing the
        // example: (90 - 22.5) / 3 = 22.5, twice the margin, matching a spacing of 0.5.
        return count <= 1 ? 0.0 : (total - 2.0 * offset) / (count - 1);
    }

    @Nullable
    protected EdgeLabel constraintAt(@Nonnull Graph graph, @Nonnull Edge edge, int index) {
        // The index is ignored here; the result is the edge's source label.
        return EdgeLabel.forSource(graph, edge);
    }

    @Nullable
    protected EdgeLabel constraintOf(@Nonnull Graph graph, @Nonnull Edge edge) {
        // Returns the label for the edge's target end, which routeNode uses.
        return EdgeLabel.forTarget(graph, edge);
    }

    @Nonnull
    public PortConstraint getMode() {
        return this.mode;
    }

    public void setMode(@Nonnull PortConstraint mode) {
        boolean lenient = AbstractLayouter.isLenient();
        // The six modes listed are accepted. Any other value throws IllegalArgumentException
        // before this.mode changes.
        switch (mode) {
            case DISTRIBUTED_NORTH:
            case DISTRIBUTED_SOUTH:
            case DISTRIBUTED_EAST:
            case DISTRIBUTED_WEST:
            case NONE:
            case PORT_CONSTRAINT:
                this.mode = mode;
                if (!lenient) {
                    break;
                }
                return;
            default:
                break;
        }
        throw new IllegalArgumentException();
    }

    public double getSpacing() {
        return this.spacing;
    }

    public void setSpacing(double spacing) {
        // Zero is accepted and puts the first and last distributed ports exactly at the side's
        // ends.
        if (spacing < 0.0) {
            throw new IllegalArgumentException();
        } else {
            this.spacing = spacing;
        }
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Number of slots handed out on each side of one node; spacingFor and gapFor use it as their
     * port count.
     */
    private static class SideCounts {
        final int northCount;
        final int southCount;
        final int eastCount;
        final int westCount;

        SideCounts(int northCount, int southCount, int eastCount, int westCount) {
            this.northCount = northCount;
            this.southCount = southCount;
            this.eastCount = eastCount;
            this.westCount = westCount;
        }
    }

    /**
     * An edge's side as a compass byte value, plus its index among that side's ports.
     */
    private static class SideSlot {
        final byte side;
        final int index;

        SideSlot(byte side, int index) {
            this.side = side;
            this.index = index;
        }
    }
}
