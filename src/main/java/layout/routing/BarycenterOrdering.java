package layout.routing;

import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.SafeRandom;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Orders nodes within layers. An ordering is scored by summing products of edge penalties over
 * each pair of adjacent layers, plus an optional port cost.
 */
public class BarycenterOrdering implements Router {

    private static final class PrimaryWeightComparator implements Comparator<Object> {
        private final BarycenterOrdering owner;

        public PrimaryWeightComparator(BarycenterOrdering barycenterOrdering) {
            owner = barycenterOrdering;
        }

        @Override
        public final int compare(Object o, Object o1) {
            // Positions are floats cut to int before comparing, so 2.7 and 2.2 tie. Edges are
            // ordered by the position of their source node, and any element that is not an Edge
            // throws ClassCastException.
            return Sorting.compareInts((int) owner.positions[((Edge) o).getSourceNode().getIndex()], (int) owner.positions[((Edge) o1).getSourceNode().getIndex()]);
        }
    }

    private static final class HeadPositionComparator implements Comparator<Object> {
        private final BarycenterOrdering owner;

        public HeadPositionComparator(BarycenterOrdering barycenterOrdering) {
            owner = barycenterOrdering;
        }

        @Override
        public final int compare(Object o, Object o1) {
            // Same truncation as the source comparator, but edges are ordered by the position of
            // their target node.
            return Sorting.compareInts((int) owner.positions[((Edge) o).getTargetNode().getIndex()], (int) owner.positions[((Edge) o1).getTargetNode().getIndex()]);
        }
    }
    private int randomRounds = 50;
    private static final int DEFAULT_ROUNDS = 14;
    private boolean roundsSet = false;
    private boolean flippedEqual = true;
    private boolean leftToRight = false;
    private Comparator<Object> forwardSort;
    private static final int SENTRY = 10000;
    private long timeLimitMs = Long.MAX_VALUE;
    private byte baseStrategy = (byte) OrderingMethod.BARYCENTER.getValue();
    private float[] positions;
    private float[] weights;
    private Node2[] nodes;
    private int[] first;
    private int[] second;
    private ListNode[] deltaList;
    private double[] penalties;
    private Guard targetLayer;
    private Guard deltaLayer;
    private Guard sc;
    private Guard sd;
    private byte[] upperSides;
    private byte[] lowerSides;
    private int[] upperCounts;
    private int[] lowerCounts;
    static final byte DIRECTION_NEGATIVE = -1;
    static final byte DIRECTION_NONE = 0;
    static final byte DIRECTION_POSITIVE = 1;
    /**
     * A side value outside the -1..1 direction range. swapIfFixed writes only into slots that
     * still hold it.
     */
    static final byte UNPARALLEL = -2;
    private Comparator<Object> outgoingOrder;
    private Comparator<Object> incomingOrder;
    private Comparator<Object> sourceOrder;
    private Comparator<Object> targetOrder;
    private Comparator<Object> topComparator;
    private Comparator<Object> bottomComparator;
    private Graph graph;
    private Lookup options;
    private Guard[] layers;
    private int[] tail;
    private int[] depth;
    int[] orderIndices;
    int[] orderRanks;
    Comparator<Object> nodeComparator;
    private State state;
    private PortCostModel portInfo;
    private Refiner refiner;
    private Tracker tracker;
    private Monitor monitor;
    private Segment[] segments;
    private CachedState cachedState;
    private int bestIteration = -1;
    private int iterationCount;
    private int stepsRemaining;
    private int lastRevisedNode = -1;
    private long startTime;
    private static final int PHASE_START = 0;
    private static final int PHASE_SWEEP = 1;
    private static final int SWEEP_LIMIT = 20;
    private static final int PHASE_TRANSPOSE = 2;
    private static final int PHASE_RANDOMIZE = 3;
    private static final int PHASE_FINISHED = 4;
    private static final int SWEEP_BOTH = 0;
    private static final int SWEEP_DOWN = 1;
    private static final int SWEEP_UP = 2;
    /**
     * Four slots, indexed by side + 2.
     */
    final double[] costTable = new double[4];
    /**
     * BLOCKED is BLOCKED_A | BLOCKED_B (1 | 2 = 3); BLOCKED_C (4) is a separate bit.
     */
    private static final byte BLOCKED = 3;
    private static final byte BLOCKED_A = 1;
    private static final byte BLOCKED_B = 2;
    private static final byte BLOCKED_C = 4;

    public boolean isBalanced() {
        return this.flippedEqual;
    }

    public void setBalanced(boolean value) {
        this.flippedEqual = value;
    }

    public boolean isTransposing() {
        return this.leftToRight;
    }

    public void setTransposing(boolean value) {
        this.leftToRight = value;
    }

    @Nonnull
    public OrderingMethod getHeuristic() {
        return OrderingMethod.fromValue(this.baseStrategy);
    }

    /**
     * Only BARYCENTER and MEDIAN are accepted, compared by their byte values. The field is left
     * unchanged when a method is rejected.
     */
    public void setHeuristic(@Nonnull OrderingMethod method) {
        try {
            if ((byte) method.getValue() != (byte) OrderingMethod.BARYCENTER.getValue() && (byte) method.getValue() != (byte) OrderingMethod.MEDIAN.getValue()) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex) {
            throw rethrow(ex);
        }
        this.baseStrategy = (byte) method.getValue();
    }

    public long getMaxDuration() {
        return timeLimitMs;
    }

    /**
     * Zero is accepted; the default is Long.MAX_VALUE.
     */
    public void setMaxDuration(long duration) {
        try {
            if (duration < 0L) {
                throw new IllegalArgumentException("Negative Maximum Duration: " + duration);
            }
        } catch (IllegalArgumentException ex) {
            throw rethrow(ex);
        }
        this.timeLimitMs = duration;
    }

    public int getRandomRounds() {
        return randomRounds;
    }

    /**
     * Zero rounds is accepted. roundsSet records that the count was given explicitly rather than
     * left at the default of 50.
     */
    public void setRandomRounds(int rounds) {
        try {
            if (rounds < 0) {
                throw new IllegalArgumentException("Negative Number of Randomized Rounds: " + rounds);
            }
        } catch (IllegalArgumentException ex) {
            throw rethrow(ex);
        }
        this.randomRounds = rounds;
        roundsSet = true;
    }

    /**
     * Side and count arrays are allocated anew on each call, one slot per node, and handed to
     * NodeOrder.build. They are passed there as uppers then lowers, the reverse of this method's
     * parameter order.
     */
    private NodeOrder createLayout(Graph graph, EdgeSection section, Lookup lookup, int[] lowers, int[] uppers) {
        upperSides = new byte[graph.nodeCount()];
        upperCounts = new int[graph.nodeCount()];
        lowerSides = new byte[graph.nodeCount()];
        lowerCounts = new int[graph.nodeCount()];
        NodeOrder layout = NodeOrder.build(graph, section, lookup, uppers, lowers, upperSides, upperCounts, lowerSides, lowerCounts, (byte) 1, (byte) 0);
        return layout;
    }

    private NodeOrder orderLayers(Graph graph, EdgeSection section, Lookup lookup, int[] lowers, int[] uppers) {
        NodeOrder layout = createLayout(graph, section, lookup, lowers, uppers);
        boolean flag = LayoutFlags.flagC();
        EdgeIterator edges = graph.edgeIterator();
        while (edges.hasNext()) {
            Edge edge = edges.currentEdge();
            // Both calls pass uppers as the bound. The second call reads sides the first may have
            // just written: once a swap sets the partner's upper side to ±1, it is no longer
            // UNPARALLEL, so the second call does not swap the same pair again.
            this.swapIfFixed(edge, this.upperSides, this.lowerSides, uppers);
            this.swapIfFixed(edge, this.lowerSides, this.upperSides, uppers);
            edges.advance();
            if (!flag) {
                break;
            }
        }

        return layout;
    }

    /**
     * Mirrors a ±1 side from an edge onto the next edge on the same source, or the previous one if
     * this edge is the last. This happens only when the source's bound is negative and the
     * partner's opposite side is still UNPARALLEL. With dirs[e] = 1 the result is altDirs[e] = -1,
     * altDirs[p] = 1 and dirs[p] = -1. The source must hold a second edge, since the partner is
     * dereferenced.
     */
    private static void swapIfFixed(Edge edge, byte[] dirs, byte[] altDirs, int[] bounds) {
        int index = edge.getIndex();
        try {
            if (Math.abs(dirs[index]) != 1) {
                return;
            }

            if (bounds[edge.getSourceNode().getIndex()] >= 0) {
                return;
            }

            Edge partner;
            if (edge.nextOnSource() == null) {
                partner = edge.prevOnSource();
            } else {
                partner = edge.nextOnSource();
            }

            int partnerIndex = partner.getIndex();
            if (altDirs[partnerIndex] == UNPARALLEL) {
                altDirs[index] = (byte) -dirs[index];
                altDirs[partnerIndex] = dirs[index];
                dirs[partnerIndex] = (byte) -dirs[index];
            }
        } catch (IllegalArgumentException ex) {
            throw rethrow(ex);
        }
    }

    private void randomizePositions(app.graph2.Graph graph, SafeRandom random) {
        boolean flag = LayoutFlags.flagC();
        NodeIterator nodes = graph.nodeIterator();

        while (nodes.hasNext()) {
            try {
                // The random int is stored as a float. Above 2^24 not every int is representable
                // (16777217 becomes 16777216), so distinct draws can still tie.
                this.positions[nodes.current2().getIndex()] = random.nextInt();
                nodes.advance();
                if (!flag) {
                    return;
                }
            } catch (IllegalArgumentException ex) {
                throw rethrow(ex);
            }
        }

        // Runs after every node has a position, since both comparators read positions by node
        // index.
        graph.sort(new HeadPositionComparator(this), new PrimaryWeightComparator(this));
    }

    private double totalCost(Lookup lookup) {
        // Nodes are re-sorted first so the layer lists match the current comparators before they
        // are walked.
        this.orderNodes(this.graph, this.topComparator, this.bottomComparator);
        boolean flag = LayoutFlags.flagA();
        double cost = 0.0;
        // Pairs layers[i-1] with layers[i] from the top index down to 1. With fewer than two
        // layers no pair is scored.
        int index = this.layers.length - 1;

        while (index > 0) {
            cost += this.layerCost(this.layers[index - 1], this.layers[index]);
            --index;
            if (flag) {
                return cost;
            }
        }

        // The port cost is added only when a port model is set.
        if (this.portInfo != null) {
            cost += this.portInfo.portCost(this.layers, this.depth, lookup);
        }

        return cost;
    }

    private double layerCost(Guard first, Guard second) {
        ListNode firstNode = first.head();
        ListNode secondNode = second.head();
        // The four guard lists are shared scratch space. Clearing them first keeps links from the
        // previous layer pair out of this one.
        this.targetLayer.clear();
        this.deltaLayer.clear();
        boolean flag = LayoutFlags.flagC();
        this.sc.clear();
        this.sd.clear();
        double cost = 0.0;

        // The upward and downward passes use targetLayer and deltaLayer with their roles swapped,
        // so one node of each layer is handled in turn. Both walks start at head and step with
        // getPrev; when one layer runs out, the other finishes alone.
        while (firstNode != null && secondNode != null) {
            if (!flag) {
                return cost + this.upwardNodeCost((Node2) firstNode.getValue(), this.targetLayer, this.sc, this.deltaLayer);
            }

            cost += this.upwardNodeCost((Node2) firstNode.getValue(), this.targetLayer, this.sc, this.deltaLayer) + this.downwardNodeCost((Node2) secondNode.getValue(), this.deltaLayer, this.sd, this.targetLayer);
            firstNode = firstNode.getPrev();
            secondNode = secondNode.getPrev();
        }

        while (firstNode != null) {
            if (!flag) {
                return cost;
            }

            cost += this.upwardNodeCost((Node2) firstNode.getValue(), this.targetLayer, this.sc, this.deltaLayer);
            firstNode = firstNode.getPrev();
        }

        while (secondNode != null) {
            cost += this.downwardNodeCost((Node2) secondNode.getValue(), this.deltaLayer, this.sd, this.targetLayer);
            if (!flag) {
                break;
            }

            secondNode = secondNode.getPrev();
        }

        return cost;
    }

    private double upwardNodeCost(Node2 node, Guard layerA, Guard layerB, Guard layerC) {
        int depth = this.depth[node.getIndex()];
        boolean flag = LayoutFlags.flagA();
        // Per-side totals for this node only, reset before each node.
        this.costTable[3] = this.costTable[2] = this.costTable[1] = this.costTable[0] = 0.0;
        double cost = 0.0;

        Edge edge = node.getHead();

        while (edge != null) {
            int edgeIndex = edge.getIndex();
            // Each edge owns one list node. Its value is the edge while it is linked into a guard
            // list and null once unlinked, so a null value means the edge has not been entered
            // yet.
            ListNode list = this.deltaList[edgeIndex];

            edgeDone:
            {
                if (list.getValue() == null) {
                    if (this.tail[edge.getSourceNode().getIndex()] < 0) {
                        Edge other;
                        if (edge.nextOnSource() == null) {
                            other = edge.prevOnSource();
                        } else {
                            other = edge.nextOnSource();
                        }

                        // The partner is linked and tagged with its edge together, which keeps the
                        // null-means-unlinked rule.
                        ListNode otherList = this.deltaList[other.getIndex()];
                        layerB.linkLast(otherList);
                        otherList.setValue(other);
                    }

                    if (flag || this.tail[edge.getSourceNode().getIndex()] >= 0) {
                        cost += this.sumCost(edge, layerB);
                        layerC.linkLast(list);
                        list.setValue(edge);
                    }

                    // The slot is side + 2: UNPARALLEL (-2) lands in slot 0, -1 in slot 1, 0 in
                    // slot 2 and 1 in slot 3, so every side fits the four-slot table.
                    this.costTable[this.upperSides[edgeIndex] + 2] += this.costOf(edgeIndex);
                    if (!flag) {
                        break edgeDone;
                    }
                }

                if (this.tail[edge.getSourceNode().getIndex()] < 0) {
                    layerB.unlink(list);
                    list.setValue(null);
                    for (ListNode sibling = list.getPrev(); sibling != null; sibling = sibling.getPrev()) {
                        cost += this.pairCost((Edge) sibling.getValue(), edge, this.options);
                        if (flag) {
                            break edgeDone;
                        }
                    }

                    if (!flag) {
                        break edgeDone;
                    }
                }

                layerA.unlink(list);
                list.setValue(null);
                // With upper counts present, the pairs after this edge in the list are scored
                // along with its sums against layerC and layerB.
                if (this.upperCounts[edgeIndex] > 0) {
                    siblingsCounted:
                    {
                        for (ListNode sibling = list.getNext(); sibling != null; sibling = sibling.getNext()) {
                            cost += this.pairCost((Edge) sibling.getValue(), edge, this.options);
                            if (flag) {
                                break siblingsCounted;
                            }
                        }

                        cost += this.sumCost(edge, layerC) + this.sumCost(edge, layerB);
                    }

                    if (!flag) {
                        break edgeDone;
                    }
                }

                byte firstDir = this.upperSides[edgeIndex];
                ListNode next = list.getNext();
                int code;

                while (true) {
                    if (next == null) {
                        cost += this.sumCost(edge, layerC) + this.sumCost(edge, layerB);
                        code = firstDir;
                        break;
                    }

                    Edge other = (Edge) next.getValue();
                    code = this.depth[other.getTargetNode().getIndex()];
                    if (flag) {
                        break;
                    }

                    // && binds tighter than ||. A deeper target alone counts the pair, and the
                    // side test applies only when this edge's side is not UNPARALLEL.
                    if (code > depth || firstDir != UNPARALLEL && this.upperSides[other.getIndex()] > firstDir) {
                        cost += this.pairCost(other, edge, this.options);
                    }

                    next = next.getNext();
                }

                // On fall-through, code -1 takes off slots 1 to 3, code 0 takes off slots 2 and 3,
                // and code 1 takes off only slot 3. Any other code takes off nothing, so slot 0 is
                // never subtracted.
                switch (code) {
                    case -1:
                        cost -= this.costTable[1];
                        if (!flag) {
                            break;
                        }
                        // fall through
                    case 0:
                        cost -= this.costTable[2];
                        if (!flag) {
                            break;
                        }
                        // fall through
                    case 1:
                        cost -= this.costTable[3];
                        break;
                    default:
                        break;
                }
            }

            edge = edge.nextOnTarget();
            if (flag) {
                break;
            }
        }

        return cost;
    }

    /**
     * Mirror of upwardNodeCost with source and target swapped. It walks edges from getSecondHead
     * along nextOnSource and uses the lower sides and counts.
     */
    private double downwardNodeCost(Node2 node, Guard layerA, Guard layerB, Guard layerC) {
        int depth = this.depth[node.getIndex()];
        boolean flag = LayoutFlags.flagA();
        this.costTable[3] = this.costTable[2] = this.costTable[1] = this.costTable[0] = 0.0;
        double cost = 0.0;
        Edge edge = node.getSecondHead();

        while (edge != null) {
            int edgeIndex = edge.getIndex();
            ListNode list = this.deltaList[edgeIndex];

            edgeDone:
            {
                if (list.getValue() == null) {
                    if (this.tail[edge.getTargetNode().getIndex()] < 0) {
                        Edge other;
                        if (edge.nextOnTarget() == null) {
                            other = edge.prevOnTarget();
                        } else {
                            other = edge.nextOnTarget();
                        }

                        ListNode otherList = this.deltaList[other.getIndex()];
                        layerB.linkLast(otherList);
                        otherList.setValue(other);
                    }

                    if (flag || this.tail[edge.getTargetNode().getIndex()] >= 0) {
                        cost += this.sumCost(edge, layerB);
                        layerC.linkLast(list);
                        list.setValue(edge);
                    }

                    this.costTable[this.lowerSides[edgeIndex] + 2] += this.costOf(edgeIndex);
                    if (!flag) {
                        break edgeDone;
                    }
                }

                if (this.tail[edge.getTargetNode().getIndex()] < 0) {
                    layerB.unlink(list);
                    list.setValue(null);
                    for (ListNode sibling = list.getPrev(); sibling != null; sibling = sibling.getPrev()) {
                        cost += this.pairCost((Edge) sibling.getValue(), edge, this.options);
                        if (flag) {
                            break edgeDone;
                        }
                    }

                    if (!flag) {
                        break edgeDone;
                    }
                }

                layerA.unlink(list);
                list.setValue(null);
                if (this.lowerCounts[edgeIndex] > 0) {
                    siblingsCounted:
                    {
                        for (ListNode sibling = list.getNext(); sibling != null; sibling = sibling.getNext()) {
                            cost += this.pairCost((Edge) sibling.getValue(), edge, this.options);
                            if (flag) {
                                break siblingsCounted;
                            }
                        }

                        cost += this.sumCost(edge, layerC) + this.sumCost(edge, layerB);
                    }

                    if (!flag) {
                        break edgeDone;
                    }
                }

                byte firstDir = this.lowerSides[edgeIndex];
                ListNode next = list.getNext();
                int code;

                while (true) {
                    if (next == null) {
                        cost += this.sumCost(edge, layerC) + this.sumCost(edge, layerB);
                        code = firstDir;
                        break;
                    }

                    Edge other = (Edge) next.getValue();
                    code = this.depth[other.getSourceNode().getIndex()];
                    if (flag) {
                        break;
                    }

                    if (code > depth || firstDir != UNPARALLEL && this.lowerSides[other.getIndex()] > firstDir) {
                        cost += this.pairCost(other, edge, this.options);
                    }

                    next = next.getNext();
                }

                switch (code) {
                    case -1:
                        cost -= this.costTable[1];
                        if (!flag) {
                            break;
                        }
                        // fall through
                    case 0:
                        cost -= this.costTable[2];
                        if (!flag) {
                            break;
                        }
                        // fall through
                    case 1:
                        cost -= this.costTable[3];
                        break;
                    default:
                        break;
                }
            }

            edge = edge.nextOnSource();
            if (flag) {
                break;
            }
        }

        return cost;
    }

    /**
     * Penalties are indexed by edge index.
     */
    private double costOf(int index) {
        return penalties[index];
    }

    /**
     * Product of the two edge penalties, e.g. 0.5 and 3.0 give 1.5. The result is symmetric in its
     * edges, and lookup is not read here.
     */
    protected double pairCost(@Nonnull Edge edge, @Nonnull Edge other, @Nonnull Lookup lookup) {
        return this.costOf(edge.getIndex()) * this.costOf(other.getIndex());
    }
}
