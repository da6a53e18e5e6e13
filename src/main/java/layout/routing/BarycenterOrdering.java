/*
 * Reorders the nodes inside each layer of a layered graph so that edges between neighbouring
 * layers cross less, with crossings weighted by per-edge costs. The whole process runs in one
 * routeEdge call. It adds temporary expander nodes for certain edges that start at a node, builds
 * per-edge bend directions, then calls runSearch. runSearch builds candidates in createCandidate
 * by sweeping out from a start layer with relaxRight and relaxLeft, each of which sorts a layer by
 * barycenter or median keys taken from its neighbour layer. totalCost scores each candidate, and
 * the best depths array is kept in a snapshot across randomized restarts limited by round count,
 * patience and the time budget. The working arrays and lists are fields that are valid only during
 * one routeEdge call and are dropped at its end, so the helpers must not run outside it.
 */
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
import app.graph2.Placement;
import app.graph2.Accessors;
import app.graph2.NodeList2;
import app.graph2.Reader;
import java.util.ArrayList;
import java.util.List;
import app.graph2.GraphSnapshot;
import app.graph2.DfsVisitor;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Keeps its working arrays in fields that routeEdge fills and clears, so one instance must not
 * route two graphs at the same time.
 */
public class BarycenterOrdering implements Router {

    /**
     * Orders edges by their source node's position, truncated to int, so positions 3.2 and 3.9
     * compare equal; randomizePositions passes it as the upward comparator after filling positions
     * with whole numbers.
     */
    private static final class PrimaryWeightComparator implements Comparator<Object> {
        private final BarycenterOrdering owner;

        public PrimaryWeightComparator(BarycenterOrdering barycenterOrdering) {
            owner = barycenterOrdering;
        }

        @Override
        public final int compare(Object o, Object o1) {
            return Sorting.compareInts((int) owner.positions[((Edge) o).getSourceNode().getIndex()], (int) owner.positions[((Edge) o1).getSourceNode().getIndex()]);
        }
    }

    /**
     * Same as PrimaryWeightComparator but keyed on the target node's position; randomizePositions
     * passes it as the downward comparator.
     */
    private static final class HeadPositionComparator implements Comparator<Object> {
        private final BarycenterOrdering owner;

        public HeadPositionComparator(BarycenterOrdering barycenterOrdering) {
            owner = barycenterOrdering;
        }

        @Override
        public final int compare(Object o, Object o1) {
            return Sorting.compareInts((int) owner.positions[((Edge) o).getTargetNode().getIndex()], (int) owner.positions[((Edge) o1).getTargetNode().getIndex()]);
        }
    }
    /**
     * Trial count for the restart loop in routeEdge; roundLimit uses it only after setRandomRounds
     * was called or when the time budget is at least 10000 ms.
     */
    private int randomRounds = 50;
    /**
     * Trial count used instead while no count was set and the budget is under 10000 ms.
     */
    private static final int DEFAULT_ROUNDS = 14;
    private boolean roundsSet = false;
    /**
     * Exposed through isBalanced; when true, the adjacent-swap passes run during the sweeps and
     * once more after the search if the final cost is positive.
     */
    private boolean flippedEqual = true;
    private boolean leftToRight = false;
    private Comparator<Object> forwardSort;
    private static final int SENTRY = 10000;
    /**
     * Budget checked by withinTimeBudget against the start time taken in routeEdge; the default
     * means the search is never stopped by time.
     */
    private long timeLimitMs = Long.MAX_VALUE;
    /**
     * Byte value of the OrderingMethod in use, BARYCENTER unless setHeuristic changed it;
     * relaxLeft and relaxRight switch on it for every node.
     */
    private byte baseStrategy = (byte) OrderingMethod.BARYCENTER.getValue();
    /**
     * Sort key per node index, replaced on every routeEdge call; read by FloatWeightComparator and
     * by the two edge comparators above.
     */
    private float[] positions;
    /**
     * Scratch buffer for estimateWeight, sized maxLabels + 2 so that it holds one weight per edge
     * of the busiest node.
     */
    private float[] weights;
    /**
     * Scratch buffer indexed by position, sized to the node count after expanders are added;
     * shared by sortLayer and assignLayerOrder.
     */
    private Node2[] nodes;
    private int[] first;
    private int[] second;
    static final byte DIRECTION_NEGATIVE = -1;
    static final byte DIRECTION_NONE = 0;
    static final byte DIRECTION_POSITIVE = 1;
    /**
     * Bend-direction value that the merge tie-breaks treat as leaving the default order; in
     * costTable it maps to slot 0.
     */
    static final byte UNPARALLEL = -2;
    private Comparator<Object> outgoingOrder;
    private Comparator<Object> incomingOrder;
    private Comparator<Object> sourceOrder;
    private Comparator<Object> targetOrder;
    /**
     * totalCost sorts every node's edges with this comparator and bottomComparator before it
     * measures cost, because the cost sweep reads edge order.
     */
    private Comparator<Object> topComparator;
    private Comparator<Object> bottomComparator;
    private Graph graph;
    /**
     * Group-order probe read at the start of routeEdge; most group rules apply only while
     * options.isReady() is true.
     */
    private Probe options;
    /**
     * One list per layer whose cell values are Node2; walking from head() through getPrev() gives
     * the layer order, and depths mirrors it.
     */
    private Guard[] layers;
    int[] orderIndices;
    int[] orderRanks;
    Comparator<Object> nodeComparator;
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
     * Weight totals per bend direction for the node being costed, indexed by direction + 2 and
     * reset for every node.
     */
    final double[] costTable = new double[4];
    private static final byte BLOCKED = 3;
    private static final byte BLOCKED_A = 1;
    private static final byte BLOCKED_B = 2;
    private static final byte BLOCKED_C = 4;

    /**
     * Reports flippedEqual, the switch for the adjacent-swap passes.
     */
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

    /**
     * Maps the stored byte back to the enum; setHeuristic lets only BARYCENTER or MEDIAN be
     * stored.
     */
    @Nonnull
    public OrderingMethod getHeuristic() {
        return OrderingMethod.fromValue(this.baseStrategy);
    }

    public void setHeuristic(@Nonnull OrderingMethod method) {
        try {
            // Any other method is refused with IllegalArgumentException; the assignment comes
            // after the check, so a refused call leaves the strategy unchanged.
            if ((byte) method.getValue() != (byte) OrderingMethod.BARYCENTER.getValue() && (byte) method.getValue() != (byte) OrderingMethod.MEDIAN.getValue()) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException ex) {
            // rethrow hands back the same exception object, so this catch only passes it on
            // unchanged.
            throw rethrow(ex);
        }
        this.baseStrategy = (byte) method.getValue();
    }

    public long getMaxDuration() {
        return timeLimitMs;
    }

    public void setMaxDuration(long duration) {
        try {
            // Zero is accepted; withinTimeBudget then passes only while no whole millisecond has
            // elapsed since the start.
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

    public void setRandomRounds(int rounds) {
        try {
            // Zero is accepted and makes the restart loop in routeEdge run no trials.
            if (rounds < 0) {
                throw new IllegalArgumentException("Negative Number of Randomized Rounds: " + rounds);
            }
        } catch (IllegalArgumentException ex) {
            throw rethrow(ex);
        }
        this.randomRounds = rounds;
        // roundsSet makes roundLimit use this count even under a budget below 10000 ms.
        roundsSet = true;
    }

    /**
     * Side and count arrays are allocated anew on each call, one slot per edge, and handed to
     * NodeOrder.build. They are passed there as uppers then lowers, the reverse of this method's
     * parameter order.
     */
    private NodeOrder createLayout(Graph graph, EdgeSection section, Lookup lookup, int[] lowers, int[] uppers) {
        bendDirs = new byte[graph.edgeCount()];
        bendPenalties = new int[graph.edgeCount()];
        bendDirsAlt = new byte[graph.edgeCount()];
        bendPenaltiesAlt = new int[graph.edgeCount()];
        return NodeOrder.build(graph, section, lookup, uppers, lowers, bendDirs, bendPenalties, bendDirsAlt, bendPenaltiesAlt, (byte) 1, (byte) 0);
    }

    /**
     * routeEdge passes depths as lowers and branchCounts as uppers, so the bound that swapIfFixed
     * tests is the branch count, which is negative only for expander nodes. Each edge is handled
     * with both array pairs in turn, and the second call sees what the first one changed.
     */
    private NodeOrder orderLayers(Graph graph, EdgeSection section, Lookup lookup, int[] lowers, int[] uppers) {
        NodeOrder layout = createLayout(graph, section, lookup, lowers, uppers);
        boolean flag = LayoutFlags.flagC();
        EdgeIterator edges = graph.edgeIterator();
        while (edges.hasNext()) {
            Edge edge = edges.currentEdge();
            this.swapIfFixed(edge, this.bendDirs, this.bendDirsAlt, uppers);
            this.swapIfFixed(edge, this.bendDirsAlt, this.bendDirs, uppers);
            edges.advance();
            if (!flag) {
                break;
            }
        }

        return layout;
    }

    /**
     * For an edge whose direction in dirs is -1 or 1 and whose source has a negative bound, picks
     * the neighbouring out-edge of the same source as partner. If that partner is still UNPARALLEL
     * in altDirs, the two edges get opposite directions: dirs[e] = 1 sets altDirs[e] = -1,
     * altDirs[partner] = 1 and dirs[partner] = -1. The partner lookup expects the source to have
     * at least two out-edges.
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
            if (edge.nextOutEdge() == null) {
                partner = edge.prevOutEdge();
            } else {
                partner = edge.nextOutEdge();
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

    /**
     * Gives every node a random int key, stored as float in positions, then resorts every node's
     * edge lists by those keys, so the walk in initializeOrder meets edges in random order.
     * positions must already be sized to the node count.
     */
    private void randomizePositions(app.graph2.Graph graph, SafeRandom random) {
        boolean flag = LayoutFlags.flagC();
        NodeIterator nodes = graph.nodeIterator();

        while (nodes.hasNext()) {
            try {
                this.positions[nodes.current2().getIndex()] = random.nextInt();
                nodes.advance();
                if (!flag) {
                    return;
                }
            } catch (IllegalArgumentException ex) {
                throw rethrow(ex);
            }
        }

        applyGraphComparators(graph, new PrimaryWeightComparator(this), new HeadPositionComparator(this));
    }

    /**
     * Sorts edges with the top and bottom comparators first, since layerCost depends on each
     * node's edge order, then sums layerCost for every adjacent pair of layers from the last pair
     * down. Fewer than two layers give 0.0.
     */
    private double totalCost(Lookup lookup) {
        this.applyGraphComparators(this.graph, this.topComparator, this.bottomComparator);
        boolean flag = LayoutFlags.flagA();
        double cost = 0.0;
        int index = this.layers.length - 1;

        while (index > 0) {
            cost += this.layerCost(this.layers[index - 1], this.layers[index]);
            --index;
            if (flag) {
                return cost;
            }
        }

        return cost;
    }

    /**
     * Walks the upper and lower layer in step from their heads, one node of each per round, and
     * then finishes whichever layer is longer. The scratch lists are shared in crossed roles:
     * upwardNodeCost opens edges into lowerLayer and closes them from currentLayer, and
     * downwardNodeCost does the reverse. Each edge between the two layers is therefore opened by
     * whichever end is scanned first and closed by the other, and it is charged against the edges
     * still open at those moments. The lists are cleared first because they are fields that
     * outlive each call.
     */
    private double layerCost(Guard first, Guard second) {
        ListNode firstNode = first.head();
        ListNode secondNode = second.head();
        this.currentLayer.clear();
        this.lowerLayer.clear();
        boolean flag = LayoutFlags.flagC();
        this.thirdGroup.clear();
        this.fourthGroup.clear();
        double cost = 0.0;

        while (firstNode != null && secondNode != null) {
            if (!flag) {
                return cost + this.upwardNodeCost((Node2) firstNode.getValue(), this.currentLayer, this.thirdGroup, this.lowerLayer);
            }

            cost += this.upwardNodeCost((Node2) firstNode.getValue(), this.currentLayer, this.thirdGroup, this.lowerLayer) + this.downwardNodeCost((Node2) secondNode.getValue(), this.lowerLayer, this.fourthGroup, this.currentLayer);
            firstNode = firstNode.getPrev();
            secondNode = secondNode.getPrev();
        }

        while (firstNode != null) {
            if (!flag) {
                return cost;
            }

            cost += this.upwardNodeCost((Node2) firstNode.getValue(), this.currentLayer, this.thirdGroup, this.lowerLayer);
            firstNode = firstNode.getPrev();
        }

        while (secondNode != null) {
            cost += this.downwardNodeCost((Node2) secondNode.getValue(), this.lowerLayer, this.fourthGroup, this.currentLayer);
            if (!flag) {
                break;
            }

            secondNode = secondNode.getPrev();
        }

        return cost;
    }

    /**
     * Costs the out-edges of one upper-layer node, following the path taken when flagA() is false.
     * An edge whose cell is empty is opened: it is charged against every edge open in layerB, its
     * cell is appended to layerC, and its weight goes into the costTable slot for its bendDirs
     * value. An edge already open is closed: it is removed from layerA and charged against the
     * open edges after it, with the depth and direction tests below. For an expander source, the
     * sibling out-edge is linked into layerB.
     */
    private double upwardNodeCost(Node2 node, Guard layerA, Guard layerB, Guard layerC) {
        int depth = this.depths[node.getIndex()];
        boolean flag = LayoutFlags.flagA();
        // The reset happens once per node, so the subtraction at the end of each closing edge
        // draws only on edges that this node has opened so far.
        this.costTable[3] = this.costTable[2] = this.costTable[1] = this.costTable[0] = 0.0;
        double cost = 0.0;

        Edge edge = node.firstOutEdge();

        while (edge != null) {
            int edgeIndex = edge.getIndex();
            ListNode list = this.edgeLists[edgeIndex];

            edgeDone:
            {
                // A null cell value means the edge is not open; opening sets the value to the edge
                // and closing resets it to null, so the value doubles as the open flag.
                if (list.getValue() == null) {
                    if (this.branchCounts[edge.getSourceNode().getIndex()] < 0) {
                        Edge other;
                        if (edge.nextOutEdge() == null) {
                            other = edge.prevOutEdge();
                        } else {
                            other = edge.nextOutEdge();
                        }

                        ListNode otherList = this.edgeLists[other.getIndex()];
                        layerB.linkLast(otherList);
                        otherList.setValue(other);
                    }

                    if (flag || this.branchCounts[edge.getSourceNode().getIndex()] >= 0) {
                        cost += this.sumCost(edge, layerB);
                        layerC.linkLast(list);
                        list.setValue(edge);
                    }

                    // Adding 2 maps UNPARALLEL (-2), -1, 0 and 1 onto slots 0 to 3.
                    this.costTable[this.bendDirs[edgeIndex] + 2] += this.costOf(edgeIndex);
                    if (!flag) {
                        break edgeDone;
                    }
                }

                if (this.branchCounts[edge.getSourceNode().getIndex()] < 0) {
                    layerB.unlink(list);
                    list.setValue(null);
                    for (ListNode sibling = list.getPrev(); sibling != null; sibling = sibling.getPrev()) {
                        cost += this.pairCost((Edge) sibling.getValue(), edge, this.context);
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
                // A positive bend penalty charges the edge against every later open edge in layerA
                // and all of layerC and layerB, without the depth test used below.
                if (this.bendPenalties[edgeIndex] > 0) {
                    siblingsCounted:
                    {
                        for (ListNode sibling = list.getNext(); sibling != null; sibling = sibling.getNext()) {
                            cost += this.pairCost((Edge) sibling.getValue(), edge, this.context);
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

                byte firstDir = this.bendDirs[edgeIndex];
                ListNode next = list.getNext();
                int code;

                // Walks the open edges that follow this one in layerA and charges each one whose
                // target position in depths is greater than this node's position or, when this
                // edge has a direction, whose own bendDirs value is larger. At the end of the list
                // the edge is also charged against all of layerC and layerB, and code takes this
                // edge's own direction.
                while (true) {
                    if (next == null) {
                        cost += this.sumCost(edge, layerC) + this.sumCost(edge, layerB);
                        code = firstDir;
                        break;
                    }

                    Edge other = (Edge) next.getValue();
                    code = this.depths[other.getTargetNode().getIndex()];
                    if (flag) {
                        break;
                    }

                    if (code > depth || firstDir != UNPARALLEL && this.bendDirs[other.getIndex()] > firstDir) {
                        cost += this.pairCost(other, edge, this.context);
                    }

                    next = next.getNext();
                }

                // With the loop ended at the list end, code is this edge's direction, so the
                // matching case removes the costTable slot for that direction (direction + 2) from
                // the charge; UNPARALLEL matches no case and removes nothing.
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

            edge = edge.nextOutEdge();
            if (flag) {
                break;
            }
        }

        return cost;
    }

    /**
     * Mirror of upwardNodeCost for the in-edges of a lower-layer node. It tests the branch count
     * of the edge's target, finds siblings through nextInEdge and prevInEdge, reads bendDirsAlt
     * and bendPenaltiesAlt, and compares the depths of the other edges' sources.
     */
    private double downwardNodeCost(Node2 node, Guard layerA, Guard layerB, Guard layerC) {
        int depth = this.depths[node.getIndex()];
        boolean flag = LayoutFlags.flagA();
        this.costTable[3] = this.costTable[2] = this.costTable[1] = this.costTable[0] = 0.0;
        double cost = 0.0;
        Edge edge = node.firstInEdge();

        while (edge != null) {
            int edgeIndex = edge.getIndex();
            ListNode list = this.edgeLists[edgeIndex];

            edgeDone:
            {
                if (list.getValue() == null) {
                    if (this.branchCounts[edge.getTargetNode().getIndex()] < 0) {
                        Edge other;
                        if (edge.nextInEdge() == null) {
                            other = edge.prevInEdge();
                        } else {
                            other = edge.nextInEdge();
                        }

                        ListNode otherList = this.edgeLists[other.getIndex()];
                        layerB.linkLast(otherList);
                        otherList.setValue(other);
                    }

                    if (flag || this.branchCounts[edge.getTargetNode().getIndex()] >= 0) {
                        cost += this.sumCost(edge, layerB);
                        layerC.linkLast(list);
                        list.setValue(edge);
                    }

                    // Same slot mapping as the upward case, using the alternate direction array.
                    this.costTable[this.bendDirsAlt[edgeIndex] + 2] += this.costOf(edgeIndex);
                    if (!flag) {
                        break edgeDone;
                    }
                }

                if (this.branchCounts[edge.getTargetNode().getIndex()] < 0) {
                    layerB.unlink(list);
                    list.setValue(null);
                    for (ListNode sibling = list.getPrev(); sibling != null; sibling = sibling.getPrev()) {
                        cost += this.pairCost((Edge) sibling.getValue(), edge, this.context);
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
                if (this.bendPenaltiesAlt[edgeIndex] > 0) {
                    siblingsCounted:
                    {
                        for (ListNode sibling = list.getNext(); sibling != null; sibling = sibling.getNext()) {
                            cost += this.pairCost((Edge) sibling.getValue(), edge, this.context);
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

                byte firstDir = this.bendDirsAlt[edgeIndex];
                ListNode next = list.getNext();
                int code;

                while (true) {
                    if (next == null) {
                        cost += this.sumCost(edge, layerC) + this.sumCost(edge, layerB);
                        code = firstDir;
                        break;
                    }

                    Edge other = (Edge) next.getValue();
                    code = this.depths[other.getSourceNode().getIndex()];
                    if (flag) {
                        break;
                    }

                    if (code > depth || firstDir != UNPARALLEL && this.bendDirsAlt[other.getIndex()] > firstDir) {
                        cost += this.pairCost(other, edge, this.context);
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

            edge = edge.nextInEdge();
            if (flag) {
                break;
            }
        }

        return cost;
    }

    /**
     * The pair costs of the edge with every edge of the list.
     */
    private double sumCost(Edge edge, Guard list) {
        double cost = 0.0;
        // Cells are walked from head through getPrev, like every list in this class; an empty list
        // gives 0.0.
        for (ListNode cell = list.head(); cell != null; cell = cell.getPrev()) {
            cost += this.pairCost((Edge) cell.getValue(), edge, this.context);
        }
        return cost;
    }

    /**
     * Per-edge weight that routeEdge stored: the graph's crossing-cost value, or 1.0 when the
     * graph has no such reader.
     */
    private double costOf(int index) {
        return spanCosts[index];
    }

    /**
     * A crossing costs the product of the two edge weights; with the default 1.0 each crossing
     * counts 1, and weights 2.0 and 1.5 give 3.0.
     */
    protected double pairCost(@Nonnull Edge edge, @Nonnull Edge other, @Nonnull Lookup lookup) {
        return this.costOf(edge.getIndex()) * this.costOf(other.getIndex());
    }

    /**
     * Node state per node index; every read, in mayOpenGroup, mayCloseGroup and the pair checks,
     * sits behind an options.isReady() test, so the array is never read while it is null.
     */
    private NodeInfo2[] elements;

    /**
     * Optional observer from ScoreObserver.of; it drives the group-span checks in the swap passes
     * and is told of every new order.
     */
    private ScoreObserver boundsChecker;
    private EventCounter counter;
    /**
     * Optional crossing rule read from the graph; when present it vetoes swaps, supplies bounds
     * and decides the final layer order.
     */
    private CrossingRule edgeBender;
    /**
     * Group index per node, -1 for nodes without row info; null whenever prepareGroups found no
     * grouping.
     */
    int[] groupIds;

    /**
     * Passed to EventCounter when routeEdge creates it.
     */
    private long bestCost = Long.MAX_VALUE;

    /**
     * Row comparator from NodeOrder, used to re-sort edges after swaps and before the
     * transposition passes.
     */
    private Comparator<Object> forwardTie;
    private Comparator<Object> backwardTie;

    private static final int DIR_BACKWARD = 1;
    private static final byte DEFAULT_MODE = 3;

    /**
     * Walks adjacent pairs in the ordered list and swaps them when the current
     * order generates more structural crossings than the swapped order.
     */
    private byte reorderFlags(Guard list, boolean backward, boolean forward, int[] order) {
        boolean swapped = false;
        boolean secondSizeChanged = false;
        boolean sizeChanged = false;
        boolean checked = LayoutFlags.isActive();

        // The scan starts at the tail and moves with getNext, the opposite of swapPairs; right is
        // the earlier cell and left the later one, so nd2 currently comes before nd1.
        ListNode right = list.tail();
        boolean prevGroupBoundary = false;
        // One step per adjacent pair; a layer with fewer than two nodes is not scanned.
        int i = list.size() - 2;
        while (i >= 0) {
            ListNode left = right;
            right = right.getNext();

            Node2 nd2 = (Node2) right.getValue();
            Node2 nd1 = (Node2) left.getValue();
            int idx2 = nd2.index();
            int idx1 = nd1.index();

            if (!checked) {
                break;
            }

            // The group state carries from pair to pair; it turns true at an accepted GROUP_END
            // node and stays true, in scan order, until a GROUP_BEGIN node, and pairs in that span
            // keep their order.
            prevGroupBoundary = boundsChecker != null && mayCloseGroup(idx1, prevGroupBoundary);

            // pairs inside a group, pairs kept by the crossing rule and pairs of different groups stay as they are
            boolean allowMove;
            if (prevGroupBoundary) {
                allowMove = false;
            } else if (edgeBender != null) {
                allowMove = !edgeBender.isViolated(graph, nd1, nd2);
            } else if (groupIds != null) {
                int gi2 = groupIds[idx2];
                int gi1 = groupIds[idx1];
                allowMove = !(gi2 >= 0 && gi1 >= 0 && gi2 != gi1);
            } else {
                allowMove = true;
            }

            // With ready options, only nodes with the same source edge may swap, and only when
            // neither node is a GROUP_BEGIN or GROUP_END placement.
            if (allowMove && options.isReady()) {
                if (elements[idx1].getSourceEdge() != elements[idx2].getSourceEdge()) {
                    allowMove = false;
                } else {
                    byte plT = (byte) elements[idx2].getPlacement().getCode();
                    byte prT = (byte) elements[idx1].getPlacement().getCode();
                    boolean plGroup = plT == (byte) LayoutFlags.GROUP_BEGIN.getCode()
                            || plT == (byte) LayoutFlags.GROUP_END.getCode();
                    boolean prGroup = prT == (byte) LayoutFlags.GROUP_BEGIN.getCode()
                            || prT == (byte) LayoutFlags.GROUP_END.getCode();
                    allowMove = !plGroup && !prGroup;
                }
            }

            if (allowMove) {
                int leftScore = 0;
                int rightScore = 0;

                // The first flag adds out-edge crossings from countInversions and the second adds
                // in-edge crossings from countAlternatingSteps; leftScore is for the current order
                // (nd2 before nd1) and rightScore for the swapped one. When only one flag is set
                // and the current score is 0, the swapped score is not computed and stays 0, so
                // the pair goes to the tie-break.
                if (backward) {
                    leftScore = countInversions(nd2, nd1, order);
                    if (forward || leftScore > 0) {
                        rightScore = countInversions(nd1, nd2, order);
                    }
                }
                if (forward) {
                    leftScore += countAlternatingSteps(nd2, nd1, order);
                    if (backward || leftScore > 0) {
                        rightScore += countAlternatingSteps(nd1, nd2, order);
                    }
                }

                boolean shouldSwap = false;

                if (leftScore < rightScore) {
                    // already ordered better
                } else if (leftScore > rightScore) {
                    swapped = true;
                    shouldSwap = true;
                } else {
                    // The tie-break compares the signed side sums of both arrangements. A swap
                    // chosen here does not set swapped, so it does not report bit 4.
                    int fwd = countBothDirections(nd2, nd1, true, true, order);
                    int bwd = countBothDirections(nd1, nd2, true, true, order);

                    shouldSwap = (bwd < fwd)
                            || (!counter.isStable() && bwd == fwd
                            && backward && forward);
                }

                // Order entries and cell values are exchanged together so that depths and the list
                // stay in step; nd2 goes to the later cell and nd1 to the earlier one, and
                // reorderNodes is told which node moved later.
                if (shouldSwap) {
                    int tmp = order[idx2];
                    order[idx2] = order[idx1];
                    order[idx1] = tmp;

                    left.setValue(nd2);
                    right.setValue(nd1);

                    if (nd2.outDegree() > 0 || nd1.outDegree() > 0) {
                        sizeChanged = true;
                    }
                    if (nd2.inDegree() > 0 || nd1.inDegree() > 0) {
                        secondSizeChanged = true;
                    }

                    Comparator<Object> c1 = backward ? backwardTie : null;
                    Comparator<Object> c2 = forward ? forwardTie : null;
                    reorderNodes(nd2, c1, c2, true);
                    c1 = backward ? backwardTie : null;
                    c2 = forward ? forwardTie : null;
                    reorderNodes(nd1, c1, c2, false);
                }
            }

            i--;
        }

        return (byte) ((swapped ? 4 : 0) | (secondSizeChanged ? 2 : 0) | (sizeChanged ? 1 : 0));
    }

    /**
     * Updates the group state of a scan in which a group opens at an accepted
     * GROUP_BEGIN node and closes at the next GROUP_END node.
     */
    private boolean mayOpenGroup(int idx, boolean prevWasGroupBegin) {
        if (!options.isReady()) {
            return false;
        }
        // Example with an accepted GROUP_BEGIN node B: the sequence B, X, GROUP_END, Y yields
        // true, true, false, false.
        if (prevWasGroupBegin) {
            return (byte) this.elements[idx].getPlacement().getCode() != (byte) LayoutFlags.GROUP_END.getCode();
        }
        return (byte) this.elements[idx].getPlacement().getCode() == (byte) LayoutFlags.GROUP_BEGIN.getCode()
                && this.boundsChecker.accepts(this.elements[idx].getSourceEdge());
    }

    /**
     * Updates the group state of a scan in which a group opens at an accepted
     * GROUP_END node and closes at the next GROUP_BEGIN node.
     */
    private boolean mayCloseGroup(int idx, boolean prevWasGroupEnd) {
        if (!options.isReady()) {
            return false;
        }
        // Example with an accepted GROUP_END node E: the sequence E, X, GROUP_BEGIN, Y yields
        // true, true, false, false.
        if (prevWasGroupEnd) {
            return (byte) this.elements[idx].getPlacement().getCode() != (byte) LayoutFlags.GROUP_BEGIN.getCode();
        }
        return (byte) this.elements[idx].getPlacement().getCode() == (byte) LayoutFlags.GROUP_END.getCode()
                && this.boundsChecker.accepts(this.elements[idx].getSourceEdge());
    }

    /**
     * Restores the sorted order of a node's in- and out-edges after a node swap.
     */
    private void reorderNodes(Node2 nd, Comparator<Object> cmpIn, Comparator<Object> cmpOut, boolean inSide) {
        boolean tracing = LayoutFlags.isActive();
        Edge prevEdge;
        Edge currEdge;
        // inSide is true for the node that moved into the later cell. While the original first
        // edge still compares greater than the current last one, that node moves its current last
        // in-edge, and then its last out-edge, up against the original first edge. changeEdge
        // positions the edge in both of its lists, and the anchor taken from the edge's own
        // neighbour in the other list keeps it where it was there.
        if (inSide) {
            if (cmpIn != null && nd.inDegree() > 1) {
                prevEdge = nd.firstInEdge();
                currEdge = nd.lastInEdge();
                while (cmpIn.compare(prevEdge, currEdge) > 0) {
                    Edge currSuccessor = currEdge.nextOutEdge();
                    if (currSuccessor != null) {
                        this.graph.changeEdge(currEdge, currEdge.nextOutEdge(), prevEdge, Placement.BEFORE,
                                Placement.BEFORE);
                    } else {
                        this.graph.changeEdge(currEdge, currEdge.prevOutEdge(), prevEdge, Placement.AFTER,
                                Placement.BEFORE);
                    }
                    currEdge = nd.lastInEdge();
                    if (!tracing) {
                        break;
                    }
                }
            }
            if (cmpOut == null || nd.outDegree() <= 1) {
                return;
            }
            prevEdge = nd.firstOutEdge();
            currEdge = nd.lastOutEdge();
            while (cmpOut.compare(prevEdge, currEdge) > 0) {
                if (currEdge.nextInEdge() != null) {
                    this.graph.changeEdge(currEdge, prevEdge, currEdge.nextInEdge(), Placement.BEFORE,
                            Placement.BEFORE);
                } else {
                    this.graph.changeEdge(currEdge, prevEdge, currEdge.prevInEdge(), Placement.BEFORE,
                            Placement.AFTER);
                }
                currEdge = nd.lastOutEdge();
                if (!tracing) {
                    break;
                }
            }
            if (tracing) {
                return;
            }
        }
        // Node that moved into the earlier cell: while the current first edge compares greater
        // than the original last edge, that first edge is moved after the original last one, for
        // in-edges and then for out-edges.
        if (cmpIn != null && nd.inDegree() > 1) {
            prevEdge = nd.lastInEdge();
            currEdge = nd.firstInEdge();
            while (cmpIn.compare(currEdge, prevEdge) > 0) {
                Edge currSuccessor = currEdge.nextOutEdge();
                if (currSuccessor != null) {
                    this.graph.changeEdge(currEdge, currEdge.nextOutEdge(), prevEdge, Placement.BEFORE,
                            Placement.AFTER);
                } else {
                    this.graph.changeEdge(currEdge, currEdge.prevOutEdge(), prevEdge, Placement.AFTER,
                            Placement.AFTER);
                }
                currEdge = nd.firstInEdge();
                if (!tracing) {
                    break;
                }
            }
        }
        if (cmpOut == null || nd.outDegree() <= 1) {
            return;
        }
        prevEdge = nd.lastOutEdge();
        currEdge = nd.firstOutEdge();
        while (cmpOut.compare(currEdge, prevEdge) > 0) {
            if (currEdge.nextInEdge() != null) {
                this.graph.changeEdge(currEdge, prevEdge, currEdge.nextInEdge(), Placement.AFTER,
                        Placement.BEFORE);
            } else {
                this.graph.changeEdge(currEdge, prevEdge, currEdge.prevInEdge(), Placement.AFTER,
                        Placement.AFTER);
            }
            currEdge = nd.firstOutEdge();
            if (!tracing) {
                break;
            }
        }
    }

	// Per-edge modes compared when two through edges end at the same position.
	private byte[] bendDirs;
	// Per-edge modes compared when two edges start at the same position.
	private byte[] bendDirsAlt;
	// Per-edge tie breakers used when the bendDirs modes are equal.
	private int[] bendPenalties;
	// Per-edge tie breakers used when the bendDirsAlt modes are equal.
	private int[] bendPenaltiesAlt;
	// Per-node values; a negative value marks a node whose edges are followed
	// through to the node on its other side.
	private int[] branchCounts;

	// Sums the forward and/or backward contributions of node A's edges.
	// Each connection contributes -1, 0, or 1 depending on relative order.
	private int countBothDirections(Node2 nodeA, Node2 nodeB, boolean first, boolean second, int[] seq) {
		// Callers always pass true for both flags. Example: an out-edge sum of +1 and an in-edge
		// sum of -1 give 0.
		int pos = 0;
		if (first) {
			pos = countForwardSteps(nodeA, nodeB, seq);
		}
		if (second) {
			pos += countBackwardSteps(nodeA, nodeB, seq);
		}
		return pos;
	}

	// Walks the outgoing edges of A.
	private int countForwardSteps(Node2 nodeA, Node2 nodeB, int[] seq) {
		int pos = 0;
		boolean flag = LayoutFlags.enabled();
		int posA = seq[nodeA.getIndex()];

		Edge edgeA = nodeA.firstOutEdge();
		while (edgeA != null) {
			// Only edges into an expander (negative branch count) contribute: the expander's other
			// in-edge leads to another node, and that node's side of A counts +1 or -1, unless it
			// is nodeB. Example: A at 3 with such nodes at 5 and 1 gives +1 - 1 = 0; a node with
			// no such edges gives 0.
			int edgeBCount = branchCounts[edgeA.getTarget().getIndex()];
			if (!flag) return edgeBCount;
			if (edgeBCount < 0) {
				// Follow the target's other incoming edge back to its source.
				Node2 other = (edgeA.getNextIn() != null) ? edgeA.getNextIn().getSource() : edgeA.prevInEdge().getSource();
				if (other != nodeB) {
					// Compute relative direction between A and the other node:
					int diff = seq[other.getIndex()] - posA;
					// +1 if it is to the right.
					// -1 if it is to the left.
					// 0 if no order difference.
					pos += (diff > 0 ? 1 : (diff < 0 ? -1 : 0));
				}
			}
			edgeA = edgeA.getNextOut();
			if (!flag) break;
		}
		return pos;
	}

	// Walks the incoming edges of A.
	private int countBackwardSteps(Node2 nodeA, Node2 nodeB, int[] seq) {
		int pos = 0;
		boolean flag = LayoutFlags.disabled();
		int posA = seq[nodeA.getIndex()];

		Edge edgeA = nodeA.firstInEdge();
		while (edgeA != null) {
			// Mirror over in-edges that come from an expander, following the expander's other
			// out-edge to its target.
			int edgeBCount = branchCounts[edgeA.getSource().getIndex()];
			if (flag) return edgeBCount;
			if (edgeBCount < 0) {
				// Follow the source's other outgoing edge to its target.
				Node2 other = (edgeA.getNextOut() != null) ? edgeA.getNextOut().getTarget() : edgeA.prevOutEdge().getTarget();
				if (other != nodeB) {
					// Compute relative direction between A and the other node:
					int diff = seq[other.getIndex()] - posA;
					// +1 if it is to the right.
					// -1 if it is to the left.
					// 0 if no order difference.
					pos += (diff > 0 ? 1 : (diff < 0 ? -1 : 0));
				}
			}
			edgeA = edgeA.getNextIn();
			if (flag) break;
		}
		return pos;
	}

	// Merges the incoming edge lists of A and B and counts, for every edge of A,
	// how many edges of B were placed before it.
	private int countAlternatingSteps(Node2 nodeA, Node2 nodeB, int[] seq) {
		Edge edgeA = nodeA.firstInEdge();
		boolean flag = LayoutFlags.disabled();
		Edge edgeB = nodeB.firstInEdge();
		int steps = 0;
		int pos = 0;

		// steps counts the B edges merged so far, and each A edge merged after them adds steps to
		// pos, so the result counts pairs of A's and B's in-edges that cross with A placed before
		// B. Example with plain edges, A's sources at 4 and 6 and B's at 2 and 5: B(2) merges,
		// A(4) adds 1, B(5) merges, and A(6) adds 2 once B is exhausted, giving 3.
		while (edgeA != null && edgeB != null) {
			if (flag) return branchCounts[edgeA.getSource().getIndex()];

			// Decides whether edge A is placed before edge B.
			boolean takeA = true;
			// An A edge from an expander is placed by the far end of the expander's other
			// out-edge: a far end before A's own position sorts first. Edges whose far end is the
			// other node of the pair are skipped and never counted.
			if (branchCounts[edgeA.getSource().getIndex()] < 0) {
				Edge throughA = (edgeA.getNextOut() != null) ? edgeA.getNextOut() : edgeA.prevOutEdge();
				Node2 targetA = throughA.getTarget();
				if (targetA == nodeB) {
					edgeA = edgeA.getNextIn(); // Skip edges leading back to B.
					continue;
				}
				boolean beforeA = seq[targetA.getIndex()] < seq[nodeA.getIndex()];

				if (branchCounts[edgeB.getSource().getIndex()] < 0) {
					Edge throughB = (edgeB.getNextOut() != null) ? edgeB.getNextOut() : edgeB.prevOutEdge();
					Node2 targetB = throughB.getTarget();
					if (targetB == nodeA) {
						edgeB = edgeB.getNextIn(); // Skip edges leading back to A.
						continue;
					}
					boolean beforeB = seq[targetB.getIndex()] < seq[nodeB.getIndex()];

					// When both are such edges on the same side, the one with the larger far-end
					// position goes first. On equal far ends a smaller bendDirs value on A's
					// segment, or with equal values a smaller non-zero bendPenalties, sends B's
					// edge first, and UNPARALLEL on either side keeps A first.
					if (beforeB == beforeA) {
						int posDiff = seq[targetA.getIndex()] - seq[targetB.getIndex()];
						if (posDiff == 0) {
							byte dirA = bendDirs[throughA.getIndex()];
							byte dirB = bendDirs[throughB.getIndex()];
							// -2 leaves the default order.
							if (dirA != UNPARALLEL && dirB != UNPARALLEL) {
								if (dirA < dirB) {
									takeA = false;
								} else if (dirA == dirB) {
									int penaltyA = bendPenalties[throughA.getIndex()];
									int penaltyB = bendPenalties[throughB.getIndex()];
									if (penaltyA != 0 && penaltyB != 0 && penaltyA < penaltyB) {
										takeA = false;
									}
								}
							}
						} else {
							takeA = posDiff > 0;
						}
					} else {
						takeA = beforeA;
					}
				} else {
					takeA = beforeA;
				}
			} else if (branchCounts[edgeB.getSource().getIndex()] < 0) {
				Edge throughB = (edgeB.getNextOut() != null) ? edgeB.getNextOut() : edgeB.prevOutEdge();
				Node2 targetB = throughB.getTarget();
				if (targetB == nodeA) {
					edgeB = edgeB.getNextIn(); // Skip edges leading back to A.
					continue;
				}
				takeA = seq[targetB.getIndex()] >= seq[nodeA.getIndex()];
			} else {
				// Plain edges merge by source position, lower first. On equal sources a larger
				// bendDirsAlt value on A's edge, or with equal values a larger non-zero
				// bendPenaltiesAlt, sends B's edge first.
				int sourceA = seq[edgeA.getSource().getIndex()];
				int sourceB = seq[edgeB.getSource().getIndex()];
				if (sourceA == sourceB) {
					byte dirA = bendDirsAlt[edgeA.getIndex()];
					byte dirB = bendDirsAlt[edgeB.getIndex()];
					// -2 leaves the default order.
					if (dirA != UNPARALLEL && dirB != UNPARALLEL) {
						if (dirA > dirB) {
							takeA = false;
						} else if (dirA == dirB) {
							int penaltyA = bendPenaltiesAlt[edgeA.getIndex()];
							int penaltyB = bendPenaltiesAlt[edgeB.getIndex()];
							if (penaltyA != 0 && penaltyB != 0 && penaltyA > penaltyB) {
								takeA = false;
							}
						}
					}
				} else {
					takeA = sourceA < sourceB;
				}
			}

			if (takeA) {
				pos += steps;
				edgeA = edgeA.getNextIn(); // Move to next edge in A's adjacency list.
			} else {
				steps++;
				edgeB = edgeB.getNextIn(); // Move to next edge in B's adjacency list.
			}
		}

		// When no B edge has been merged, the remaining A edges cannot add anything.
		if (steps <= 0) {
			return pos;
		}

		// B's list is exhausted: every remaining edge of A comes after all counted edges of B.
		while (edgeA != null) {
			if (branchCounts[edgeA.getSource().getIndex()] < 0) {
				Edge through = (edgeA.getNextOut() != null) ? edgeA.getNextOut() : edgeA.prevOutEdge();
				if (through.getTarget() != nodeB) {
					pos += steps;
				}
			} else {
				pos += steps;
			}
			edgeA = edgeA.getNextIn();
		}
		return pos;
	}

    /**
     * Counts the edge crossings between the edge lists of nl1 and nl2 when nl1 is
     * placed before nl2, merging both lists by the positions given in xlist.
     */
    private int countInversions(Node2 nl1, Node2 nl2, int[] xlist) {
        Edge e1 = nl1.firstOutEdge();
        Edge e2 = nl2.firstOutEdge();
        int passed = 0; // edges of nl2 already merged
        int ncross_cnt = 0;

        // passed counts the nl2 edges merged so far, and each nl1 edge merged after them adds
        // passed. Example with plain edges, nl1 targets at 3 and 7 and nl2 targets at 1 and 5: 1
        // merges, 3 adds 1, 5 merges, and 7 adds 2 once nl2 runs out, giving 3.
        while (e1 != null && e2 != null) {
            boolean firstBefore = true;
            // An edge into an expander is placed by the source of the expander's other in-edge;
            // edges whose far end is the other node of the pair are skipped without counting.
            if (branchCounts[e1.getTarget().getIndex()] < 0) {
                Edge seg1 = e1.nextInEdge() != null ? e1.nextInEdge() : e1.prevInEdge();
                Node2 far1 = seg1.source();
                if (far1 == nl2) {
                    e1 = e1.getNext();
                    continue;
                }
                boolean left1 = xlist[far1.getIndex()] < xlist[nl1.getIndex()];
                if (branchCounts[e2.getTarget().getIndex()] < 0) {
                    Edge seg2 = e2.nextInEdge() != null ? e2.nextInEdge() : e2.prevInEdge();
                    Node2 far2 = seg2.source();
                    if (far2 == nl1) {
                        e2 = e2.getNext();
                        continue;
                    }
                    boolean left2 = xlist[far2.getIndex()] < xlist[nl2.getIndex()];
                    // Same-side segments sort by far-end position, larger first. On equal far ends
                    // a smaller bendDirsAlt value on nl1's segment, or with equal values a smaller
                    // non-zero bendPenaltiesAlt, puts nl2's edge first.
                    if (left2 == left1) {
                        int diff = xlist[far1.getIndex()] - xlist[far2.getIndex()];
                        if (diff == 0) {
                            int id1 = seg1.getIndex();
                            int id2 = seg2.getIndex();
                            byte side1 = bendDirsAlt[id1];
                            byte side2 = bendDirsAlt[id2];
                            if (side1 != UNPARALLEL && side2 != UNPARALLEL) {
                                if (side1 < side2) {
                                    firstBefore = false;
                                } else if (side1 == side2) {
                                    int order1 = bendPenaltiesAlt[id1];
                                    int order2 = bendPenaltiesAlt[id2];
                                    if (order1 != 0 && order2 != 0 && order1 < order2) {
                                        firstBefore = false;
                                    }
                                }
                            }
                        } else {
                            firstBefore = diff > 0;
                        }
                    } else {
                        firstBefore = left1;
                    }
                } else {
                    firstBefore = left1;
                }
            } else if (branchCounts[e2.getTarget().getIndex()] < 0) {
                Edge seg2 = e2.nextInEdge() != null ? e2.nextInEdge() : e2.prevInEdge();
                Node2 far2 = seg2.source();
                if (far2 == nl1) {
                    e2 = e2.getNext();
                    continue;
                }
                firstBefore = xlist[far2.getIndex()] >= xlist[nl1.getIndex()];
            } else {
                // Plain edges merge by target position. On equal targets a larger bendDirs value
                // on nl1's edge, or with equal values a larger non-zero bendPenalties, puts nl2's
                // edge first.
                int pos1 = xlist[e1.getTarget().getIndex()];
                int pos2 = xlist[e2.getTarget().getIndex()];
                if (pos1 == pos2) {
                    int id1 = e1.getIndex();
                    int id2 = e2.getIndex();
                    byte side1 = bendDirs[id1];
                    byte side2 = bendDirs[id2];
                    if (side1 != UNPARALLEL && side2 != UNPARALLEL) {
                        if (side1 > side2) {
                            firstBefore = false;
                        } else if (side1 == side2) {
                            int order1 = bendPenalties[id1];
                            int order2 = bendPenalties[id2];
                            if (order1 != 0 && order2 != 0 && order1 > order2) {
                                firstBefore = false;
                            }
                        }
                    }
                } else {
                    firstBefore = pos1 < pos2;
                }
            }

            if (firstBefore) {
                /* this edge of nl1 crosses every edge of nl2 merged so far */
                ncross_cnt += passed;
                e1 = e1.getNext();
            } else {
                passed++;
                e2 = e2.getNext();
            }
        }

        /* finish out the remaining edges of nl1 */
        if (passed > 0) {
            // Each remaining nl1 edge crosses all passed nl2 edges, except an edge through an
            // expander whose far end is nl2.
            for (; e1 != null; e1 = e1.getNext()) {
                if (branchCounts[e1.getTarget().getIndex()] >= 0) {
                    ncross_cnt += passed;
                } else {
                    Edge seg1 = e1.nextInEdge() != null ? e1.nextInEdge() : e1.prevInEdge();
                    if (seg1.source() != nl2) {
                        ncross_cnt += passed;
                    }
                }
            }
        }
        return ncross_cnt;
    }

    /**
     * Lookup of the current routeEdge call, handed to pairCost by the cost sweep.
     */
    private Lookup context;
    /**
     * Optional adjustment from Guide.of, applied to each relaxed layer and to the final order when
     * it is not null.
     */
    private Guide extraCost;
    /**
     * Position of each node in its layer, 0-based, and -1 for expanders; it is the order array
     * that most helpers read and rewrite.
     */
    private int[] depths;
    /**
     * Value per layer used to stretch the keys of ungrouped nodes; set only while grouping is
     * active.
     */
    int[] levelSizes;
    /**
     * One detached cell per edge; the cost sweep links these cells into its scratch lists and uses
     * the cell value as the open flag.
     */
    private ListNode[] edgeLists;
    /**
     * Filled by the crossing rule: upperBounds acts as the start of a node's key span and
     * lowerBounds as its width.
     */
    private int[] lowerBounds, upperBounds;
    private int[] levelCounts;

    /**
     * Ascending comparator over positions, used by every key-based layer sort.
     */
    private Comparator<Object> comparator;
    /**
     * Group comparator that routeEdge builds when prepareGroups finds groups; reapplied after
     * walks and at the end of routeEdge.
     */
    Comparator<Object> layerOrder;

    /**
     * Scratch lists for the cost sweep in layerCost.
     */
    private Guard currentLayer;
    private Guard lowerLayer;
    private Guard thirdGroup;
    private Guard fourthGroup;

    private Comparator<Object> forwardOrder;
    private Comparator<Object> backwardOrder;

    private Comparator<Object> savedForward;
    /**
     * Per-edge crossing weight read by costOf.
     */
    private double[] spanCosts;
    private int lastLayer = -1;


    /**
     * Orders one layered section end to end: sets up per-call state, searches for a low-cost
     * order, restores the best one found, writes it back into the section and removes the expander
     * nodes.
     */
    @Override
    public void routeEdge(Graph graph, EdgeSection edgeMap,
                          Lookup layoutManager, GraphEditor edgeLayout) {
        // The group-order reader is read without a null check, so the graph must provide one; the
        // crossing rule is optional and stays null when its reader is missing.
        options = (Probe) graph.getReader(LayoutConstants.GROUP_ORDER_KEY).read(graph);
        final Reader rules = graph.getReader(LayoutConstants.CROSSING_RULE_KEY);
        edgeBender = rules == null ? null : (CrossingRule) rules.read(graph);
        extraCost = Guide.of(graph);
        boundsChecker = ScoreObserver.of(graph);
        layers = new Guard[edgeMap.getLayerIndex()];
        int maxLabels = 0;
        boolean checkFlag = LayoutFlags.isChecking();

        // Temporary nodes inserted for self-loops; they are removed from the graph at the end.
        List<Object> extraNodes = new ArrayList<>();

        cancelState = CachedState.of(graph);
        int edgeLabelTotal = 0;
        {
            for(NodeIterator cursor = graph.nodes(); cursor.ok(); cursor.next()) {
                edgeLabelTotal += layoutManager.stateOf(cursor.node()).getWeight();
            }
            // Both arrays get headroom beyond the current node count, because the self-loop
            // expanders created below are indexed into them. For example, 10 nodes whose weights
            // sum to 6 give 13 slots.
            branchCounts = new int[graph.nodeCount() + edgeLabelTotal / 2];
            depths = new int[graph.nodeCount() + edgeLabelTotal / 2];
        }
        if(options.isReady()) {
            // elements is allocated only when options.isReady() is true and is otherwise null.
            elements = new NodeInfo2[graph.nodeCount()];
            for(NodeIterator cursor = graph.nodes(); cursor.ok(); cursor.next()) {
                NodeInfo2 mode = layoutManager.stateOf(cursor.node());
                elements[cursor.node().getIndex()] = mode;
            }
        }
        int bestLayer = 0;
        startLayer = 0;
        // Each node from the section's placement list goes into its layer with its list position
        // in depths and its layer index in branchCounts, so every layered node has a branch count
        // of 0 or more.
        for(int layerIndex = 0; layerIndex < edgeMap.getLayerIndex(); layerIndex++) {
            int position = 0;
            layers[layerIndex] = new Guard();
            Guard layerNodes = edgeMap.getNode(layerIndex).getPlacement();
            for(ListNode cell = layerNodes.head();
                cell != null; cell = cell.getPrev()) {
                Node2 node = (Node2) cell.getValue();
                NodeInfo2 nodeMode = layoutManager.stateOf(node);
                int degree = nodeMode.getWeight();

                // self-loops get a temporary expander node
                if(degree > 0) {
                    for(ListNode edgeCell =
                        nodeMode.getLabelInfo(); edgeCell != null; edgeCell = edgeCell.getPrev()) {
                        Edge edge = (Edge) edgeCell.getValue();
                        EdgeLayout edgeInfo = layoutManager.lookupAttr(edge);
                        Node2 adjacent = edge.getSourceNode();
                        // Only edges whose source is this node get an expander; the editor calls
                        // attach the edge to it in one order when edgeInfo.isEnabled() is true and
                        // in the other order otherwise.
                        if(adjacent == node) {
                            Node2 expander = graph.createNode();
                            extraNodes.add(expander);
                            if(edgeInfo.isEnabled()) {
                                edgeLayout.reconnectEdge(expander, node, edge, false, true);
                                edgeLayout.moveEdge(expander,
                                        edge.getTargetNode(), edge, false, true);
                                maxLabels = Math.max(maxLabels,
                                        edge.getTargetNode().outDegree());
                            } else {
                                edgeLayout.moveEdge(node, expander,
                                        edge, true, false);
                                edgeLayout.reconnectEdge(edge.getTargetNode(), expander,
                                        edge, true, false);
                                maxLabels = Math.max(maxLabels,
                                        edge.getTargetNode().inDegree());
                            }
                            // maxLabels, which later sizes the median buffer, is at least 2 once
                            // any expander exists.
                            maxLabels = Math.max(2, maxLabels);
                            // Expanders are kept out of the layer lists and marked by depth -1 and
                            // a branch count of -(layerIndex + 1); layer 2 gives -3, and layer 0
                            // gives -1, which stays apart from the 0 of its layered nodes.
                            depths[expander.getIndex()] = -1;
                            branchCounts[expander.getIndex()] = -(layerIndex + 1);
                        }
                    }
                }

                // maxLabels has to cover every node's in- and out-degree, because estimateWeight
                // stores one weight per edge in a buffer sized from it.
                maxLabels = Math.max(maxLabels, Math.max(
                        node.outDegree(), node.inDegree()));
                layers[layerIndex].add(node);
                depths[node.getIndex()] = position;
                branchCounts[node.getIndex()] = layerIndex;
                ++position;
            }
            int layerSize = layers[layerIndex].size();
            // Ties keep the earlier layer, and layer 0 is never chosen. If no other layer has any
            // nodes, startLayer stays 0.
            if(layerSize > bestLayer && layerIndex != 0) {
                bestLayer = layerSize;
                startLayer = layerIndex;
            }
        }

        currentLayer = new Guard();
        lowerLayer = new Guard();
        thirdGroup = new Guard();
        fourthGroup = new Guard();
        // This runs after the expanders have been added, so graph.nodeCount() already counts them.
        nodes = new Node2[graph.nodeCount()];
        positions = new float[graph.nodeCount()];
        edgeLists = new ListNode[graph.edgeCount()];
        spanCosts = new double[graph.edgeCount()];
        Guard arrayGroup = new Guard();
        // one list cell per edge, filled from the back
        int edgeSlot = graph.edgeCount() - 1;
        final Reader crossingCosts = graph.getReader(Anchor.edgeCrossingCostKey);
        for(EdgeIterator edges =
            graph.edges(); edges.ok(); edges.next()) {
            Edge edge = edges.edge();
            // pairCost multiplies two of these weights, so without a cost reader every crossing
            // counts 1.
            spanCosts[edge.getIndex()] = crossingCosts == null ? 1.0 : crossingCosts.readDouble(edge);
            // addLast followed by unlink leaves a detached cell whose value is null; the cells are
            // all alike, so filling slots from the back still gives every edge index its own cell.
            edgeLists[edgeSlot] = arrayGroup.addLast(null);
            arrayGroup.unlink(edgeLists[edgeSlot]);
            --edgeSlot;
        }
        // Two spare slots beyond the largest degree.
        weights = new float[maxLabels + 2];
        // The comparator keeps a reference to this call's positions array, so it has to be built
        // after that array is allocated.
        comparator = new BarycenterOrdering.FloatWeightComparator(positions);
        // The bend arrays are built here, before EventCounter and computeNodeBends, which both
        // take them.
        NodeOrder comparators =
            orderLayers(graph, edgeMap,
                    layoutManager, depths, branchCounts);
        counter = new EventCounter(graph, layoutManager, layers, depths,
                edgeBender, levelCounts, bendPenaltiesAlt,
                spanCosts, bestCost, cancelState);
        // Starting layer order: nodes whose edges bend only in the positive direction come first,
        // then unbent or mixed nodes, then negative ones.
        computeNodeBends(graph, layers, depths);
        // A crossing rule takes precedence over row groups: with a rule, its bounds and order are
        // used and prepareGroups is not called.
        if(edgeBender != null) {
            lowerBounds = new int[graph.nodeCount()];
            upperBounds = new int[graph.nodeCount()];
            // The layering is exposed under LAYERING_KEY only for the prepare call and removed
            // right after it.
            graph.setReader(LayoutConstants.LAYERING_KEY, Accessors.constant(edgeMap));
            edgeBender.prepare(graph, layoutManager, false);
            graph.removeReader(LayoutConstants.LAYERING_KEY);

            // register the bounds
            edgeBender.assignBounds(graph, upperBounds, lowerBounds);
            this.sortLayers(edgeBender.
                    createOrder(graph, layers, depths, false));
        } else if(prepareGroups(graph, layers, layoutManager)) {
            layerOrder = new NodeOrder.GroupComparator(groupIds);
            sortLayers(layerOrder);
        }

        this.graph = graph;
        this.context = layoutManager;
        try {
            forwardOrder = comparators.orderedComparator(false, layoutManager);
            backwardOrder = comparators.orderedComparator(true, layoutManager);
            forwardTie = comparators.rowComparator(true);
            backwardTie = comparators.rowComparator(false);
            // totalCost reads the forward and backward orders through topComparator and
            // bottomComparator.
            savedForward = forwardOrder;
            topComparator = forwardOrder;
            bottomComparator = backwardOrder;
            // remember the start time
            startTime = System.currentTimeMillis();
            startMode = lastLayer;
            SafeRandom initRnd = new SafeRandom(666L);
            // The first order uses no randomness: the walk starts at the first node of the first
            // non-empty layer.
            this.initializeOrder(graph, null);
            options.update(layers, depths, true);
            if(boundsChecker != null)
                boundsChecker.update(layers, depths);
            // snapshot of the best ordering found so far
            int[] histSnapshot = new int[depths.length];
            // This first result is the baseline; later trials replace it only when
            // CostPair.isLessThan says they are strictly better.
            CostPair layoutDecision = runSearch(initRnd, layoutManager);
            copyInto(depths, histSnapshot);
            if(this.withinTimeBudget() && layoutDecision.isPositive()) {
                int phase = 0;
                int phaseCount = 4;
                int maxTrials = roundLimit();
                // If the first score's cost is zero, the patience window starts right away and the
                // loop stops after patience + 1 trials. Otherwise the window only starts once a
                // later trial reaches zero (see the update further down).
                int lastImprovement = layoutDecision.getCost() == 0.0D ? -1 : maxTrials;
                int patience = sampleLimit();
                for(int trial = 0; trial < maxTrials &&
                        this.withinTimeBudget() && layoutDecision.isPositive() && trial <= lastImprovement + patience; trial++) {
                    // strategy is phase / 2, and phaseCount starts at 4 and grows by one with each
                    // random restart. Trace: phases 0 and 1 restart (phaseCount reaches 6), 2 and
                    // 3 shuffle, 4 and 5 perturb, and phase wraps to 0. The second cycle ends with
                    // phaseCount 8, so phases 4 to 7 perturb.
                    int strategy = phase / 2;
                    if(strategy == 0) {
                        initializeOrder(graph, initRnd);
                        startMode = lastLayer;
                        phaseCount++;
                    } else if(strategy == 1) {
                        // random start positions, then sort by them
                        if(this.groupIds != null) {
                            // Grouped nodes get keys in [2(gid + 1), 2(gid + 1) + 1), so group 1
                            // lands in [4, 5); ungrouped nodes spread over [0, 2(levelSize + 1)).
                            for(int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
                                for(ListNode cell = layers[layerIndex].head(); cell != null; cell = cell.getPrev()) {
                                    int nodeIndex = ((Node2) cell.getValue()).getIndex();
                                    int gid = this.groupIds[nodeIndex];
                                    if(gid < 0) {
                                        positions[nodeIndex] = initRnd.nextFloat() * (levelSizes[layerIndex] + 1) * 2.0F;
                                    } else positions[nodeIndex] = initRnd.nextFloat() + (gid + 1) * 2;
                                }
                            }
                        } else if(edgeBender != null) {
                            for(int nodeIndex = 0; nodeIndex < positions.length; ++nodeIndex) {
                                // With a crossing rule each key lies in [upperBounds, upperBounds
                                // + lowerBounds).
                                positions[nodeIndex] = initRnd.nextFloat() * lowerBounds[nodeIndex] + upperBounds[nodeIndex];
                            }
                        } else {
                            for(int nodeIndex = 0; nodeIndex < positions.length; ++nodeIndex) {
                                positions[nodeIndex] = initRnd.nextFloat();
                            }
                        }
                        // Sorting by the random keys rewrites every layer and its depths.
                        sortLayers(comparator);
                        startMode = lastLayer;
                    } else {
                        // restore the best ordering and perturb only the widest layer
                        applyOrder(histSnapshot);
                        for(int connectorOffset = 0; connectorOffset < layers.length; connectorOffset++) {
                            Guard layer = layers[connectorOffset];
                            for(ListNode i = layer.head(); i != null; i = i.getPrev()) {
                                int offset = ((Node2) i.getValue()).getIndex();
                                if(connectorOffset != startLayer) {
                                    positions[offset] = depths[offset];
                                } else {
                                    // Nodes of the widest layer get their depth minus 4 plus up to
                                    // 9, so depth 6 gives a value in [2, 11); all other nodes keep
                                    // their depth as key, so their layers sort back into the same
                                    // order.
                                    float span = depths[offset] - 4 + 9.0F * initRnd.nextFloat();
                                    if(this.groupIds != null) {
                                        int gid = this.groupIds[offset];
                                        float avg = span / layer.size();
                                        if(gid < 0) {
                                            positions[offset] = avg * (levelSizes[connectorOffset] + 1) * 2.0F;
                                        } else positions[offset] = avg + (gid + 1) * 2;
                                    } else if(edgeBender != null) {
                                        // keep the node within its bounds
                                        positions[offset] = Math.max(upperBounds[offset], Math.min(upperBounds[offset] + lowerBounds[offset], (int) Math.floor(span)));
                                    } else {
                                        positions[offset] = (int) Math.floor(span);
                                    }
                                }
                            }
                            // Each layer is resorted right away, which also rewrites depths from
                            // the new keys.
                            sortLayer(layer, depths, comparator);
                        }
                        // Mode 2 makes runSearch start its first sweep at the perturbed widest
                        // layer.
                        startMode = 2;
                    }
                    this.options.update(layers, depths, true);
                    if(this.boundsChecker != null) boundsChecker.update(layers, depths);
                    CostPair current = runSearch(initRnd, layoutManager);
                    // keep the better ordering
                    if(current.isLessThan(layoutDecision)) {
                        copyInto(depths, histSnapshot);
                        layoutDecision = current;
                        if(layoutDecision.getCost() == 0.0D) lastImprovement = trial;
                    }
                    phase = (phase + 1) % phaseCount;
                }
                // Puts the best snapshot back, since the last trial may have left a worse order in
                // the layers.
                applyOrder(histSnapshot);
            }
            if(this.extraCost != null) extraCost.applyAll(layoutManager,
                    depths, layers);
            for(int idx = 0; idx < layers.length; ++idx) {
                counter.setLayerState(idx, 0, false);
            }
            // reorder runs only when the final score's cost is positive.
            if(flippedEqual && layoutDecision.getCost() > 0.0D)
                reorder(depths);
        } finally {
            // Reapplies the crossing-rule order, or else the group order, to the final layers and
            // disposes the rule, then drops the per-call references.
            if(edgeBender != null) {
                sortLayers(edgeBender.createOrder(graph, layers, depths, false));
                edgeBender.dispose(graph, layoutManager, false);
            } else if(layerOrder != null)
                sortLayers(layerOrder);
            this.graph = null;
            branchCounts = null;
            thirdGroup = fourthGroup = null;
            currentLayer = lowerLayer = null;
            positions = null;
            edgeLists = null;
            weights = null;
            nodes = null;
            bendPenalties = null;
            bendDirsAlt = null;
            comparator = null;
            levelCounts = null;
            bendPenaltiesAlt = null;
            forwardOrder = backwardOrder =
            null;
            forwardTie = backwardTie =
            null;
            savedForward = bottomComparator = null;
            layerOrder = null;
            groupIds = null;
            elements = null;
        }
        // Expanders are removed only after the order is settled; depths and layers are still
        // needed for the write-back below, so they are cleared last.
        for(int idx = 0; idx < extraNodes.size(); ++idx)
            graph.removeNode((Node2) extraNodes.get(idx));
        if(layers != null) {
            if(boundsChecker != null) {
                if(edgeBender != null) {
                    boundsChecker.update(layers, depths);
                } else if(counter != null && counter.hasChanges()) {
                    for(int idx = 0; idx < layers.length; ++idx) {
                        if(counter.hasChanged(idx))
                            boundsChecker.check(layers[idx], depths, idx);
                    }
                }
            }
            // write the new order back into the layers
            for(int idx = 0; idx < edgeMap.getLayerIndex(); ++idx)
                edgeMap.getNode(idx).addBlock(layers[idx]);
            // Hands the section to the group probe after the layers are written back.
            options.apply(edgeMap);
        }
        counter = null;
        depths = null;
        layers = null;
        options = null;
        if(LayoutFlags.isSet()) {
            checkFlag = !checkFlag;
        }
    }

    // ========== Компаратор: float-вага ==========

    private static final class FloatWeightComparator implements Comparator<Object> {
        /**
         * Positions array of the routeEdge call that built this comparator; a new comparator is
         * built each call because each call allocates a new array.
         */
        final float[] positions;

        FloatWeightComparator(float[] positions) {
            this.positions = positions;
        }

        @Override
        public final int compare(Object a, Object b) {
            // Порівняння за вагами (float) — без autoboxing
            return Sorting.compareDoubles(
                    positions[((Node2) a).getIndex()],
                    positions[((Node2) b).getIndex()]);
        }
    }

    /**
     * computeNodeBends uses this comparator, so a node with key 1 sorts before one with 0, and 0
     * before -1.
     */
    private static final class IndexComparator implements Comparator<Object> {

        private final int[] keys;

        public IndexComparator(final int[] keys) {
            this.keys = keys;
        }

        // descending by the key stored for each node index
        @Override
        public final int compare(final Object obj1, final Object obj2) {
            final Node2 v1 = (Node2) obj1;
            final Node2 v2 = (Node2) obj2;
            return Sorting.compareInts(keys[v2.getIndex()],
                keys[v1.getIndex()]);
        }
    }

    private static final class EdgeLinker extends DfsVisitor {
        private final ListNode[] nodeArray;
        private final int[] nodeLevels;
        private final BarycenterOrdering owner;

        public EdgeLinker(final BarycenterOrdering owner,
                final ListNode[] nodeArray, final int[] nodeLevels) {
            this.owner = owner;
            this.nodeArray = nodeArray;
            this.nodeLevels = nodeLevels;
        }

        // moves the node's cell to the end of its layer, so layers follow the walk order
        @Override
        protected void onEnter(final Node2 node, final int depth) {
            final ListNode element = nodeArray[node.getIndex()];
            // nodeLevels holds the layer index + 1, so nodes outside every layer, such as
            // expanders, give -1 and are left alone. Nodes the walk never enters stay ahead of all
            // entered nodes in their layer.
            final int idx = nodeLevels[node.getIndex()] - 1;
            if (idx >= 0) {
                final Guard list = owner.layers[idx];
                list.unlink(element);
                list.linkLast(element);
            }
        }
    }
    private CachedState cancelState;

    private int startMode = -1;
    private int startLayer;
    private boolean reverseOrder = false;

    /**
     * Example: with neither setter called the budget is Long.MAX_VALUE, giving 50 trials; with a
     * 5000 ms budget and no explicit count it gives 14.
     */
    private int roundLimit() {
        if (!roundsSet && timeLimitMs < 10000) {
            return DEFAULT_ROUNDS;
        } else {
            return randomRounds;
        }
    }

    /**
     * Patience window for the restart loop in routeEdge. Example: 200 edges with a 20000 ms budget
     * give 8, 1000 edges give 4, and 4000 edges or a 50 ms budget give 0.
     */
    private int sampleLimit() {
        if (graph.edgeCount() > 3000 || timeLimitMs < 100) {
            return 0;
        } else if (graph.edgeCount() <= 300 && timeLimitMs >= 10000) {
            return 8;
        } else {
            return 4;
        }
    }

    /**
     * With the default budget only cancellation can end the search early.
     */
    private boolean withinTimeBudget() {
        final long elapsed = System.currentTimeMillis() - startTime;
        return elapsed <= timeLimitMs && !this.cancelState.isCancelled();
    }

    private void computeNodeBends(final Graph source,
            final Guard[] order, final int[] nodeOrder) {
        final int[] bendOrders = new int[nodeOrder.length];

        // for every node, combine the bend directions of its edges
        for (final NodeIterator nodeIt = source.nodes(); nodeIt.ok(); nodeIt
            .next()) {
            // orderVal becomes -1 or 1 after edges of one direction and -3 once both directions
            // have appeared, which stops the scan; 0 and UNPARALLEL leave it unchanged. In-edges
            // read bendDirs and out-edges read bendDirsAlt.
            int orderVal = 0;
            final Node2 node = nodeIt.node();
            for (final EdgeIterator edgeIt = node
                .headCursor(); edgeIt.ok(); edgeIt.next()) {
                if (orderVal <= -3) {
                    break;
                }
                final Edge edge = edgeIt.currentEdge();
                final byte dir;
                if (edge.target() == node) {
                    dir = bendDirs[edge.index()];
                } else {
                    dir = bendDirsAlt[edge.index()];
                }

                if (dir == -1) {
                    orderVal = orderVal == 1 ? -3 : -1;
                } else if (dir == 1) {
                    orderVal = orderVal == -1 ? -3 : 1;
                }
            }
            // -3 marks mixed directions and counts like no bend
            bendOrders[node.getIndex()] = orderVal < -1 ? 0 : orderVal;
        }

        // Sorting writes the new positions into depths.
        sortLayers(new IndexComparator(bendOrders));
    }

    /**
     * Groups count only when some node has row info and the largest index is above 0, so indices
     * that are all 0 give no grouping. levelSizes is then filled with that largest index for every
     * layer and, with ready options, passed to options.computeNodeOrder together with groupIds.
     */
    boolean prepareGroups(final app.graph2.Graph graph, final Guard[] layers,
            final Lookup lookup) {
        final int[] groups = new int[graph.nodeCount()];
        int maxId = -1;
        int visited = 0;
        Arrays.fill(groups, -1);

        for (final Guard layer : layers) {
            for (ListNode it = layer.head(); it != null; it = it.getPrev()) {
                final Node2 node = (Node2) it.getValue();
                final LayoutNode info = lookup.stateOf(node).getRowInfo();

                if (info != null) {
                    ++visited;
                    final int group = info.getIndex();
                    groups[node.getIndex()] = group;
                    maxId = Math.max(maxId, group);
                }
            }
        } // for all layers

        if (visited > 0 && maxId > 0) {
            this.groupIds = groups;
            this.levelSizes = new int[layers.length];
            Arrays.fill(this.levelSizes, maxId);
            if (options != null && options.isReady()) {
                options.computeNodeOrder(layers, this.groupIds, this.levelSizes);
            }
            return true;
        } else { // no grouped nodes
            this.groupIds = null;
            this.levelSizes = null;
            return false;
        }
    }

    /**
     * This initializes the current node order of the given graph.
     * 
     * @param graph the given graph
     * @param random if null, the walk starts at the first layered node -
     *            otherwise at a random one
     */
    void initializeOrder(final app.graph2.Graph graph, final SafeRandom random) {
        Node2 startNode = null;
        final ListNode[] nodeArray = new ListNode[graph.nodeCount()];
        final int[] nodeLevels = new int[graph.nodeCount()];

        // for each layer: for each node: remember its cell and layer, and
        // remember one startNode in case no random is given
        for (int i = 0; i < layers.length; ++i) {
            final Guard layer = layers[i];
            if (startNode == null) {
                startNode = (Node2) layer
                    .peekFirstValue(); // may be null
            }
            for (ListNode it = layer.head(); it != null; it = it.getPrev()) {
                final Node2 node = (Node2) it.getValue();
                nodeArray[node.getIndex()] = it;
                nodeLevels[node.getIndex()] = i + 1; // 0 marks nodes in no layer
            }
        } // for all layers

        if (random != null) {
            // start the walk with a random node
            int selector = random.nextInt(graph.nodeCount());
            for (final NodeIterator nodeIt = graph.nodes(); nodeIt
                .ok(); nodeIt.next()) {
                if (selector == 0) {
                    startNode = nodeIt.node();
                    break;
                }
                --selector;
            }

            // The random keys reshuffle edge order; depths is zeroed here and rebuilt by the final
            // ordering below.
            randomizePositions(graph, random);
            Arrays.fill(depths, 0);
        }

        // Before the walk, every node's edges are sorted: the upward comparator orders by
        // bendDirsAlt and the downward one comes from the counter over bendDirs.
        final Comparator<Object> orderer = counter.createComparator(
            new NodeOrder.ByteOrderUnsetFirst(bendDirs), false, random);
        applyGraphComparators(graph,
            new NodeOrder.ByteOrderUnsetFirst(bendDirsAlt), orderer);

        // relink the layers in walk order
        final DfsVisitor walker = new EdgeLinker(
            this, nodeArray, nodeLevels);
        walker.setReuse(false);
        walker.setRecurse(true);
        // The walk only relinks nodes in their layers; depths is rewritten by the branch below.
        walker.walkFrom(graph, startNode);

        // The final order comes from the crossing rule, from the group comparator, or from the
        // walk order itself, and each path rewrites depths.
        if (edgeBender != null) {
            sortLayers(edgeBender.createOrder(this.graph, layers, depths, true));
        } else if (layerOrder != null) {
            sortLayers(layerOrder);
        } else {
            updateNodePositions();
        }

        for (int i = 0; i < layers.length; ++i) {
            counter.setLayerState(i, 0, false);
        }
    }

    /**
     * Builds candidates until two are worse than the best, six tie with it, or the best cost is no
     * longer positive. Each better candidate replaces the best and has its depths saved in phases.
     */
    private CostPair runSearch(final SafeRandom random, final Lookup lookup) {
        boolean improved = false;
        CostPair bestStats = new CostPair();
        CostPair currentStats = null;
        final int[] phases = new int[this.depths.length];
        int rerollMode;
        // startMode 4 picks any of modes 0 to 3, another non-negative startMode is used as given
        // for the first candidate, and a negative one picks 0 or 1. Mode 3 matches no branch in
        // createCandidate, so it sweeps from layer 0.
        if (startMode == 4) {
            rerollMode = random.nextInt(4);
        } else if (startMode >= 0) {
            rerollMode = startMode;
        } else {
            rerollMode = random.nextInt(2);
        }
        if (this.cancelState.isCancelled()) {
            return bestStats;
        }

        int sampleCounter = 0;
        int seedCounter = 0;
        while (seedCounter < 2 && sampleCounter < 6
            && bestStats.isPositive()) {
            currentStats = createCandidate(rerollMode, random, lookup);
            if (currentStats.isLessThan(bestStats)) {
                bestStats = currentStats;
                improved = true;
                copyInto(this.depths, phases);
            } else if (bestStats.isLessThan(currentStats)) {
                ++seedCounter;
            } else {
                ++sampleCounter;
            }

            // After the first candidate, modes 2 and 3 give way to a random 0 or 1, and modes 0
            // and 1 then alternate between the lower and the upper half.
            if (rerollMode > 1) {
                rerollMode = random.nextInt(2);
            } else {
                rerollMode = (rerollMode + 1) % 2;
            }
        }

        // the last candidate is worse than the best one: restore the best
        if (improved && bestStats.isLessThan(currentStats)) {
            // When the last candidate was itself the best, the layers already hold it and no
            // restore is needed.
            applyOrder(phases);
        }

        return bestStats;
    }

    /**
     * Sorts the edge lists of one layer's nodes, sortSecondary with the first comparator and
     * sortPrimary with the second; a null comparator skips that list.
     */
    private void applyComparators(final Guard layer,
            final Comparator<Object> firstCmp,
            final Comparator<Object> secondCmp) {
        if (firstCmp != null || secondCmp != null) {
            ListNode entry = layer.head();
            while (entry != null) {
                final Node2 node = (Node2) entry.getValue();
                if (firstCmp != null) {
                    node.sortSecondary(firstCmp);
                }
                if (secondCmp != null) {
                    node.sortPrimary(secondCmp);
                }
                entry = entry.getPrev();
            }
        }
    }

    private void applyGraphComparators(final app.graph2.Graph graph,
            final Comparator<Object> upward,
            final Comparator<Object> downward) {
        // Covers every node of the graph, expanders included, unlike applyComparators, which
        // covers one layer.
        if (upward != null || downward != null) {
            // the in-edges of each node by the upward comparator, the out-edges by the downward one
            for (final NodeIterator it = graph.nodes(); it.ok(); it.next()) {
                if (upward != null) {
                    it.node().sortSecondary(upward);
                }
                if (downward != null) {
                    it.node().sortPrimary(downward);
                }
            }
        }
    }

    /**
     * Builds a candidate order by sweeping out from a start layer.
     * 
     * @param orderMode
     *            0: start in the lower half, 1: start in the upper half, 20:
     *            start anywhere, 2: start at the fixed start layer
     */
    private CostPair createCandidate(final int orderMode,
            final java.util.Random random, final Lookup lookup) {
        int position = 0;
        if (orderMode == 0) {
            // Example with 10 layers: mode 0 gives a start from 0 to 4 and mode 1 a start from 5
            // to 9.
            position = random.nextInt(layers.length) / 2;
        } else if (orderMode == 1) {
            position = (layers.length + random.nextInt(layers.length)) / 2;
        } else if (orderMode == 20) {
            position = random.nextInt(layers.length);
        } else if (orderMode == 2) {
            position = startLayer;
        }
        options.invalidateFrom(position);
        counter.setLayerState(position, 3, false);

        // first sweep towards the first layer, then towards the last
        final GraphSnapshot cursor = new GraphSnapshot();
        // The start layer keeps its order and anchors both sweeps: lower-index layers are ordered
        // by relaxRight against the layer after them, higher-index layers by relaxLeft against the
        // layer before them.
        int currentPos = position - 1;
        while (currentPos >= 0) {
            relaxRight(layers, currentPos, depths, lookup, cursor);
            --currentPos;
        }

        currentPos = position + 1;
        while (currentPos < layers.length) {
            relaxLeft(layers, currentPos, depths, lookup, cursor);
            ++currentPos;
        }

        // Transposition runs here only with flippedEqual set, and with ready options only when
        // reverseOrder is set.
        if (flippedEqual && (!options.isReady() || reverseOrder)) {
            reorder(this.depths);
        }

        return buildSummary();
    }

	/**
	 * Pairs the weighted crossing cost from totalCost with the counter's count; CostPair decides
	 * how candidates compare.
	 */
	private CostPair buildSummary() {
		double cost = totalCost(context);
		int evaluatedEdges;
		try {
			evaluatedEdges = (counter != null) ? counter.getCount() : 0;
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}
		return new CostPair(cost, evaluatedEdges);
	}

	/**
	 * Reorders one layer by its in-edge neighbours in the previous layer, so layerIndex must be at
	 * least 1. Every node gets a barycenter or median key from those neighbours' positions,
	 * adjusted for current order, groups and bounds, and then the layer is sorted or handed to
	 * options.layoutItem.
	 */
	void relaxLeft(final Guard[] layers, final int layerIndex,
			final int[] order, final Lookup lookup, final GraphSnapshot snapshot) {

		final Guard prevLayer = layers[layerIndex - 1];
		final Guard layer = layers[layerIndex];

		final int prevSize = prevLayer.size();
		final int layerSize = layer.size();

		boolean flag = LayoutFlags.primary();
		// Starting at 1 keeps the bound scaling below from dividing by less than 1.
		float maxWeight = 1;

		ListNode cursor = layer.head();
		boolean useOptions;

		weigh: {
			while (cursor != null) {
				final Object entry = cursor.getValue();
				final Node2 current = (Node2) entry;
				final int nodeIndex = current.getIndex();

				try {
					final OrderingMethod method = OrderingMethod.fromValue(baseStrategy);
					if (!flag) {
						// without the flag no weights are computed; a known heuristic hands the layer to the options
						useOptions = method == OrderingMethod.BARYCENTER
								|| method == OrderingMethod.MEDIAN;
						break weigh;
					}
					switch (method) {

					case BARYCENTER:
						positions[nodeIndex] = barycenterCost(current, layerSize,
								false, prevSize, order);
						break;
					case MEDIAN:
						positions[nodeIndex] = estimateWeight(current, layerSize,
								false, prevSize, order);
						break;
					default:
						break;
					}
				}
				catch (final IllegalArgumentException err) {
					throw rethrow(err);
				}

				// Adds the current order divided by prevSize * 200 as a small bias that keeps
				// equal keys in their present order. Example: order 3 with prevSize 5 adds 0.003;
				// the bias stays below 1 only while the order is below prevSize * 200.
				positions[nodeIndex] += (float) order[nodeIndex] / (prevSize * 200);

				// Ungrouped keys are stretched by 2 * (levelSize + 1), and grouped keys are
				// shifted by (groupId + 1) * (prevSize + 1) * 2; with prevSize 4, group 0 gets +10
				// and group 1 gets +20.
				if (groupIds != null) {
					final int groupId = groupIds[nodeIndex];
					try {
						if (groupId < 0) {
							positions[nodeIndex] = 2.0f
									* positions[nodeIndex]
									* (levelSizes[layerIndex] + 1);
						}
						else {
							positions[nodeIndex] += (float) ((groupId + 1)
									* ((prevSize + 1) * 2));
						}
					}
					catch (final IllegalArgumentException err) {
						throw rethrow(err);
					}
				}

				if (maxWeight < positions[nodeIndex]) {
					maxWeight = positions[nodeIndex];
				}

				cursor = cursor.getPrev();
			}

			// With a crossing rule, keys are divided by the largest key and mapped into each
			// node's span as upperBounds + key / max * lowerBounds. Example: key 4, max 8,
			// lowerBounds 6 and upperBounds 2 give 5.
			if (edgeBender != null) {
				cursor = layer.head();
				while (cursor != null) {
					final int nodeIndex = ((Node2) cursor.getValue()).getIndex();
					positions[nodeIndex] = positions[nodeIndex] / maxWeight
							* lowerBounds[nodeIndex] + upperBounds[nodeIndex];
					cursor = cursor.getPrev();
				}
			}
			useOptions = options.isReady();
		}

		// With ready options the keys go to options.layoutItem; otherwise sortLayer sorts the
		// layer by key, which also rewrites order.
		if (useOptions) {
			try {
				options.layoutItem(layer, layerIndex, positions, order, true,
						snapshot);
			}
			catch (final IllegalArgumentException err) {
				throw rethrow(err);
			}
		}
		if (!useOptions || !flag) {
			sortLayer(layer, order, comparator);
		}

		try {
			// Records state 1 for a relaxation against the previous layer; relaxRight records 2.
			counter.record(layerIndex, 1, true);
			if (extraCost != null) {
				extraCost.apply(layer, order, lookup);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			if (boundsChecker != null) {
				boundsChecker.check(layer, order, layerIndex);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			// Optional transposition against the previous layer: the nodes' in-edges are sorted
			// with backwardTie, the swap pass runs, and then the previous layer's out-edges are
			// resorted with backwardOrder.
			if (flippedEqual && (!options.isReady() || reverseOrder)) {
				applyComparators(layer, backwardTie, null);
				reorderNode(layer, true, false, order);
				applyComparators(prevLayer, (Comparator<Object>) null, backwardOrder);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}
	}

	/**
	 * Mirror of relaxLeft against the next layer through out-edges, so layerIndex must be below
	 * layers.length - 1; it records state 2 and, when transposing, sorts with forwardTie and
	 * forwardOrder.
	 */
	void relaxRight(final Guard[] layers, final int layerIndex,
			final int[] order, final Lookup lookup, final GraphSnapshot snapshot) {

		final Guard nextLayer = layers[layerIndex + 1];
		final Guard layer = layers[layerIndex];

		final int nextSize = nextLayer.size();
		final int layerSize = layer.size();

		boolean flag = LayoutFlags.primary();
		float maxWeight = 1;

		ListNode cursor = layer.head();
		boolean useOptions;

		weigh: {
			while (cursor != null) {
				final Object entry = cursor.getValue();
				final Node2 current = (Node2) entry;
				final int nodeIndex = current.getIndex();

				try {
					final OrderingMethod method = OrderingMethod.fromValue(baseStrategy);
					if (!flag) {
						// without the flag no weights are computed; a known heuristic hands the layer to the options
						useOptions = method == OrderingMethod.BARYCENTER
								|| method == OrderingMethod.MEDIAN;
						break weigh;
					}
					switch (method) {
					case BARYCENTER:
						positions[nodeIndex] = barycenterCost(current, layerSize,
								true, nextSize, order);
						break;

					case MEDIAN:
						positions[nodeIndex] = estimateWeight(current, layerSize,
								true, nextSize, order);
						break;
					default:
						break;
					}
				}
				catch (final IllegalArgumentException err) {
					throw rethrow(err);
				}

				positions[nodeIndex] += (float) order[nodeIndex] / (nextSize * 200);

				if (groupIds != null) {
					final int groupId = groupIds[nodeIndex];
					try {
						if (groupId < 0) {
							positions[nodeIndex] = 2.0f
									* positions[nodeIndex]
									* (levelSizes[layerIndex] + 1);
						}
						else {
							positions[nodeIndex] += (float) ((groupId + 1)
									* ((nextSize + 1) * 2));
						}
					}
					catch (final IllegalArgumentException err) {
						throw rethrow(err);
					}
				}

				if (maxWeight < positions[nodeIndex]) {
					maxWeight = positions[nodeIndex];
				}

				cursor = cursor.getPrev();
			}

			if (edgeBender != null) {
				cursor = layer.head();
				while (cursor != null) {
					final int nodeIndex = ((Node2) cursor.getValue()).getIndex();
					positions[nodeIndex] = positions[nodeIndex] / maxWeight
							* lowerBounds[nodeIndex] + upperBounds[nodeIndex];
					cursor = cursor.getPrev();
				}
			}
			useOptions = options.isReady();
		}

		if (useOptions) {
			try {
				options.layoutItem(layer, layerIndex, positions, order, false,
						snapshot);
			}
			catch (final IllegalArgumentException err) {
				throw rethrow(err);
			}
		}
		if (!useOptions || !flag) {
			sortLayer(layer, order, comparator);
		}

		try {
			counter.record(layerIndex, 2, true);
			if (extraCost != null) {
				extraCost.apply(layer, order, lookup);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			if (boundsChecker != null) {
				boundsChecker.check(layer, order, layerIndex);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			if (flippedEqual && (!options.isReady() || reverseOrder)) {
				applyComparators(layer, (Comparator<Object>) null, forwardTie);
				reorderNode(layer, false, true, order);
				applyComparators(nextLayer, forwardOrder, null);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

	}

	/**
	 * Median variant: collects one adjusted neighbour position per edge into weights, from
	 * out-edges when flag is true and from in-edges otherwise, and returns their median. Far ends
	 * reached through an expander use their raw order, whereas barycenterCost rescales it.
	 */
	private float estimateWeight(final Node2 node2, final int layerSize,
			final boolean flag, final int secondLayerSize, final int[] order) {

		boolean check = LayoutFlags.secondary();
		int weightCount = 0;
		int count;

		collect: {
			if (flag) {

				Edge edge = node2.firstOutEdge();

				while (edge != null) {
					final int nodeIndex = edge.target().getIndex();

					try {
						count = branchCounts[nodeIndex];
						// with the flag set the first branch count is taken as the result
						if (check) {
							break collect;
						}
					}
					catch (final IllegalArgumentException err) {
						throw rethrow(err);
					}

					if (count < 0) {
						final Edge alt;
						try {
							alt = (edge.nextInEdge() != null) ? edge.nextInEdge()
									: edge.prevInEdge();
						}
						catch (final IllegalArgumentException err) {
							throw rethrow(err);
						}
						final int otherIndex = alt.source().getIndex();
						float pos = order[otherIndex];

						// A bend direction of -1 or 1 shifts the weight by 0.3, and the penalty by
						// 0.01 per unit, subtracted for far ends through an expander and added for
						// plain neighbours.
						if (bendDirs != null) {
							final int edgeId = alt.getIndex();
							switch (bendDirs[edgeId]) {
							case -1:
								pos -= 0.3f;
								break;
							case 1:
								pos += 0.3f;
								break;
							default:
								break;
							}
							pos -= bendPenalties[edgeId] * 0.01f;
						}
						weights[weightCount] = pos;
					}
					else {
						float pos = order[nodeIndex];

						if (bendDirsAlt != null) {
							final int edgeId = edge.getIndex();
							switch (bendDirsAlt[edgeId]) {
							case -1:
								pos -= 0.3f;
								break;
							case 1:
								pos += 0.3f;
								break;
							default:
								break;
							}
							pos += bendPenaltiesAlt[edgeId] * 0.01f;
						}

						weights[weightCount] = pos;
					}
					edge = edge.nextOutEdge();
					weightCount++;
				}
			}

			if (!flag || check) {
				Edge edge = node2.firstInEdge();

				while (edge != null) {
					final int nodeIndex = edge.source().getIndex();

					try {
						count = branchCounts[nodeIndex];
						if (check) {
							break collect;
						}
					}
					catch (final IllegalArgumentException err) {
						throw rethrow(err);
					}

					if (count < 0) {
						final Edge alt;
						try {
							alt = (edge.nextOutEdge() != null) ? edge.nextOutEdge()
									: edge.prevOutEdge();
						}
						catch (final IllegalArgumentException err) {
							throw rethrow(err);
						}
						final int otherIndex = alt.target().getIndex();
						float pos = order[otherIndex];

						if (bendDirsAlt != null) {
							final int edgeId = alt.getIndex();
							switch (bendDirsAlt[edgeId]) {
							case -1:
								pos -= 0.3f;
								break;
							case 1:
								pos += 0.3f;
								break;
							default:
								break;
							}
							pos -= bendPenaltiesAlt[edgeId] * 0.01f;
						}
						weights[weightCount] = pos;
					}
					else {
						float pos = order[nodeIndex];
						if (bendDirs != null) {
							final int edgeId = edge.getIndex();
							switch (bendDirs[edgeId]) {
							case -1:
								pos -= 0.3f;
								break;
							case 1:
								pos += 0.3f;
								break;
							default:
								break;
							}
							pos += bendPenalties[edgeId] * 0.01f;
						}
						weights[weightCount] = pos;
					}
					edge = edge.nextInEdge();
					weightCount++;
				}
			}
			count = weightCount;
		}

		try {
			// Example: order 2 in a layer of 5 with 9 nodes in the neighbour layer gives 8 * 2 / 4
			// = 4.0.
			if (count == 0) {
				// no neighbours: keep the node at its relative position
				return (float) ((secondLayerSize - 1) * order[node2.getIndex()])
						/ (layerSize - 1);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		// Only the first weightCount entries belong to this node; the rest of the shared buffer
		// holds values from earlier nodes.
		Arrays.sort(weights, 0, weightCount);

		final int middle = weightCount >> 1;
		try {
			// Odd counts return the middle value, so [1, 4, 9] gives 4.
			if (weightCount % 2 == 1) {
				return weights[middle];
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		try {
			// Exactly two weights give their average, so [2, 6] gives 4.
			if (weightCount == 2) {
				return 0.5f * (weights[0] + weights[1]);
			}
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}

		// even count: interpolate the two middle values by the spread on each side
		final float left = weights[middle - 1] - weights[0];
		// Example: [1, 2, 6, 10] gives left 1 and right 4, so (2 * 4 + 6 * 1) / 5 = 2.8, pulled
		// toward the middle value on the tighter side.
		final float right = weights[weightCount - 1] - weights[middle];

		try {
			// Both sides flat: the plain average of the two middle values.
			if ((left == 0) && (right == 0)) {
				return 0.5f * (weights[middle - 1] + weights[middle]);
			}
			return (weights[middle - 1] * right + weights[middle] * left)
					/ (left + right);
		}
		catch (final IllegalArgumentException err) {
			throw rethrow(err);
		}
	}
  private static final int DEFAULT_SWEEPS = 1;

  /**
   * Averages the scaled positions of the neighbours reached over the first or the second edge list
   * of the node, adjusted by the bend directions and penalties.
   */
  private float barycenterCost(Node2 node, int fromWidth, boolean useFirst, int toWidth, int[] order)
  {
    boolean flag = LayoutFlags.firstFlag();
    float sum = 0.0F;
    // count comes from getSize for the out-edge branch and from getSecondSize for the in-edge
    // branch, and it divides the final sum.
    int count = useFirst ? node.getSize() : node.getSecondSize();
    if (count == 0)
    {
      // No neighbours: the node's own order is rescaled from a layer of fromWidth nodes to one of
      // toWidth nodes, as in the empty case of estimateWeight.
      sum = (float) ((toWidth - 1) * order[node.getIndex()]) / (fromWidth - 1);
      if (!flag) {
        return sum;
      }
    }
    if (useFirst)
    {
      Edge edge = node.firstOutEdge();
      while (edge != null)
      {
        int index = edge.targetNode().getIndex();
        if (flag) {
          return sum / count;
        }
        // An expander neighbour is replaced by the far end of its other edge, whose order is
        // rescaled from fromWidth to toWidth; with fromWidth 5 and toWidth 9, order 2 gives 4.
        if (branchCounts[index] < 0)
        {
          Edge other = edge.nextInEdge() != null ? edge.nextInEdge() : edge.prevInEdge();
          sum += (float) ((toWidth - 1) * order[other.sourceNode().getIndex()]) / (fromWidth - 1);
          if (bendDirs != null) {
            int side = other.getIndex();
            switch (bendDirs[side])
            {
            case -1: 
              sum -= 0.3F;
              break;
            case 1: 
              sum += 0.3F;
              if (flag) {
                sum -= 0.3F;
              }
              break;
            default:
              break;
            }
            sum -= 0.01F * bendPenalties[side];
          }
        }
        else
        {
          // Example: plain neighbours at 2 and 6, with directions 1 and 0 and no penalties, give
          // (2.3 + 6) / 2 = 4.15.
          sum += (float) order[index];
          if (bendDirsAlt != null) {
            int side = edge.getIndex();
            switch (bendDirsAlt[side])
            {
            case -1: 
              sum -= 0.3F;
              break;
            case 1: 
              sum += 0.3F;
              if (flag) {
                sum -= 0.3F;
              }
              break;
            default:
              break;
            }
            sum += 0.01F * bendPenaltiesAlt[side];
          }
        }
        edge = edge.nextOutEdge();
        if (flag) {
          break;
        }
      }
      if (!flag) {
        return sum / count;
      }
    }
    // In-edge branch; it mirrors the out-edge one with the primary and alternate bend arrays
    // swapped.
    Edge edge = node.firstInEdge();
    while (edge != null)
    {
      int index = edge.sourceNode().getIndex();
      if (flag) {
        return sum;
      }
      if (branchCounts[index] < 0)
      {
        Edge other = edge.nextOutEdge() != null ? edge.nextOutEdge() : edge.prevOutEdge();
        sum += (float) ((toWidth - 1) * order[other.targetNode().getIndex()]) / (fromWidth - 1);
        if (bendDirsAlt != null) {
          int side = other.getIndex();
          switch (bendDirsAlt[side])
          {
          case -1: 
            sum -= 0.3F;
            break;
          case 1: 
            sum += 0.3F;
            if (flag) {
              sum -= 0.3F;
            }
            break;
          default:
            break;
          }
          sum -= 0.01F * bendPenaltiesAlt[side];
        }
      }
      else
      {
        sum += (float) order[index];
        if (bendDirs != null) {
          int side = edge.getIndex();
          switch (bendDirs[side])
          {
          case -1: 
            sum -= 0.3F;
            break;
          case 1: 
            sum += 0.3F;
            if (flag) {
              sum -= 0.3F;
            }
            break;
          default:
            break;
          }
          sum += 0.01F * bendPenalties[side];
        }
      }
      edge = edge.nextInEdge();
      if (flag) {
        break;
      }
    }
    return sum / count;
  }

	/**
	 * Runs the transposition passes over all layers from first to last.
	 */
	private byte reorder(int[] order) {
		return reorderRange(0, layers.length - 1, order);
	}
	private byte reorderRange(int start, int end, int[] order) {
		boolean verbose = LayoutFlags.isActive();
		byte flags = 0;
		boolean active = true;
		int iterations = 20;
		// sweep from start towards end, repeating while the last layer still swapped (at most 19 passes)
		if (start <= end) {
			while (active) {
				iterations--;
				if (!verbose) {
					return (byte) iterations;
				}
				if (iterations <= 0) {
					break;
				}
				active = false;
				for (int i = start; i <= end; i++) {
					Guard layer = layers[i];

					// Every node's edges are sorted with both tie comparators before the swap
					// pass, because the crossing counts merge edges in list order; flags collects
					// the bits of every layer for the caller.
					applyComparators(layer, backwardTie, forwardTie);
					byte step = reorderNode(layer, true, true, order);
					// bit 4 reports that a pair was swapped
					active = (step & 4) != 0;

					flags |= step;
				}
			}
			return flags;
		}
		// Descending variant for start > end, otherwise the same.
		boolean active1 = true;
		int iterations1 = 20;
		while (active1) {
			iterations1--;
			if (!verbose) {
				return (byte) iterations1;
			}
			if (iterations1 <= 0) {
				break;
			}
			active1 = false;

			for (int i = start; i >= end; i--) {
				Guard layer = layers[i];

				applyComparators(layer, backwardTie, forwardTie);
				byte step = reorderNode(layer, true, true, order);
				active1 = (step & 4) != 0;
				flags |= step;
			}
		}
		return flags;
	}
	/**
	 * Two passes over the layer: swapPairs from the head with countForwardSteps and
	 * countAlternatingSteps, then reorderFlags from the tail with countInversions and
	 * countAlternatingSteps, and their result bits are ORed.
	 */
	private byte reorderNode(Guard layer, boolean forward, boolean backward, int[] order) {
		return (byte)(swapPairs(layer, forward, backward, order) | reorderFlags(layer, forward, backward, order));
	}
	/**
	 * Head-to-tail pass over adjacent pairs, with first the earlier node and second the later one;
	 * it uses the same pair rules as reorderFlags and swaps when the current order scores higher.
	 */
	private byte swapPairs(Guard layer, boolean forward, boolean backward, int[] order) {
		boolean swapped = false;
		boolean changed = false;
		boolean moved = false;
		boolean blocked = false;
		boolean enabled = LayoutFlags.disabled();
		ListNode cursor = layer.head();
		int i = 0;
		while (i < layer.size() - 1) {
			ListNode current, next;
			current = cursor;
			next = cursor.getPrev();

			cursor = next;
			Node2 first = (Node2) current.getValue();
			Node2 second = (Node2) next.getValue();
			int firstId = first.getIndex();
			int secondId = second.getIndex();
			if (enabled) {
				break;
			}
			// Group state comes from mayOpenGroup on the earlier node: it is true from an accepted
			// GROUP_BEGIN until the next GROUP_END, and pairs in that span stay put.
			blocked = boundsChecker != null && mayOpenGroup(firstId, blocked);

			pair: {
				if (blocked) {
					break pair;
				}
				if (edgeBender != null) {
					if (edgeBender.isViolated(graph, first, second)) {
						break pair;
					}
				} else if (groupIds != null) {
					int g1 = groupIds[firstId];
					int g2 = groupIds[secondId];
					if (g1 >= 0 && g2 >= 0 && g1 != g2) {
						break pair;
					}
				}

				if (options.isReady()) {
					if (elements[firstId].getSourceEdge() != elements[secondId].getSourceEdge())
						break pair;
					byte p1 = (byte) elements[firstId].getPlacement().getValue();
					byte p2 = (byte) elements[secondId].getPlacement().getValue();
					if (p1 == (byte)LayoutFlags.GROUP_BEGIN.getValue())
						break pair;
					if (p1 == (byte)LayoutFlags.GROUP_END.getValue())
						break pair;
					if (p2 == (byte)LayoutFlags.GROUP_BEGIN.getValue())
						break pair;
					if (p2 == (byte)LayoutFlags.GROUP_END.getValue())
						break pair;
				}

				int firstCost = 0, secondCost = 0;
				// firstCost scores the current order and secondCost the swapped one; when only one
				// direction counts and firstCost is 0, secondCost is not computed and stays 0,
				// which leads to the equal-cost path.
				if (forward) {
					firstCost = countForwardSteps(first, second, order);
					if (backward || firstCost > 0)
						secondCost = countForwardSteps(second, first, order);
				}

				if (backward) {
					firstCost += countAlternatingSteps(first, second, order);
					if (forward || firstCost > 0)
						secondCost += countAlternatingSteps(second, first, order);
				}

				if (firstCost < secondCost) {
					break pair;
				}
				if (firstCost > secondCost) {
					swapped = true;
					int tmp = order[firstId];
					order[firstId] = order[secondId];
					order[secondId] = tmp;

					// first moves into the later cell, so it is the node passed to reorderNodes
					// with inSide true.
					next.setValue(first);
					current.setValue(second);
					changed |= (first.outDegree() > 0 || second.outDegree() > 0);
					moved |= (first.inDegree() > 0 || second.inDegree() > 0);
					Comparator<Object> f1 = forward ? backwardTie : null;
					Comparator<Object> f2 = backward ? forwardTie : null;
					reorderNodes(first, f1, f2, true);
					f1 = forward ? backwardTie : null;
					f2 = backward ? forwardTie : null;
					reorderNodes(second, f1, f2, false);
					break pair;
				}

				// equal costs: decide by the crossings in both directions
				int crossFirst = countBothDirections(first, second, true, true, order);
				int crossSecond = countBothDirections(second, first, true, true, order);
				// On equal costs a swap happens only when crossings strictly drop, or when they
				// tie, both directions are weighed and the counter is not stable.
				if (crossSecond >= crossFirst
						&& (counter.isStable() || crossSecond != crossFirst || !forward || !backward)) {
					break pair;
				}

				int tmp = order[firstId];
				order[firstId] = order[secondId];
				order[secondId] = tmp;

				next.setValue(first);
				current.setValue(second);
				changed |= (first.outDegree() > 0 || second.outDegree() > 0);
				moved |= (first.inDegree() > 0 || second.inDegree() > 0);
				Comparator<Object> f1 = forward ? backwardTie : null;
				Comparator<Object> f2 = backward ? forwardTie : null;
				reorderNodes(first, f1, f2, true);
				f1 = forward ? backwardTie : null;
				f2 = backward ? forwardTie : null;
				reorderNodes(second, f1, f2, false);
			}

			i++;
		}

		// Bit 4 means a pair was swapped, bit 2 that a swapped node has in-edges, and bit 1 that
		// one has out-edges; reorderRange ORs these over every layer it visits.
		return (byte)((swapped ? 4 : 0)
				| (moved ? 2 : 0)
				| (changed ? 1 : 0));
	}

  /**
   * Writes each node's 0-based list position into depths, layer by layer.
   */
  private void updateNodePositions()
  {
    boolean flag = LayoutFlags.firstFlag();
    int i = 0;
    int k;
    while (i < layers.length)
    {
      k = 0;
      for (Object entry = layers[i].head(); entry != null; entry = ((ListNode)entry).getPrev())
      {
        depths[((Node2)((ListNode)entry).getValue()).getIndex()] = (k++);
        if (flag) {
          break;
        }
      }
      i++;
      try
      {
        if (flag) {
          break;
        }
      }
      catch (IllegalArgumentException e)
      {
        throw rethrow(e);
      }
    }
  }

  /**
   * Copies the whole source array, so the target must be at least as long; the snapshots used here
   * are all sized to depths.
   */
  private void copyInto(int[] source, int[] target)
  {
    System.arraycopy(source, 0, target, 0, source.length);
  }

  /**
   * Copies the saved order into depths and rebuilds every layer's cell values from it.
   */
  private void applyOrder(int[] order)
  {
    copyInto(order, depths);
    boolean flag = LayoutFlags.secondFlag();
    int i = 0;
    do
    {
      if (i >= layers.length) {
        break;
      }
      assignLayerOrder(layers[i], depths);
      i++;
    } while (flag);
  }

  /**
   * nodes serves as a slot table indexed by position, so the positions within one layer must be
   * exactly 0 to size - 1; a repeated or missing position leaves a duplicate or stale node in the
   * list. Example: positions B = 0 and A = 1 rewrite the cells as B, A.
   */
  private void assignLayerOrder(Guard layer, int[] order)
  {
    boolean flag = LayoutFlags.firstFlag();
    Object entry = layer.head();
    while (entry != null)
    {
      Node2 node = (Node2)((ListNode)entry).getValue();
      nodes[order[node.getIndex()]] = node;
      entry = ((ListNode)entry).getPrev();
      if (flag) {
        break;
      }
    }
    int i = 0;
    for (entry = layer.head(); entry != null; entry = ((ListNode)entry).getPrev())
    {
      ((ListNode)entry).setValue(nodes[(i++)]);
      if (flag) {
        break;
      }
    }
  }

  /**
   * Sorts every layer with the given comparator and rewrites depths.
   */
  private void sortLayers(Comparator<Object> comparator)
  {
    boolean flag = LayoutFlags.secondFlag();
    int i = 0;
    do
    {
      if (i >= layers.length) {
        break;
      }
      sortLayer(layers[i], depths, comparator);
      i++;
    } while (flag);
  }

  /**
   * Copies the layer's nodes into the shared nodes buffer, sorts that range, and writes them back
   * in sorted order while storing each node's new 0-based index in order. The buffer must be at
   * least as long as the layer, which the node-count sizing in routeEdge ensures.
   */
  private void sortLayer(Guard layer, int[] order, Comparator<Object> comparator)
  {
    int i = 0;
    boolean flag = LayoutFlags.secondFlag();
    Object entry = layer.head();
    collect:
    {
      while (entry != null)
      {
        nodes[(i++)] = ((Node2)((ListNode)entry).getValue());
        entry = ((ListNode)entry).getPrev();
        if (!flag) {
          break collect;
        }
      }
      Sorting.sortArrayRange(nodes, 0, layer.size(), comparator);
      i = 0;
    }
    for (entry = layer.head(); entry != null; entry = ((ListNode)entry).getPrev())
    {
      Node2 node = nodes[i];
      ((ListNode)entry).setValue(node);
      order[node.getIndex()] = (i++);
      if (!flag) {
        break;
      }
    }
  }

  /**
   * Returns the given exception unchanged so call sites can write throw rethrow(ex); nothing is
   * wrapped.
   */
  private static IllegalArgumentException rethrow(IllegalArgumentException e)
  {
    return e;
  }}
