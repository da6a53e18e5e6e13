/*
 * Builds edge and node comparators for routing edges through a layered placement. build walks
 * every layer of an EdgeSection and writes each node's layer number and position into caller
 * arrays. It also gives each edge end a side mode from its port label, and ranks the ends with
 * non-strong labels by their port offsets. fromModes wraps those arrays in small comparators
 * chosen by two policy bytes, and a NodeOrder instance keeps them together with the layer array.
 * Its three factory methods combine them into composite orders for either edge end, which read the
 * shared arrays at compare time, so the arrays must stay unchanged while a sort that uses them
 * runs. The coordinate and span-offset comparators stand apart and order edges by float keys
 * derived from port offsets.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Sorting;
import app.layout.EdgeLabel;
import app.layout.Graph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Holds the layer array and six comparators and hands out composite edge orders; the constructor
 * is private, so instances come only from build, fromModes and create.
 */
final class NodeOrder {

    /**
     * Side modes written by build: modes holds them for the getSourcePort label, modes1 for the
     * getTargetPort label. UNSET marks an edge whose label at that end is null or empty.
     */
    public static final byte UNSET = -2;
    /**
     * Modes for WEST labels, for labels that are neither east nor west, and for EAST labels; the
     * set modes run from -1 to 1, and UNSET at -2 lies below all three.
     */
    public static final byte LEFT_SIDE = -1;
    public static final byte NEUTRAL = 0;
    public static final byte RIGHT_SIDE = 1;

    /**
     * From fromModes, a BlockIndexOrder over the layer array; the composite orders receive it as
     * firstOrder.
     */
    private final Comparator<Object> rankComparator;
    /**
     * From fromModes, an IndexOrder over node positions; every composite uses it as the node order
     * that compares edge ends.
     */
    private final Comparator<Object> indexComparator;
    /**
     * From fromModes, the source-side mode order built over modes.
     */
    private final Comparator<Object> depthComparator;
    /**
     * From fromModes, the target-side mode order built over modes1.
     */
    private final Comparator<Object> sideComparator;
    /**
     * From fromModes, the source-side rank order built over indices2.
     */
    private final Comparator<Object> pairComparator;
    /**
     * From fromModes, the target-side rank order built over indices3.
     */
    private final Comparator<Object> spanComparator;
    /**
     * Layer number of each node, keyed by node index; this is the same array build filled, stored
     * without a copy, and the composites test it for negative entries.
     */
    private final int[] orderIndex;

    /**
     * sidePolicy values for fromModes: SHIFTED, PLAIN and SPANNED each pick their own mode order,
     * while SPLIT falls to the default ByteOrderUnsetNegative like any other unmatched value.
     */
    public static final byte PLAIN = 0;
    public static final byte SPLIT = 1;
    public static final byte SHIFTED = 2;
    public static final byte SPANNED = 3;

    /**
     * rankPolicy values for fromModes: RIGHT_ALIGN picks PositiveRankOrder and CENTER_ALIGN picks
     * ConditionalRankOrder; LEFT_ALIGN has no case of its own and takes the default
     * NegativeRankOrder.
     */
    public static final byte LEFT_ALIGN = 0;
    public static final byte RIGHT_ALIGN = 1;
    public static final byte CENTER_ALIGN = 3;

    /**
     * Orders edges by a float key: the target's depth plus a fraction from the target port offset
     * and the side of the getTargetPort label.
     */
    static final class LeftCoordinateOrder implements Comparator<Object> {

        private final Lookup lookup;
        private final Graph graph;
        private final EdgeSection section;

        public LeftCoordinateOrder(Graph graph, EdgeSection section, Lookup lookup) {
            this.graph = graph;
            this.lookup = lookup;
            this.section = section;
        }

        /**
         * Adds the depth of the target node to a fraction. The fraction is x/10000 when there is
         * no label, when the label is any-side, or when its side is neither WEST nor EAST. For
         * WEST it is -(0.3 + y/10000) and for EAST it is +(0.3 + y/10000). At depth 3 with offset
         * (2500, 500), no label gives 3.25, WEST gives 2.65 and EAST gives 3.35. A key stays
         * within one unit of its depth only while |x| < 10000 and |y| < 7000.
         */
        final float coordinate(Edge edge) {

            EdgeLabel label = this.lookup.lookupAttr(edge).getTargetPort();

            Point point = graph.getTargetOffset(edge);

            if ((label == null) || label.isAnySide()) {
                return (float) (point.x / 10000.0) + this.lookup.stateOf(edge.target()).getDepth();
            }

            switch (label.getSide()) {

                case WEST: {

                    return (-0.3F - (float) (point.y / 10000.0)) + this.lookup.stateOf(edge.target()).getDepth();
                }

                case EAST: {

                    return (0.3F + (float) (point.y / 10000.0)) + this.lookup.stateOf(edge.target()).getDepth();
                }

                default: {

                    return (float) (point.x / 10000.0) + this.lookup.stateOf(edge.target()).getDepth();
                }
            }

        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first;
            Edge secondEdge = (Edge) second;

            // Only the first edge's source placement is read, and the second edge's source is not
            // checked; code() is narrowed to a byte on both sides of every comparison here.
            byte placement = (byte) lookup.stateOf(firstEdge.source()).getPlacement().code();

            // Inside a group, edges leading to the group's own border node are kept at its end.
            if ((placement == (byte) LayoutFlags.GROUP_BEGIN.code())
                    || (placement == (byte) LayoutFlags.GROUP_END.code())) {

                boolean begin = placement == (byte) LayoutFlags.GROUP_BEGIN.code();

                NodeInfo2 firstInfo = lookup.stateOf(firstEdge.target());
                NodeInfo2 secondInfo = lookup.stateOf(secondEdge.target());

                // If the first target shares the border placement and the second does not, the
                // first edge goes after the second (+1) at a GROUP_BEGIN source and before it (-1)
                // at GROUP_END. The next branch mirrors this, and when both targets match or
                // neither does, the depth keys decide.
                if ((placement == (byte) firstInfo.getPlacement().code())
                        && (placement != (byte) secondInfo.getPlacement().code())) {

                    return begin ? +1 : -1;

                } else if ((placement != (byte) firstInfo.getPlacement().code())
                        && (placement == (byte) secondInfo.getPlacement().code())) {

                    return begin ? -1 : +1;
                }
            }

            // The keys, with their label and state lookups, are recomputed on every comparison;
            // LeftSpanOffsets caches keys of the same shape once.
            return Sorting.compareDoubles(coordinate(firstEdge), coordinate(secondEdge));
        }
    }

    /**
     * Orders edges by float keys cached per edge index at construction. Each key is built from the
     * target port label and target offset as in LeftCoordinateOrder, but uses the position of the
     * node whose secondary list holds the edge in place of a depth.
     */
    static final class LeftSpanOffsets implements Comparator<Object> {

        private final float[] offsets;

        public LeftSpanOffsets(Graph graph, EdgeSection section, Lookup lookup) {

            // Sized by edgeCount and indexed by edge.index(); an edge the walk never reaches keeps
            // the key 0.0.
            this.offsets = new float[graph.edgeCount()];

            // Walks layers 0 to getLayerIndex() - 1, the same range build walks.
            for (int i = 0; i < section.getLayerIndex(); i++) {

                Branch branch = section.getNode(i);

                ListNode node = branch.getPlacement().firstCell();
                // Position is 0 at firstCell and rises by one with each getPrev step, so it
                // matches the indices1 values build writes for the same nodes.
                int position = 0;
                for (; node != null; node = node.getPrev(), position++) {

                    for (Edge edge = ((Node2) node.getValue()).getSecondHead(); edge != null; edge = edge.nextSecondary()) {

                        EdgeLabel label = (lookup.lookupAttr(edge)).getTargetPort();

                        Point point = graph.getTargetOffset(edge);

                        if ((label == null) || label.isAnySide()) {

                            this.offsets[edge.index()] = (float) (point.x / 10000.0) + position;

                        } else {

                            switch (label.getSide()) {

                                case WEST: {

                                    // Example: at position 2, a WEST label with y = 1000 gives 2 -
                                    // 0.3 - 0.1 = 1.6, and an EAST label gives 2.4.
                                    this.offsets[edge.index()] = (float) -0.3 - (float) (point.y / 10000.0) + position;

                                    break;
                                }

                                case EAST: {

                                    this.offsets[edge.index()] = (float) 0.3 + (float) (point.y / 10000.0) + position;

                                    break;
                                }

                                default: {

                                    // Sides other than WEST and EAST fall back to the x term, the
                                    // same as a missing label.
                                    this.offsets[edge.index()] = (float) (point.x / 10000.0) + position;
                                }
                            }
                        }

                    }
                }
            }
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first;
            Edge secondEdge = (Edge) second;

            // Each comparison is two array reads, so a sort with this comparator makes no label or
            // offset lookups.
            return Sorting.compareDoubles(
                    offsets[firstEdge.index()],
                    offsets[secondEdge.index()]);
        }
    }

    /**
     * Mirror of LeftCoordinateOrder on the source end: getSourcePort label, source offset and source
     * depth. The y term has the opposite sign, so at depth 2 with y = 500, EAST gives 2.25 and
     * WEST gives 1.75.
     */
    static final class RightCoordinateOrder implements Comparator<Object> {

        private final Lookup lookup;
        private final Graph graph;
        private final EdgeSection section;

        public RightCoordinateOrder(Graph graph, EdgeSection section, Lookup lookup) {
            this.graph = graph;
            this.lookup = lookup;
            this.section = section;
        }

        /**
         * With no label or an any-side label, depth 2 and x = 1500 give 2.15; only the two side
         * cases differ from LeftCoordinateOrder, by the sign of the y term.
         */
        final float coordinate(Edge edge) {

            EdgeLabel label = lookup.lookupAttr(edge).getSourcePort();

            Point point = graph.getSourceOffset(edge);

            if ((label == null) || label.isAnySide()) {
                return (float) (point.x / 10000.0) + lookup.stateOf(edge.source()).getDepth();
            }

            switch (label.getSide()) {

                case WEST: {

                    return (-0.3F + (float) (point.y / 10000.0)) + lookup.stateOf(edge.source()).getDepth();
                }

                case EAST: {

                    return (0.3F - (float) (point.y / 10000.0)) + lookup.stateOf(edge.source()).getDepth();
                }

                default: {

                    return (float) (point.x / 10000.0) + lookup.stateOf(edge.source()).getDepth();
                }
            }
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first;
            Edge secondEdge = (Edge) second;

            // Placement is read from the first edge's target, which mirrors LeftCoordinateOrder
            // reading the source.
            byte placement = (byte) lookup.stateOf(firstEdge.target()).getPlacement().code();

            // Inside a group, edges coming from the group's own border node are kept at its end.
            if ((placement == (byte) LayoutFlags.GROUP_BEGIN.code())
                    || (placement == (byte) LayoutFlags.GROUP_END.code())) {

                boolean begin = placement == (byte) LayoutFlags.GROUP_BEGIN.code();

                NodeInfo2 firstInfo = lookup.stateOf(firstEdge.source());
                NodeInfo2 secondInfo = lookup.stateOf(secondEdge.source());

                // The signs are the reverse of LeftCoordinateOrder: at a GROUP_BEGIN target, an
                // edge from a matching border node goes first (-1), and at GROUP_END it goes last
                // (+1).
                if ((placement == (byte) firstInfo.getPlacement().code())
                        && (placement != (byte) secondInfo.getPlacement().code())) {

                    return begin ? -1 : +1;

                } else if ((placement != (byte) firstInfo.getPlacement().code())
                        && (placement == (byte) secondInfo.getPlacement().code())) {

                    return begin ? +1 : -1;
                }
            }

            return Sorting.compareDoubles(coordinate(firstEdge), coordinate(secondEdge));
        }
    }

    /**
     * Same precomputation for the source end. It walks each node's primary list, uses getSourcePort
     * labels and source offsets, and flips the y sign as in RightCoordinateOrder.
     */
    static final class RightSpanOffsets implements Comparator<Object> {

        private final float[] offsets;

        /**
         * Example: at position 1, an EAST label with y = 1000 gives 1 + 0.3 - 0.1 = 1.2, and WEST
         * gives 0.8; edges not on a walked node keep 0.0.
         */
        public RightSpanOffsets(Graph graph, EdgeSection section, Lookup lookup) {

            this.offsets = new float[graph.edgeCount()];

            for (int i = 0; i < section.getLayerIndex(); i++) {

                Branch branch = section.getNode(i);

                ListNode node = branch.getPlacement().firstCell();
                int position = 0;
                for (; node != null; node = node.getPrev(), position++) {
                    for (Edge edge = ((Node2) node.getValue()).getHead(); edge != null; edge = edge.nextPrimary()) {

                        EdgeLabel label = (lookup.lookupAttr(edge)).getSourcePort();

                        Point point = graph.getSourceOffset(edge);

                        if ((label) == null || (label).isAnySide()) {

                            this.offsets[edge.index()] = (float) (point.x / 10000.0) + position;

                        } else {

                            switch (label.getSide()) {

                                case WEST: {

                                    // The y term is added for WEST and subtracted for EAST here,
                                    // the reverse of LeftSpanOffsets.
                                    this.offsets[edge.index()] = (float) -0.3 + (float) (point.y / 10000.0) + position;

                                    break;
                                }

                                case EAST: {

                                    this.offsets[edge.index()] = (float) 0.3 - (float) (point.y / 10000.0) + position;

                                    break;
                                }

                                default: {

                                    this.offsets[edge.index()] = (float) (point.x / 10000.0) + position;
                                }
                            }
                        }

                    }
                }
            }
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first;
            Edge secondEdge = (Edge) second;

            return Sorting.compareDoubles(
                    offsets[firstEdge.index()],
                    offsets[secondEdge.index()]);
        }
    }

    /**
     * Reads one coordinate of one port offset, chosen by two flags: atSource picks the source or
     * target offset and useX picks x or y. build creates all four combinations.
     */
    static final class BoundsOrder implements Comparator<Object> {

        boolean atSource, useX;
        Graph graph;

        BoundsOrder(Graph graph, boolean atSource, boolean useX) {
            this.atSource = atSource;
            this.graph = graph;
            this.useX = useX;
        }

        // Orders edges by descending port offset.
        @Override
        public final int compare(Object first, Object second) {

            Edge secondEdge = (Edge) second;
            Edge firstEdge = (Edge) first;

            // Offsets are read from the graph afresh on each call; nothing is cached.
            if (this.atSource) {

                if (this.useX) {

                    return Sorting.compareDoubles(graph.getSourceOffset(secondEdge).x,
                            graph.getSourceOffset(firstEdge).x);
                }

                return Sorting.compareDoubles(graph.getSourceOffset(secondEdge).y,
                        graph.getSourceOffset(firstEdge).y);
            }

            if (this.useX) {

                return Sorting.compareDoubles(graph.getTargetOffset(secondEdge).x,
                        graph.getTargetOffset(firstEdge).x);
            }

            return Sorting.compareDoubles(graph.getTargetOffset(secondEdge).y,
                    graph.getTargetOffset(firstEdge).y);

        }

    }

    /**
     * Orders nodes by their entry in indices, mapping a negative entry v to -(v + 1). For example,
     * -1 becomes 0 and -3 becomes 2, so a node at -1 ties with one at 0, and a node at -3 ties
     * with one at 2.
     */
    static final class BlockIndexOrder implements Comparator<Object> {

        final int[] indices;

        BlockIndexOrder(int[] indices) {
            this.indices = indices;
        }

        @Override
        public final int compare(Object first, Object second) {

            int i = indices[((Node2) first).getIndex()];

            int j = indices[((Node2) second).getIndex()];

            if (i < 0) {
                i = (-(i + 1));
            }

            if (j < 0) {
                j = (-(j + 1));
            }

            return Sorting.compareInts(i, j);
        }
    }

    /**
     * Orders edges by their rank in indices, treating a rank of 0 or less as unranked. Ranked
     * edges compare by compareInts, every unranked edge goes after every ranked one, and two
     * unranked edges tie.
     */
    static final class PositiveRankOrder implements Comparator<Object> {

        final int[] indices;

        PositiveRankOrder(int[] indices) {
            this.indices = indices;
        }

        @Override
        public final int compare(Object first, Object second) {

            int i = indices[((Edge) first).index()];

            int j = indices[((Edge) second).index()];

            if (i <= 0) {

                if (j <= 0) {

                    return 0;
                }

                return +1;
            }

            if (j <= 0) {

                return -1;
            }

            return Sorting.compareInts(i, j);
        }
    }

    /**
     * Same rank rule as PositiveRankOrder, but unranked edges (0 or less) go before every ranked
     * one.
     */
    static final class NegativeRankOrder implements Comparator<Object> {

        final int[] indices;

        NegativeRankOrder(int[] indices) {
            this.indices = indices;
        }

        @Override
        public final int compare(Object first, Object second) {

            int i = indices[((Edge) first).index()];

            int j = indices[((Edge) second).index()];

            if (i <= 0) {

                if (j <= 0) {

                    return 0;
                }

                return -1;
            }

            if (j <= 0) {

                return +1;
            }

            return Sorting.compareInts(i, j);
        }
    }

    /**
     * Compares ranks only when both are positive; if either edge is unranked the result is 0, so
     * an unranked edge ties with every edge.
     */
    static final class ConditionalRankOrder implements Comparator<Object> {

        final int[] indices;

        ConditionalRankOrder(int[] indices) {
            this.indices = indices;
        }

        @Override
        public final int compare(Object first, Object second) {

            int i = indices[((Edge) first).index()];

            int j = indices[((Edge) second).index()];

            if (i <= 0 || j <= 0) {

                return 0;
            }

            return Sorting.compareInts(i, j);
        }
    }

    /**
     * Orders nodes by the group id stored for each node index, smaller ids first.
     */
    static final class GroupComparator implements Comparator<Object> {

        private final int[] groupIds;

        GroupComparator(int[] groupIds) {
            this.groupIds = groupIds;
        }

        @Override
        public int compare(Object a, Object b) {
            return Sorting.compareInts(groupIds[((Node2) a).getIndex()], groupIds[((Node2) b).getIndex()]);
        }
    }

    /**
     * Compares side modes by edge index, reading UNSET as NEUTRAL (0) against a set mode. UNSET
     * against LEFT_SIDE gives compareInts(0, -1), and against RIGHT_SIDE gives compareInts(0, 1);
     * two UNSET values tie.
     */
    static final class ByteOrderUnsetFirst implements Comparator<Object> {

        final byte[] modes;

        ByteOrderUnsetFirst(byte[] modes) {
            this.modes = modes;
        }

        @Override
        public final int compare(Object first, Object second) {

            byte firstMode = modes[((Edge) first).index()];

            byte secondMode = modes[((Edge) second).index()];

            if (firstMode == UNSET) {

                if (secondMode == UNSET) {

                    return 0;
                }

                return Sorting.compareInts((byte) 0, secondMode);

            } else if (secondMode == UNSET) {

                return Sorting.compareInts(firstMode, (byte) 0);
            }

            return Sorting.compareInts(firstMode, secondMode);
        }
    }

    /**
     * UNSET goes after every set mode and two UNSET values tie; set modes compare directly, so
     * LEFT_SIDE, NEUTRAL and RIGHT_SIDE keep their byte order.
     */
    static final class ByteOrderUnsetLast implements Comparator<Object> {

        final byte[] modes;

        ByteOrderUnsetLast(byte[] modes) {
            this.modes = modes;
        }

        @Override
        public final int compare(Object first, Object second) {

            byte firstMode = modes[((Edge) first).index()];

            byte secondMode = modes[((Edge) second).index()];

            if (firstMode == UNSET) {

                if (secondMode == UNSET) {

                    return 0;
                }

                return +1;

            } else if (secondMode == UNSET) {

                return -1;
            }

            return Sorting.compareInts(firstMode, secondMode);
        }
    }

    /**
     * UNSET goes before every set mode, which is also where -2 falls below -1, 0 and 1; two UNSET
     * values tie.
     */
    static final class ByteOrderUnsetNegative implements Comparator<Object> {

        final byte[] modes;

        ByteOrderUnsetNegative(byte[] modes) {
            this.modes = modes;
        }

        @Override
        public final int compare(Object first, Object second) {

            byte firstMode = modes[((Edge) first).index()];

            byte secondMode = modes[((Edge) second).index()];

            if (firstMode == UNSET) {

                if (secondMode == UNSET) {

                    return 0;
                }

                return -1;

            } else if (secondMode == UNSET) {

                return +1;
            }

            return Sorting.compareInts(firstMode, secondMode);
        }
    }

    /**
     * Returns 0 whenever either edge's mode is UNSET, so only pairs of set modes are ever ordered.
     */
    static final class ByteOrderSkipUnset implements Comparator<Object>, Sorting.NaturalMarker {

        final byte[] modes;

        ByteOrderSkipUnset(byte[] modes) {

            this.modes = modes;
        }

        @Override
        public final int compare(Object first, Object second) {

            byte firstMode = modes[((Edge) first).index()];

            byte secondMode = modes[((Edge) second).index()];

            if ((firstMode == UNSET) || (secondMode == UNSET)) {

                return 0;
            }

            return Sorting.compareInts(firstMode, secondMode);
        }
    }

    /**
     * Orders nodes by their entry in indices. From fromModes this is indices1, each node's
     * position in its layer, so nodes in different layers at the same position tie.
     */
    static final class IndexOrder implements Comparator<Object> {

        final int[] indices;

        IndexOrder(int[] indices) {

            this.indices = indices;
        }

        @Override
        public final int compare(Object first, Object second) {

            return Sorting.compareInts(
                    indices[((Node2) first).getIndex()],
                    indices[((Node2) second).getIndex()]);
        }
    }

    /**
     * Orders edges by their sources. A source with a non-negative layer entry compares by
     * targetOrder, then sameNodeOrder, then tieBreaker, then edge index. A source with a negative
     * entry is placed by where its edge's target lies relative to the target of a neighbour edge.
     * spanOrderComparator(false) sets targetOrder to the position order, sourceOrder and endOrder
     * to the target-side mode and rank orders, and sameNodeOrder and tieBreaker to the source-side
     * ones.
     */
    static final class LeftTreeOrder implements Comparator<Object>, Sorting.NaturalMarker {

        private final Comparator<Object> firstOrder;
        private final Comparator<Object> targetOrder;
        private final Comparator<Object> sourceOrder;
        private final Comparator<Object> endOrder;
        private final Comparator<Object> sameNodeOrder;
        private Comparator<Object> tieBreaker;
        private final int[] indices;

        LeftTreeOrder(int[] indices, Comparator<Object> firstOrder, Comparator<Object> targetOrder,
                Comparator<Object> sourceOrder, Comparator<Object> endOrder, Comparator<Object> sameNodeOrder,
                Comparator<Object> tieBreaker) {

            this.indices = indices;
            this.firstOrder = firstOrder;
            this.targetOrder = targetOrder;
            this.sourceOrder = sourceOrder;
            this.endOrder = endOrder;
            this.tieBreaker = tieBreaker;
            this.sameNodeOrder = sameNodeOrder;
        }

        final Comparator<Object> getTieBreaker() {
            return this.tieBreaker;
        }

        /**
         * compare reads the field on every call, so a new tie breaker takes effect on the next
         * comparison.
         */
        final void setTieBreaker(Comparator<Object> tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first, secondEdge = (Edge) second;

            Node2 firstEnd = firstEdge.target(), secondEnd = secondEdge.target();

            Node2 firstNode = firstEdge.source(), secondNode = secondEdge.source();

            // The first source has a negative layer entry, so its edge is placed through its
            // neighbour edge rather than by node position.
            if (this.indices[firstNode.getIndex()] < 0) {

                // The neighbor is the next primary edge, or the first out-edge of its source when
                // this edge is the last one.
                Edge firstNeighbor = ((firstEdge.nextPrimary() == null)
                        ? firstEdge.source().firstOutEdge()
                        : firstEdge.nextPrimary());

                Node2 firstNeighborEnd = firstNeighbor.target();

                if (this.indices[secondNode.getIndex()] < 0) {

                    Edge secondNeighbor = ((secondEdge.nextPrimary() == null)
                            ? secondEdge.source().firstOutEdge()
                            : secondEdge.nextPrimary());

                    Node2 secondNeighborEnd = secondNeighbor.target();

                    // Each direction is how an edge's target compares with its neighbour's target.
                    // If the two edges point opposite ways, the first goes after when its
                    // direction is below 0. For example, firstDirection -1 with result 1 returns
                    // 1, and firstDirection 1 with result -1 returns -1. A zero firstDirection
                    // counts as forward, so a result of -1 then returns -1.
                    int firstDirection = this.targetOrder.compare(firstEnd, firstNeighborEnd), result = this.targetOrder.compare(secondEnd, secondNeighborEnd);

                    if ((firstDirection < 0) ? (result > 0) : (result < 0)) {

                        return firstDirection < 0 ? 1 : -1;
                    }

                    // Arguments are swapped here, second before first, so the neighbour ends
                    // compare in reverse; sourceOrder and endOrder below are swapped the same way.
                    result = this.targetOrder.compare(secondNeighborEnd, firstNeighborEnd);

                    if (result == 0) {

                        result = this.sourceOrder.compare(secondNeighbor, firstNeighbor);

                        if (result == 0) {

                            result = this.endOrder.compare(secondNeighbor, firstNeighbor);

                            if (result == 0) {

                                // The final step multiplies the source index comparison by
                                // firstDirection, so backward-pointing edges get the reverse
                                // source order, and a zero direction yields 0.
                                return firstDirection * Sorting.compareInts(
                                        firstNode.getIndex(), secondNode.getIndex());
                            }

                            return result;
                        }

                        return result;
                    }

                    return result;
                }

                // Only the first source is negative: the first edge's own direction, reversed
                // (neighbour end against own end), decides regardless of the second edge.
                return this.targetOrder.compare(firstNeighborEnd, firstEnd);
            }

            // Only the second source is negative: the second edge's direction decides, not
            // reversed.
            if (this.indices[secondNode.getIndex()] < 0) {

                Node2 secondNeighborEnd = (secondEdge.nextPrimary() == null) ? secondEdge.source().firstOutEdge().target() : secondEdge.nextPrimary().target();
                return this.targetOrder.compare(secondEnd, secondNeighborEnd);
            }

            // Both sources are non-negative: compare the source nodes, then fall through
            // sameNodeOrder, tieBreaker and finally edge index, so edges with different indices do
            // not tie here.
            int nodeResult = this.targetOrder.compare(firstNode, secondNode);

            if (nodeResult == 0) {

                int tieResult = this.sameNodeOrder.compare(firstEdge, secondEdge);

                if (tieResult == 0) {

                    tieResult = this.tieBreaker.compare(firstEdge, secondEdge);

                    if (tieResult == 0) {

                        return Sorting.compareInts(firstEdge.index(), secondEdge.index());
                    }

                    return tieResult;

                } else {

                    return tieResult;
                }

            } else {

                return nodeResult;
            }
        }
    }

    /**
     * Applies compareWithin with sourceOrder first, then endOrder, and only on a tie falls to the
     * same source-based steps as LeftTreeOrder. orderedComparator(false) sets sourceOrder and
     * endOrder to the target-side mode and rank orders, targetOrder to the position order, and
     * sameNodeOrder and tieBreaker to the source-side mode and rank orders.
     */
    static final class RightTreeOrder implements Comparator<Object>, Sorting.NaturalMarker {

        private final Comparator<Object> firstOrder;
        private final Comparator<Object> targetOrder;
        private final Comparator<Object> sourceOrder;
        private final Comparator<Object> endOrder;
        private final Comparator<Object> sameNodeOrder;
        private Comparator<Object> tieBreaker;
        private final int[] indices;
        private final Lookup lookup;

        RightTreeOrder(int[] indices, Comparator<Object> firstOrder, Comparator<Object> targetOrder,
                Comparator<Object> sourceOrder, Comparator<Object> endOrder, Comparator<Object> sameNodeOrder,
                Comparator<Object> tieBreaker, Lookup lookup) {

            this.indices = indices;
            this.lookup = lookup;
            this.firstOrder = firstOrder;
            this.targetOrder = targetOrder;
            this.sourceOrder = sourceOrder;
            this.endOrder = endOrder;
            this.sameNodeOrder = sameNodeOrder;
            this.tieBreaker = tieBreaker;
        }

        public final Comparator<Object> getTieBreaker() {
            return this.tieBreaker;
        }

        public final void setTieBreaker(Comparator<Object> tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first, secondEdge = (Edge) second;

            Node2 firstEnd = firstEdge.target(), secondEnd = secondEdge.target();

            int withinResult = 0;

            // A nonzero result ends the comparison. A zero means either that an edge is unordered
            // or that sourceOrder found the two equal, and both cases go on to endOrder.
            withinResult = NodeOrder.compareWithin(firstEdge, secondEdge, this.sourceOrder, this.indices, this.lookup);

            if (withinResult != 0) {

                return withinResult;
            }

            // endOrder is the only step between compareWithin and the node-based part; any nonzero
            // value is returned by the final else.
            withinResult = this.endOrder.compare(firstEdge, secondEdge);

            if (withinResult == 0) {

                Node2 firstNode = firstEdge.source(), secondNode = secondEdge.source();

                if (this.indices[firstNode.getIndex()] < 0) {

                    Edge firstNeighbor = ((firstEdge.nextPrimary() == null)
                            ? firstEdge.source().firstOutEdge()
                            : firstEdge.nextPrimary());

                    Node2 firstNeighborEnd = firstNeighbor.target();

                    if (this.indices[secondNode.getIndex()] < 0) {

                        Edge secondNeighbor = ((secondEdge.nextPrimary() == null)
                                ? secondEdge.source().firstOutEdge()
                                : secondEdge.nextPrimary());

                        Node2 secondNeighborEnd = secondNeighbor.target();

                        // As in LeftTreeOrder, but sourceOrder is applied again to the neighbour
                        // edges after compareWithin has already used it on the edges themselves.
                        int firstDirection = this.targetOrder.compare(firstEnd, firstNeighborEnd), result = this.targetOrder.compare(secondEnd, secondNeighborEnd);

                        if ((firstDirection < 0) ? (result > 0) : (result < 0)) {

                            return firstDirection < 0 ? 1 : -1;
                        }

                        result = this.targetOrder.compare(secondNeighborEnd, firstNeighborEnd);

                        if (result == 0) {

                            result = this.sourceOrder.compare(secondNeighbor, firstNeighbor);

                            if (result == 0) {

                                result = this.endOrder.compare(secondNeighbor, firstNeighbor);

                                if (result == 0) {

                                    return firstDirection * Sorting.compareInts(
                                            firstNode.getIndex(), secondNode.getIndex());
                                }

                                return result;
                            }

                            return result;
                        }

                        return result;
                    }

                    return this.targetOrder.compare(firstNeighborEnd, firstEnd);
                }

                if (this.indices[secondNode.getIndex()] < 0) {

                    Node2 secondNeighborEnd = (secondEdge.nextPrimary() == null) ? secondEdge.source().firstOutEdge().target() : secondEdge.nextPrimary().target();
                    return this.targetOrder.compare(secondEnd, secondNeighborEnd);
                }

                int nodeResult = this.targetOrder.compare(firstNode, secondNode);

                if (nodeResult == 0) {

                    int tieResult = this.sameNodeOrder.compare(firstEdge, secondEdge);

                    if (tieResult == 0) {

                        tieResult = this.tieBreaker.compare(firstEdge, secondEdge);

                        if (tieResult == 0) {

                            return Sorting.compareInts(firstEdge.index(), secondEdge.index());
                        }

                        return tieResult;

                    } else {

                        return tieResult;
                    }

                } else {

                    return nodeResult;

                }

            } else {

                return withinResult;
            }
        }
    }

    /**
     * Orders edges by their targets. Edges sharing a target compare by pairOrder then tieBreaker.
     * A target with a negative layer entry is placed by where its edge's source lies relative to
     * the source of its neighbour in the target's secondary list. rowComparator(false) sets
     * nodeOrder to the position order, pairOrder to the target-side mode order and tieBreaker to
     * the target-side rank order.
     */
    static final class LeftNodeOrder implements Comparator<Object>, Sorting.NaturalMarker {

        final Comparator<Object> nodeOrder;
        final Comparator<Object> pairOrder;
        final Comparator<Object> tieBreaker;
        final int[] indices;

        LeftNodeOrder(int[] indices, Comparator<Object> nodeOrder, Comparator<Object> pairOrder,
                Comparator<Object> tieBreaker) {

            this.indices = indices;
            this.nodeOrder = nodeOrder;
            this.pairOrder = pairOrder;
            this.tieBreaker = tieBreaker;
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first, secondEdge = (Edge) second;

            Node2 firstNode = firstEdge.target(), secondNode = secondEdge.target();

            // The shared-target test is by identity and runs before the negative check, so edges
            // into the same node never use the neighbour logic; the result may be 0, since no
            // edge-index step follows.
            if (firstNode == secondNode) {

                int pairResult = this.pairOrder.compare(firstEdge, secondEdge);

                if (pairResult == 0) {

                    return this.tieBreaker.compare(firstEdge, secondEdge);

                } else {

                    return pairResult;
                }

            } else if (this.indices[firstNode.getIndex()] < 0) {

                // The neighbour is the next secondary edge, wrapping to the target's firstInEdge
                // after the last one; the sources of the edge and of its neighbour are what get
                // compared.
                Edge firstNeighbor = ((firstEdge.nextSecondary() == null)
                        ? firstEdge.target().firstInEdge()
                        : firstEdge.nextSecondary());

                Node2 firstNeighborEnd = firstNeighbor.source();

                if (this.indices[secondNode.getIndex()] < 0) {

                    Edge secondNeighbor = ((secondEdge.nextSecondary() == null)
                            ? secondEdge.target().firstInEdge()
                            : secondEdge.nextSecondary());

                    Node2 secondNeighborEnd = secondNeighbor.source();

                    int firstDirection = this.nodeOrder.compare(firstEdge.source(), firstNeighborEnd), result = this.nodeOrder.compare(secondEdge.source(), secondNeighborEnd);

                    if ((firstDirection < 0) ? (result > 0) : (result < 0)) {

                        return firstDirection < 0 ? 1 : -1;
                    }

                    result = this.nodeOrder.compare(secondNeighborEnd, firstNeighborEnd);

                    if (result == 0) {

                        result = this.pairOrder.compare(secondNeighbor, firstNeighbor);

                        if (result == 0) {

                            // With tied neighbour sources, pairOrder and then tieBreaker are
                            // applied to the neighbours, with arguments swapped.
                            result = this.tieBreaker.compare(secondNeighbor, firstNeighbor);

                            if (result == 0) {

                                return firstDirection * Sorting.compareInts(firstNode.getIndex(), secondNode.getIndex());
                            }

                            return result;
                        }

                        return result;
                    }

                    return result;
                }

                return this.nodeOrder.compare(firstNeighborEnd, firstEdge.source());
            }

            if (this.indices[secondNode.getIndex()] < 0) {

                Node2 secondNeighborEnd = (secondEdge.nextSecondary() == null) ? secondEdge.target().firstInEdge().source() : secondEdge.nextSecondary().source();
                return this.nodeOrder.compare(secondEdge.source(), secondNeighborEnd);
            }

            // Distinct non-negative targets compare by nodeOrder alone, so targets at the same
            // position in different layers tie.
            return this.nodeOrder.compare(firstNode, secondNode);
        }
    }

    /**
     * Target-side counterpart of LeftTreeOrder. Targets with non-negative entries compare by
     * nodeOrder, then sameNodeOrder, tieBreaker and edge index; a negative target uses its
     * neighbour in the secondary list, judged by the neighbours' sources.
     * spanOrderComparator(true) sets spanOrder and endOrder to the source-side mode and rank
     * orders, and sameNodeOrder and tieBreaker to the target-side ones.
     */
    static final class RightNodeOrder implements Comparator<Object>, Sorting.NaturalMarker {

        private final Comparator<Object> firstOrder;
        private final Comparator<Object> nodeOrder;
        private final Comparator<Object> spanOrder;
        private final Comparator<Object> endOrder;
        private final Comparator<Object> sameNodeOrder;
        private Comparator<Object> tieBreaker;
        private final int[] indices;

        RightNodeOrder(int[] indices, Comparator<Object> firstOrder, Comparator<Object> nodeOrder,
                Comparator<Object> spanOrder, Comparator<Object> endOrder, Comparator<Object> sameNodeOrder,
                Comparator<Object> tieBreaker) {

            this.indices = indices;
            this.firstOrder = firstOrder;
            this.nodeOrder = nodeOrder;
            this.spanOrder = spanOrder;
            this.endOrder = endOrder;
            this.sameNodeOrder = sameNodeOrder;
            this.tieBreaker = tieBreaker;
        }

        final Comparator<Object> getTieBreaker() {
            return this.tieBreaker;
        }

        final void setTieBreaker(Comparator<Object> tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first, secondEdge = (Edge) second;

            // The roles swap relative to LeftTreeOrder: the compared ends are sources and the
            // tested nodes are targets.
            Node2 firstEnd = firstEdge.source(), secondEnd = secondEdge.source();
            Node2 firstNode = firstEdge.target(), secondNode = secondEdge.target();

            if (this.indices[firstNode.getIndex()] < 0) {

                Edge firstNeighbor = ((firstEdge.nextSecondary() == null)
                        ? firstEdge.target().firstInEdge()
                        : firstEdge.nextSecondary());

                Node2 firstNeighborEnd = firstNeighbor.source();

                if (this.indices[secondNode.getIndex()] < 0) {

                    Edge secondNeighbor = ((secondEdge.nextSecondary() == null)
                            ? secondEdge.target().firstInEdge()
                            : secondEdge.nextSecondary());

                    Node2 secondNeighborEnd = secondNeighbor.source();

                    int firstDirection = this.nodeOrder.compare(firstEnd, firstNeighborEnd), result = this.nodeOrder.compare(secondEnd, secondNeighborEnd);

                    if ((firstDirection < 0) ? (result > 0) : (result < 0)) {

                        return firstDirection < 0 ? 1 : -1;
                    }

                    result = this.nodeOrder.compare(secondNeighborEnd, firstNeighborEnd);

                    if (result == 0) {

                        // Neighbours whose sources tie fall to spanOrder and then endOrder, both
                        // with arguments swapped.
                        result = this.spanOrder.compare(secondNeighbor, firstNeighbor);

                        if (result == 0) {

                            result = this.endOrder.compare(secondNeighbor, firstNeighbor);

                            if (result == 0) {

                                return firstDirection * Sorting.compareInts(
                                        firstNode.getIndex(), secondNode.getIndex());
                            }

                            return result;
                        }

                        return result;
                    }

                    return result;
                }

                // Only the first target is negative: its direction, reversed, decides, so the
                // first edge goes before or after depending on where its neighbour's source lies
                // relative to its own.
                return this.nodeOrder.compare(firstNeighborEnd, firstEnd);
            }

            if (this.indices[secondNode.getIndex()] < 0) {

                Node2 secondNeighborEnd = (secondEdge.nextSecondary() == null) ? secondEdge.target().firstInEdge().source() : secondEdge.nextSecondary().source();
                return this.nodeOrder.compare(secondEnd, secondNeighborEnd);
            }

            int nodeResult = this.nodeOrder.compare(firstNode, secondNode);

            if (nodeResult == 0) {

                int tieResult = this.sameNodeOrder.compare(firstEdge, secondEdge);

                if (tieResult == 0) {

                    tieResult = this.tieBreaker.compare(firstEdge, secondEdge);

                    if (tieResult == 0) {

                        return Sorting.compareInts(firstEdge.index(), secondEdge.index());
                    }

                    return tieResult;

                } else {

                    return tieResult;
                }

            } else {

                return nodeResult;
            }
        }
    }

    /**
     * Combines compareWithin and pairOrder with the target-side neighbour logic of RightNodeOrder.
     * orderedComparator(true) sets sourceOrder to the source-side mode order, pairOrder to the
     * source-side rank order, and sameNodeOrder and tieBreaker to the target-side mode and rank
     * orders. lookup may be null, in which case no label blocks the within rule.
     */
    static final class LeftLinkOrder implements Comparator<Object>, Sorting.NaturalMarker {

        private final Comparator<Object> firstOrder;
        private final Comparator<Object> nodeOrder;
        private final Comparator<Object> sourceOrder;
        private final Comparator<Object> pairOrder;
        private final Comparator<Object> sameNodeOrder;
        private Comparator<Object> tieBreaker;
        private final int[] indices;
        private final Lookup lookup;

        LeftLinkOrder(int[] indices, Comparator<Object> firstOrder, Comparator<Object> nodeOrder,
                Comparator<Object> sourceOrder, Comparator<Object> pairOrder, Comparator<Object> sameNodeOrder,
                Comparator<Object> tieBreaker, Lookup lookup) {

            this.indices = indices;
            this.lookup = lookup;
            this.firstOrder = firstOrder;
            this.nodeOrder = nodeOrder;
            this.sourceOrder = sourceOrder;
            this.pairOrder = pairOrder;
            this.tieBreaker = tieBreaker;
            this.sameNodeOrder = sameNodeOrder;
        }

        public final Comparator<Object> getTieBreaker() {
            return this.tieBreaker;
        }

        public final void setTieBreaker(Comparator<Object> tieBreaker) {
            this.tieBreaker = tieBreaker;
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first, secondEdge = (Edge) second;

            Node2 firstEnd = firstEdge.source(), secondEnd = secondEdge.source();

            int withinResult = NodeOrder.compareWithin(firstEdge, secondEdge, this.sourceOrder, this.indices, this.lookup);

            if (withinResult != 0) {

                return withinResult;
            }

            // pairOrder also runs when compareWithin returned 0 because an edge was unordered, so
            // ranks still separate such edges.
            withinResult = this.pairOrder.compare(firstEdge, secondEdge);

            if (withinResult == 0) {

                Node2 firstNode = firstEdge.target(), secondNode = secondEdge.target();

                if (this.indices[firstNode.getIndex()] < 0) {

                    Edge firstNeighbor = ((firstEdge.nextSecondary() == null)
                            ? firstEdge.target().firstInEdge()
                            : firstEdge.nextSecondary());

                    Node2 firstNeighborEnd = firstNeighbor.source();

                    if (this.indices[secondNode.getIndex()] < 0) {

                        Edge secondNeighbor = ((secondEdge.nextSecondary() == null)
                                ? secondEdge.target().firstInEdge()
                                : secondEdge.nextSecondary());

                        Node2 secondNeighborEnd = secondNeighbor.source();

                        int firstDirection = this.nodeOrder.compare(firstEnd, firstNeighborEnd), result = this.nodeOrder.compare(secondEnd, secondNeighborEnd);

                        if ((firstDirection < 0) ? (result > 0) : (result < 0)) {

                            return firstDirection < 0 ? 1 : -1;
                        }

                        result = this.nodeOrder.compare(secondNeighborEnd, firstNeighborEnd);

                        if (result == 0) {

                            // Tied neighbours are separated by sourceOrder and then pairOrder,
                            // with swapped arguments, rather than by sameNodeOrder.
                            result = this.sourceOrder.compare(secondNeighbor, firstNeighbor);

                            if (result == 0) {

                                result = this.pairOrder.compare(secondNeighbor, firstNeighbor);

                                if (result == 0) {

                                    return firstDirection * Sorting.compareInts(
                                            firstNode.getIndex(), secondNode.getIndex());
                                }

                                return result;
                            }

                            return result;
                        }

                        return result;
                    }

                    return this.nodeOrder.compare(firstNeighborEnd, firstEnd);
                }

                if (this.indices[secondNode.getIndex()] < 0) {

                    Node2 secondNeighborEnd = (secondEdge.nextSecondary() == null) ? secondEdge.target().firstInEdge().source() : secondEdge.nextSecondary().source();
                    return this.nodeOrder.compare(secondEnd, secondNeighborEnd);
                }

                int nodeResult = this.nodeOrder.compare(firstNode, secondNode);

                if (nodeResult == 0) {

                    int tieResult = this.sameNodeOrder.compare(firstEdge, secondEdge);

                    if (tieResult == 0) {

                        tieResult = this.tieBreaker.compare(firstEdge, secondEdge);

                        if (tieResult == 0) {

                            return Sorting.compareInts(firstEdge.index(), secondEdge.index());
                        }

                        return tieResult;

                    } else {

                        return tieResult;
                    }

                } else {

                    return nodeResult;

                }

            } else {

                return withinResult;
            }
        }
    }

    /**
     * Source-side counterpart of LeftNodeOrder. Edges sharing a source compare by pairOrder then
     * tieBreaker; a negative source uses its next primary neighbour, judged by the targets.
     * rowComparator(true) sets pairOrder to the source-side mode order and tieBreaker to the
     * source-side rank order.
     */
    static final class RightLinkOrder implements Comparator<Object>, Sorting.NaturalMarker {

        final Comparator<Object> nodeOrder;
        final Comparator<Object> pairOrder;
        final Comparator<Object> tieBreaker;
        final int[] indices;

        RightLinkOrder(int[] indices, Comparator<Object> nodeOrder, Comparator<Object> pairOrder,
                Comparator<Object> tieBreaker) {

            this.indices = indices;
            this.nodeOrder = nodeOrder;
            this.pairOrder = pairOrder;
            this.tieBreaker = tieBreaker;
        }

        @Override
        public final int compare(Object first, Object second) {

            Edge firstEdge = (Edge) first, secondEdge = (Edge) second;

            Node2 firstNode = firstEdge.source(), secondNode = secondEdge.source();

            if (firstNode == secondNode) {

                int pairResult = this.pairOrder.compare(firstEdge, secondEdge);

                if (pairResult == 0) {

                    return this.tieBreaker.compare(firstEdge, secondEdge);

                } else {

                    return pairResult;
                }

            } else if (this.indices[firstNode.getIndex()] < 0) {

                Edge firstNeighbor = ((firstEdge.nextPrimary() == null)
                        ? firstEdge.source().firstOutEdge()
                        : firstEdge.nextPrimary());

                Node2 firstNeighborEnd = firstNeighbor.target();

                if (this.indices[secondNode.getIndex()] < 0) {

                    Edge secondNeighbor = ((secondEdge.nextPrimary() == null)
                            ? secondEdge.source().firstOutEdge()
                            : secondEdge.nextPrimary());

                    Node2 secondNeighborEnd = secondNeighbor.target();

                    int firstDirection = this.nodeOrder.compare(firstEdge.target(), firstNeighborEnd), result = this.nodeOrder.compare(secondEdge.target(), secondNeighborEnd);

                    if ((firstDirection < 0) ? (result > 0) : (result < 0)) {

                        return firstDirection < 0 ? 1 : -1;
                    }

                    result = this.nodeOrder.compare(secondNeighborEnd, firstNeighborEnd);

                    if (result == 0) {

                        result = this.pairOrder.compare(secondNeighbor, firstNeighbor);

                        if (result == 0) {

                            result = this.tieBreaker.compare(secondNeighbor, firstNeighbor);

                            if (result == 0) {

                                return firstDirection * Sorting.compareInts(
                                        firstNode.getIndex(), secondNode.getIndex());
                            }

                            return result;
                        }

                        return result;
                    }

                    return result;
                }

                return this.nodeOrder.compare(firstNeighborEnd, firstEdge.target());
            }

            if (this.indices[secondNode.getIndex()] < 0) {

                Node2 secondNeighborEnd = (secondEdge.nextPrimary() == null) ? secondEdge.source().firstOutEdge().target() : secondEdge.nextPrimary().target();
                return this.nodeOrder.compare(secondEdge.target(), secondNeighborEnd);
            }

            // Distinct non-negative sources compare only by their positions.
            return this.nodeOrder.compare(firstNode, secondNode);
        }
    }

    // Records each node's layer and position, and ranks the port-constrained edges by their port offsets.
    public static final NodeOrder build(
            Graph graph, EdgeSection section, Lookup lookup, int[] indices,
            int[] indices1, byte[] modes, int[] indices2, byte[] modes1, int[] indices3, byte sidePolicy, byte rankPolicy) {

        Edge edge = null;

        int edgeIndex;

        // Scratch array reused by every sort below. Its edgeCount slots fit any list, so
        // ArrayList.toArray copies into it instead of allocating a new array.
        Edge[] edges = new Edge[graph.edgeCount()];

        // Hold the edges of one node and one end whose labels are not strong, split by side; they
        // are cleared before each node and between its two passes.
        ArrayList rightEdges = new ArrayList(31);
        ArrayList leftEdges = new ArrayList(31);
        ArrayList neutralEdges = new ArrayList(31);

        Comparator sourceXOrder = new BoundsOrder(graph, true, true);
        Comparator sourceYOrder = new BoundsOrder(graph, true, false);
        Comparator targetXOrder = new BoundsOrder(graph, false, true);
        Comparator targetYOrder = new BoundsOrder(graph, false, false);

        // modes, indices2, modes1 and indices3 are allocated when null, but indices and indices1
        // are not, so the caller must pass arrays covering every node index. A newly allocated
        // array is reachable only through the returned comparators.
        if (modes == null) {

            modes = new byte[graph.edgeCount()];
        }

        // Both mode arrays start as all UNSET, so edges on no walked node stay UNSET. The rank
        // arrays are not reset, so an edge that gets no rank keeps its earlier entry, which is 0
        // in a new array.
        Arrays.fill(modes, UNSET);

        if (indices2 == null) {

            indices2 = new int[graph.edgeCount()];
        }

        if (modes1 == null) {

            modes1 = new byte[graph.edgeCount()];
        }

        Arrays.fill(modes1, UNSET);

        if (indices3 == null) {

            indices3 = new int[graph.edgeCount()];
        }

        for (int i = 0;
                i < section.getLayerIndex(); i++) {

            Branch branch = section.getNode(i);

            ListNode node = branch.getPlacement().firstCell();
            // Positions use the same firstCell and getPrev walk as the span offset comparators, so
            // indices1 and their keys agree.
            int position = 0;
            for (;
                    node != null;
                    node = node.getPrev(), position++) {

                Node2 layerNode = (Node2) node.getValue();
                // indices receives the layer number i and indices1 the position, both keyed by
                // node index.
                indices[layerNode.getIndex()] = i;
                indices1[layerNode.getIndex()] = position;

                rightEdges.clear();
                leftEdges.clear();
                neutralEdges.clear();

                // Ranks step by offset = getTotalSize() + 1: for a total size of 4, successive
                // distinct values get 5, 10, 15. Ranks stay positive while getTotalSize() is not
                // negative, and the rank comparators read 0 or less as unranked.
                int offset = layerNode.getTotalSize() + 1;

                // Source pass over the node's primary list: each edge gets a mode from its
                // getSourcePort label, but only labels that are not strong go into a list and
                // receive a rank.
                for (edge = layerNode.getHead();
                        edge != null; edge = edge.nextPrimary()) {

                    edgeIndex = edge.index();
                    EdgeLabel label = (lookup.lookupAttr(edge)).getSourcePort();

                    if ((label == null) || label.isAnySide()) {

                        modes[edgeIndex] = UNSET;

                    } else if (label != null) {

                        // For a strong label only the mode is set below, and its indices2 entry is
                        // left as it was.
                        if (!label.isStrong()) {

                            if (label.isEast()) {

                                modes[edgeIndex] = RIGHT_SIDE;
                                rightEdges.add(edge);

                            } else if (label.isWest()) {

                                modes[edgeIndex] = LEFT_SIDE;
                                leftEdges.add(edge);

                            } else {

                                modes[edgeIndex] = NEUTRAL;
                                neutralEdges.add(edge);
                            }

                        } else if (label.isEast()) {

                            modes[edgeIndex] = RIGHT_SIDE;

                        } else if (label.isWest()) {

                            modes[edgeIndex] = LEFT_SIDE;

                        } else {

                            modes[edgeIndex] = NEUTRAL;
                        }
                    }
                }

                // sourceYOrder sorts right-side edges by descending y, and the forward walk gives
                // the largest y the smallest rank. With offset 5 and y values 30, 10, 10 the ranks
                // are 5, 10, 10, because equal values share a rank.
                if (rightEdges.size() > 0) {

                    rightEdges.toArray(edges);
                    // sortArrayRange sorts only the first size() entries; later slots may still
                    // hold edges from earlier lists, and the loops never read them.
                    Sorting.sortArrayRange(edges, 0, rightEdges.size(), sourceYOrder);

                    // -Double.MAX_VALUE makes the first edge always start a new rank.
                    double previous = -Double.MAX_VALUE;
                    for (int rank = 0, k = 0; k < rightEdges.size(); k++) {

                        Edge ranked = edges[k];
                        double value = graph.getSourceOffset(ranked).y;

                        if (value != previous) {

                            rank += offset;
                            previous = value;
                        }

                        indices2[ranked.index()] = rank;
                    }
                }

                // Left-side edges use the same sort but are walked backwards, so the smallest y
                // gets rank offset: y values 30, 10, 10 get 10, 5, 5.
                if (leftEdges.size() > 0) {

                    leftEdges.toArray(edges);
                    Sorting.sortArrayRange(edges, 0, leftEdges.size(), sourceYOrder);

                    double previous = -Double.MAX_VALUE;
                    for (int rank = 0, k = leftEdges.size() - 1; k >= 0; k--) {

                        Edge ranked = edges[k];
                        double value = graph.getSourceOffset(ranked).y;

                        if (value != previous) {

                            rank += offset;
                            previous = value;
                        }

                        indices2[ranked.index()] = rank;
                    }
                }

                // Neutral edges are sorted by descending x and walked backwards, so the smallest x
                // ranks first.
                if (neutralEdges.size() > 0) {

                    neutralEdges.toArray(edges);
                    Sorting.sortArrayRange(edges, 0, neutralEdges.size(), sourceXOrder);

                    double previous = -Double.MAX_VALUE;
                    for (int rank = 0, k = neutralEdges.size() - 1; k >= 0; k--) {

                        Edge ranked = edges[k];
                        double value = graph.getSourceOffset(ranked).x;

                        if (value != previous) {

                            rank += offset;
                            previous = value;
                        }

                        indices2[ranked.index()] = rank;
                    }
                }

                // The lists are cleared again because they still hold this node's source-side
                // edges.
                rightEdges.clear();
                leftEdges.clear();
                neutralEdges.clear();

                // Target pass over the node's secondary list: modes are classified from
                // getTargetPort into modes1, and ranks go into indices3.
                for (edge = layerNode.getSecondHead();
                        edge != null; edge = edge.nextSecondary()) {

                    edgeIndex = edge.index();
                    EdgeLabel label = (lookup.lookupAttr(edge)).getTargetPort();

                    if ((label == null) || label.isAnySide()) {

                        modes1[edgeIndex] = UNSET;

                    } else if (label != null) {

                        if (!label.isStrong()) {

                            if (label.isEast()) {

                                modes1[edgeIndex] = RIGHT_SIDE;
                                rightEdges.add(edge);

                            } else if (label.isWest()) {

                                modes1[edgeIndex] = LEFT_SIDE;
                                leftEdges.add(edge);

                            } else {

                                modes1[edgeIndex] = NEUTRAL;
                                neutralEdges.add(edge);
                            }

                        } else if (label.isEast()) {

                            modes1[edgeIndex] = RIGHT_SIDE;

                        } else if (label.isWest()) {

                            modes1[edgeIndex] = LEFT_SIDE;

                        } else {

                            modes1[edgeIndex] = NEUTRAL;
                        }
                    }
                }

                // On the target side the walks are mirrored: right-side edges are walked
                // backwards, so the smallest y ranks first, and left-side edges forwards, so the
                // largest y ranks first.
                if (rightEdges.size() > 0) {

                    rightEdges.toArray(edges);
                    Sorting.sortArrayRange(edges, 0, rightEdges.size(), targetYOrder);

                    double previous = -Double.MAX_VALUE;
                    for (int rank = 0, k = rightEdges.size() - 1; k >= 0; k--) {

                        Edge ranked = edges[k];
                        double value = graph.getTargetOffset(ranked).y;

                        if (value != previous) {

                            rank += offset;
                            previous = value;
                        }

                        indices3[ranked.index()] = rank;
                    }
                }

                if (leftEdges.size() > 0) {

                    leftEdges.toArray(edges);
                    Sorting.sortArrayRange(edges, 0, leftEdges.size(), targetYOrder);

                    double previous = -Double.MAX_VALUE;
                    for (int rank = 0, k = 0; k < leftEdges.size(); k++) {

                        Edge ranked = edges[k];
                        double value = graph.getTargetOffset(ranked).y;

                        if (value != previous) {

                            rank += offset;
                            previous = value;
                        }

                        indices3[ranked.index()] = rank;
                    }
                }

                // Neutral target edges follow the source side: the smallest x ranks first.
                if (neutralEdges.size() > 0) {

                    neutralEdges.toArray(edges);
                    Sorting.sortArrayRange(edges, 0, neutralEdges.size(), targetXOrder);

                    double previous = -Double.MAX_VALUE;
                    for (int rank = 0, k = neutralEdges.size() - 1; k >= 0; k--) {

                        Edge ranked = edges[k];
                        double value = graph.getTargetOffset(ranked).x;

                        if (value != previous) {

                            rank += offset;
                            previous = value;
                        }

                        indices3[ranked.index()] = rank;
                    }
                }

            }

        }

        // Passes the possibly newly allocated arrays on, so the comparators see exactly what this
        // walk wrote.
        return fromModes(indices, indices1, modes, indices2, modes1, indices3, sidePolicy, rankPolicy);
    }

    /**
     * Wraps the arrays without copying them. sidePolicy picks one mode-order class, used for modes
     * (source) and modes1 (target), and rankPolicy picks one rank-order class, used for indices2
     * and indices3. BlockIndexOrder over indices fills the rank slot and IndexOrder over indices1
     * fills the index slot.
     */
    public static final NodeOrder fromModes(int indices[], int[] indices1, byte modes[], int[] indices2, byte modes1[],
                                            int[] indices3, byte sidePolicy, byte rankPolicy) {
        Comparator sourceModeOrder;
        Comparator targetModeOrder;
        switch (sidePolicy) {

            // The default is listed first but runs only for values that match no case, such as
            // SPLIT.
            default:
                sourceModeOrder = new ByteOrderUnsetNegative(modes);
                targetModeOrder = new ByteOrderUnsetNegative(modes1);
                break;
            case SHIFTED:
                sourceModeOrder = new ByteOrderUnsetLast(modes);
                targetModeOrder = new ByteOrderUnsetLast(modes1);
                break;

            case PLAIN:
                sourceModeOrder = new ByteOrderUnsetFirst(modes);
                targetModeOrder = new ByteOrderUnsetFirst(modes1);
                break;

            case SPANNED:
                sourceModeOrder = new ByteOrderSkipUnset(modes);
                targetModeOrder = new ByteOrderSkipUnset(modes1);
                break;
        }

        Comparator sourceRankOrder;
        Comparator targetRankOrder;
        switch (rankPolicy) {

            case RIGHT_ALIGN:
                sourceRankOrder = new PositiveRankOrder(indices2);
                targetRankOrder = new PositiveRankOrder(indices3);
                break;
            case CENTER_ALIGN:
                sourceRankOrder = new ConditionalRankOrder(indices2);
                targetRankOrder = new ConditionalRankOrder(indices3);
                break;
            default:
                sourceRankOrder = new NegativeRankOrder(indices2);
                targetRankOrder = new NegativeRankOrder(indices3);
                break;
        }

        // The arguments follow the private constructor's order: depth gets the source mode order,
        // pair the source rank order, side the target mode order and span the target rank order.
        return new NodeOrder(
                indices, new BlockIndexOrder(indices),
                new IndexOrder(indices1), sourceModeOrder,
                sourceRankOrder, targetModeOrder,
                targetRankOrder);

    }

    /**
     * Takes comparators in rank, index, depth, side, pair, span order and forwards them to a
     * constructor that lists pair before side, matching by name, so each one lands in its
     * like-named field.
     */
    public static final NodeOrder create(
            int[] indices, Comparator<Object> rankComparator, Comparator<Object> indexComparator, Comparator<Object> depthComparator,
            Comparator<Object> sideComparator, Comparator<Object> pairComparator, Comparator<Object> spanComparator) {
        return new NodeOrder(indices, rankComparator, indexComparator, depthComparator, pairComparator, sideComparator, spanComparator);
    }

    private NodeOrder(
            int[] indices, Comparator<Object> rankComparator, Comparator<Object> indexComparator, Comparator<Object> depthComparator,
            Comparator<Object> pairComparator, Comparator<Object> sideComparator, Comparator<Object> spanComparator) {

        this.rankComparator = rankComparator;
        this.orderIndex = indices;
        this.indexComparator = indexComparator;
        this.depthComparator = depthComparator;
        this.sideComparator = sideComparator;
        this.pairComparator = pairComparator;
        this.spanComparator = spanComparator;
    }

    /**
     * Returns a new comparator on each call that shares this instance's arrays and comparators:
     * RightLinkOrder for source ends and LeftNodeOrder for target ends.
     */
    public final Comparator<Object> rowComparator(boolean bySource) {

        if (bySource) {
            return new RightLinkOrder(this.orderIndex, this.indexComparator, this.depthComparator, this.pairComparator);
        }

        return new LeftNodeOrder(this.orderIndex, this.indexComparator, this.sideComparator, this.spanComparator);
    }

    /**
     * bySource gives LeftLinkOrder and otherwise RightTreeOrder; both apply compareWithin with the
     * given lookup before their other steps, using the source-side and target-side mode order
     * respectively.
     */
    public final Comparator<Object> orderedComparator(boolean bySource, Lookup lookup) {

        if (bySource) {
            return new LeftLinkOrder(this.orderIndex, this.rankComparator, this.indexComparator, this.depthComparator, this.pairComparator, this.sideComparator, this.spanComparator, lookup);
        }

        return new RightTreeOrder(this.orderIndex, this.rankComparator, this.indexComparator, this.sideComparator, this.spanComparator, this.depthComparator, this.pairComparator, lookup);
    }

    /**
     * bySource gives RightNodeOrder and otherwise LeftTreeOrder; neither takes a lookup, so
     * neither applies the within check.
     */
    public final Comparator<Object> spanOrderComparator(boolean bySource) {
        if (bySource) {
            return new RightNodeOrder(this.orderIndex, this.rankComparator, this.indexComparator, this.depthComparator, this.pairComparator, this.sideComparator, this.spanComparator);
        }

        return new LeftTreeOrder(this.orderIndex, this.rankComparator, this.indexComparator, this.sideComparator, this.spanComparator, this.depthComparator, this.pairComparator);
    }

    // Edges touching a node with a negative index and without any port constraint stay unordered.
    static final int compareWithin(Edge first, Edge second, Comparator<Object> comparator, int[] indices, Lookup lookup) {

        // One unordered edge makes the pair unordered, so an edge with a negative-entry end and no
        // port label returns 0 against any edge, even one that has labels.
        boolean unordered = ((NodeOrder.hasNegativeIndex(first, indices)) && (!NodeOrder.hasBlockedLabel(first, lookup)))
                || ((NodeOrder.hasNegativeIndex(second, indices)) && (!NodeOrder.hasBlockedLabel(second, lookup)));

        if (unordered) {
            return 0;
        } else {
            return comparator.compare(first, second);
        }
    }

    /**
     * A negative entry at either end is enough, source or target.
     */
    private static boolean hasNegativeIndex(Edge edge, int[] indices) {

        return indices[(edge.source()).getIndex()] < 0 || indices[(edge.target()).getIndex()] < 0;
    }

    private static boolean hasBlockedLabel(Edge edge, Lookup lookup) {

        // A null lookup or a missing layout counts as having no labels, so the edge is not
        // blocked.
        if (lookup == null || lookup.lookupAttr(edge) == null) {
            return false;
        } else {
            EdgeLayout layout = lookup.lookupAttr(edge);

            EdgeLabel sourceLabel = layout.getSourcePort();
            EdgeLabel targetLabel = layout.getTargetPort();
            // An edge is blocked when either end has a label that is not any-side: a WEST source
            // label with no target label blocks, while two any-side labels do not.
            boolean blocked = sourceLabel != null && !sourceLabel.isAnySide()
                    || targetLabel != null && !targetLabel.isAnySide();
            return blocked;
        }

    }
}
