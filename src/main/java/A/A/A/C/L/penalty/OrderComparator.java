/*
 * Orders the lanes that share each junction, then answers lane comparisons from that result. The
 * constructor builds a constraint graph with two nodes per edge of the searched graph, one for
 * each travel direction. Each non-ignored junction adds weighted arcs between its lanes' edge
 * nodes, based on range overlap, turns near the lane ends, crossings and junction levels. Pair
 * decisions that a single arc cannot express are cached and also used to re-sort that junction's
 * path list. The constraint graph is then made acyclic and ranked into forward and backward rank
 * arrays, which compare falls back on when a pair is not cached.
 */
package A.A.A.C.L.penalty;

import app.graph2.CachedState;
import app.graph2.CircularBuffer;
import app.graph2.ConnectedEdges;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeCounter;
import app.graph2.EdgeCounterImpl;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Alignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Comparator over LaneBundle objects; compare casts both arguments, so any other type fails with a
 * ClassCastException.
 */
class OrderComparator implements Comparator<Object> {

    /**
     * List of junction containers whose path lists are ordered and possibly rewritten in place.
     */
    private final Guard graph;
    /**
     * Supplies the per-edge Slot used to find the lanes before and after a given lane.
     */
    private final PathCache context;
    /**
     * Maps an ordered EdgePair of group representatives to the Integer weight recorded for it;
     * compare returns that weight, or its negation for the reversed pair.
     */
    private final Map<Object, Object> cache;

    /**
     * Provides the searched graph, whose edge count sizes the constraint graph and rank arrays,
     * and the remaining time read by computeOrder.
     */
    private final SearchContext source;

    /**
     * Rank per owner edge index for the forward direction (UP or RIGHT) and for the other
     * direction; loadRanks fills them from the two halves of the solved order.
     */
    private int[] forwardRank, backwardRank;
    /**
     * Scratch array for isAcyclic holding each node's remaining in-degree; it is reallocated only
     * when too small for the graph being tested.
     */
    private int[] visited;
    /**
     * Work queue for isAcyclic, allocated together with visited and cleared rather than replaced
     * when reused.
     */
    private CircularBuffer queue;

    public OrderComparator(final Guard graph, final PathCache context, final SearchContext source) {
        this.graph = graph;
        this.context = context;
        this.source = source;

        this.cache = new HashMap<>();

        // All constraint building and ranking happens here, so compare gives final answers as soon
        // as construction returns.
        computeRanks();
    }

    @Override
    public int compare(final Object o1, final Object o2) {

        final LaneBundle lane1 = (LaneBundle) o1;
        final LaneBundle lane2 = (LaneBundle) o2;

        // Always use the group's representative if available
        final LaneBundle b1 = (lane1.getGroup() == null ?
                lane1 : lane1.getGroup().getGroup());

        final LaneBundle b2 = (lane2.getGroup() == null ?
                lane2 : lane2.getGroup().getGroup());

        // Create EdgePair representing current
        // comparison and check for an existing result
        // in both directions.

        final EdgePair pair = new EdgePair(b1, b2);

        // A hit means recordPair stored a weight for exactly this ordered pair, and that weight's
        // sign is the answer.
        if (cache.containsKey(pair)) {
            return ((Number) cache.get(pair)).intValue();
        }

        final EdgePair inverse = new EdgePair(b2, b1);

        // A hit under the reversed pair is negated, so compare(a, b) is -compare(b, a) for cached
        // pairs.
        if (cache.containsKey(inverse)) {
            return -((Number) cache.get(inverse)).intValue();
        }

        // Forward means UP for vertical lanes and RIGHT for horizontal ones, and it picks the rank
        // array. The direction test and rank lookup use the original lanes, not their
        // representatives.
        final boolean up1 = (lane1.isVertical() ?
                Alignment.UP == lane1.getDirection() :
                Alignment.RIGHT == lane1.getDirection());

        final boolean up2 = (lane2.isVertical() ?
                Alignment.UP == lane2.getDirection() :
                Alignment.RIGHT == lane2.getDirection());

        final int r1 = (up1 ?
                forwardRank[lane1.owner().index()] :
                backwardRank[lane1.owner().index()]);
        final int r2 = (up2 ?
                forwardRank[lane2.owner().index()] :
                backwardRank[lane2.owner().index()]);

        // Plain rank difference: the lane whose edge ranks lower sorts first. Example: ranks 3 and
        // 7 give -4.
        return (r1 - r2);
    }

    private void computeRanks() {
        // Node i stands for edge i in the forward direction and node i + edgeCount for the reverse
        // direction.
        final OrderGraph orderGraph = new OrderGraph(source.getGraph());

        // Walk from head following getPrev links. Each non-ignored junction adds arcs to the
        // shared order graph and may re-sort its own path list.
        ListNode cell = graph.head();

        while (cell != null) {
            final Container2 node = (Container2) cell.getValue();

            if (!node.isIgnored()) {
                addNodeConstraints(node, orderGraph);
            }

            cell = cell.getPrev();
        }

        // Solving waits until every junction has contributed, because arcs from different
        // junctions on the same edge nodes add up.
        loadRanks(orderGraph);
    }

    /**
     * Compares every pair of lanes at one junction, with a before b in the path list, and derives
     * an int weight whose sign says which lane goes first. A negative weight puts a1 before a2.
     * Depending on the lanes' EdgeState, the result becomes an arc in the global order graph, a
     * cached pair used to re-sort this junction's list, or both. weights and states are indexed in
     * parallel with paths.
     */
    private void addNodeConstraints(final Container2 node, final OrderGraph orderGraph) {

        final Guard paths = node.getPathList();
        final EdgeWeight[] weights = new EdgeWeight[paths.size()];
        // Lanes with the same owner edge share one EdgeState object, and the identity check
        // s1.equals(s2) below relies on that.
        final EdgeState[] states = createStates(node);

        int i = 0;

        // Each EdgeWeight holds the turn signs of the lane's neighbors before and after it in its
        // edge's slot.
        while (i < paths.size()) {
            weights[i] = createWeight((LaneBundle) paths.get(i));
            i++;
        }

        // Collects ordered (earlier, later) pairs for rebuildOrder; only recordPair adds to it.
        final ArrayList pairs = new ArrayList<>();

        for (int a = 0; a < paths.size(); a++) {
            final LaneBundle a1 = (LaneBundle) paths.get(a);
            final EdgeWeight w1 = weights[a];
            final Edge e1 = a1.owner();
            final Interval r1 = a1.getRange();
            final EdgeState s1 = states[a];

            bloop:
            for (int b = a + 1; b < paths.size(); b++) {

                // Compute the base edge cost

                final LaneBundle a2 = (LaneBundle) paths.get(b);

                // Lanes of one group are ordered through their shared representative, so they are
                // never compared with each other.
                if (a1.getGroup() != null && a1.getGroup() == a2.getGroup()) {
                    continue;
                }

                final EdgeWeight w2 = weights[b];
                final Edge e2 = a2.owner();
                final Interval r2 = a2.getRange();
                final EdgeState s2 = states[b];

                int weight = 0;
                boolean visit = false;

                // Disjoint ranges, touching included, get a fixed weight of 5. Example: r1 = [0,2]
                // and r2 = [3,5] make w true and the weight -5. r1 = [4,6] and r2 = [0,3] make w
                // false, v true and the weight +5. Two equal zero-length ranges make both tests
                // false and leave the weight at 0.
                if (r1.getMax() <= r2.getMin() || r1.getMin() >= r2.getMax()) {
                    // No intersection, order by position
                    final boolean w = r1.getMin() < r2.getMax();
                    final boolean v = r2.getMin() < r1.getMax();

                    if (w) {
                        weight = -5;
                        visit = true;
                    } else if (v) {
                        weight = 5;
                        visit = true;
                    }
                } else {
                    // Intersecting ranges: compute weight for nearby disruptions.

                    final Interval l1 = leadingRange(a1);
                    final Interval lo1 = trailingRange(a1);
                    final Interval l2 = leadingRange(a2);
                    final Interval lo2 = trailingRange(a2);

                    // weight0 sums end turns whose end range fits inside the other lane's inner
                    // bounds, and weight1 sums those that are only near it. Turns of a1 add and
                    // turns of a2 subtract, so the two sides can cancel.
                    int weight0 = 0,
                            weight1 = 0;

                    if (isNear(l1, a2)) {
                        if (withinBounds(l1, a2)) {
                            weight0 += w1.getLeft();
                        } else {
                            weight1 += w1.getLeft();
                        }
                    }
                    if (isNear(lo1, a2)) {
                        if (withinBounds(lo1, a2)) {
                            weight0 += w1.getRight();
                        } else {
                            weight1 += w1.getRight();
                        }
                    }
                    if (isNear(l2, a1)) {
                        if (withinBounds(l2, a1)) {
                            weight0 -= w2.getLeft();
                        } else {
                            weight1 -= w2.getLeft();
                        }
                    }
                    if (isNear(lo2, a1)) {
                        if (withinBounds(lo2, a1)) {
                            weight0 -= w2.getRight();
                        } else {
                            weight1 -= w2.getRight();
                        }
                    }

                    // Tie-breaking order: first turns inside the other lane's bounds (which also
                    // set visit), then near turns, then the sign of the center difference, then
                    // junction levels.
                    if (weight0 != 0) {
                        weight += weight0;
                        visit = true;
                    } else if (weight1 != 0) {
                        weight += weight1;
                    } else {
                        final int crossing = computeCrossingCost(r1, r2);

                        if (crossing != 0) {
                            weight += crossing;
                        } else {
                            // Use level for junction sorting

                            final byte level1 = (byte) a1.getJunction().getLevel();
                            final byte level2 = (byte) a2.getJunction().getLevel();

                            // Levels are truncated to byte (-128..127) before subtracting.
                            // Example: levels 2 and 5 give weight -3, which puts a1 first.
                            weight += (level1 - level2);
                        }
                    }
                }

                // Add edge constraint if order is not obsolete.

                if (weight == 0) {
                    // A zero weight expresses no preference, so neither an arc nor a cached pair
                    // is produced.
                    continue bloop;
                }

                // Neither owner edge has another lane at this junction. The arc goes into the
                // global graph, and visit decides whether the pair is also cached for local
                // re-sorting.
                if (s1.status == EdgeState.NONE && s2.status == EdgeState.NONE) {
                    if (visit) {
                        recordPair(a1, a2, weight, pairs);
                    }
                    orderGraph.addConstraint(a1, a2, weight);
                    continue bloop;
                }

                // The same EdgeState object means both lanes share an owner edge, which the global
                // graph cannot split, so only a cached pair is recorded. Without visit, the weight
                // is negated first unless the shared status is SAME.
                if (s1.equals(s2)) {

                    if (s1.status == EdgeState.SAME) {
                        recordPair(a1, a2, weight, pairs);
                    } else if (visit) {
                        recordPair(a1, a2, weight, pairs);
                    } else {
                        weight = -weight;
                        recordPair(a1, a2, weight, pairs);
                    }

                } else if (s1.status == EdgeState.OPPOSITE && s2.status == EdgeState.OPPOSITE) {

                    // Both edges carry lanes of opposite directions. Matching representative
                    // directions allow a global arc; otherwise the order stays local.
                    if (s1.edge.getDirection() == s2.edge.getDirection()) {
                        orderGraph.addConstraint(a1, a2, weight);
                    } else {
                        recordPair(a1, a2, weight, pairs);
                    }

                } else if ((s1.status == EdgeState.OPPOSITE || s2.status == EdgeState.OPPOSITE) &&
                        (s1.status == EdgeState.SAME || s2.status == EdgeState.SAME)) {

                    // One edge has opposite-direction lanes and the other has same-direction
                    // lanes. Besides the local pair, an arc is added between the lanes that follow
                    // each representative in its slot. Its sign comes from the OPPOSITE side's
                    // representative direction: negative for RIGHT or DOWN, positive otherwise.
                    // Example: weight -3 with direction LEFT gives +3.
                    recordPair(a1, a2, weight, pairs);

                    final LaneBundle a3 = context.getOrCreate(e1).after(s1.edge);
                    final LaneBundle a4 = context.getOrCreate(e2).after(s2.edge);

                    if (s1.status == EdgeState.OPPOSITE) {
                        final Alignment align = s1.edge.getDirection();
                        final int weight2 = (align == Alignment.RIGHT ||
                                align == Alignment.DOWN ? -Math.abs(weight) : Math.abs(weight));
                        orderGraph.addConstraint(a3, a4, weight2);
                    } else {
                        final Alignment align = s2.edge.getDirection();
                        final int weight2 = (align == Alignment.RIGHT ||
                                align == Alignment.DOWN ? -Math.abs(weight) : Math.abs(weight));
                        // Arguments are swapped so that, as in the other branch, the first
                        // argument is the lane following the OPPOSITE side's representative.
                        orderGraph.addConstraint(a4, a3, weight2);
                    }

                } else if (s1.status == EdgeState.OPPOSITE || s2.status == EdgeState.OPPOSITE) {

                    // One side is OPPOSITE and the other NONE: no global arc, and the order is
                    // kept only locally.
                    recordPair(a1, a2, weight, pairs);

                } else {

                    // The remaining mixes of SAME and NONE, or SAME on two different edges, are
                    // handled like the all-NONE case.
                    if (visit) {
                        recordPair(a1, a2, weight, pairs);
                    }
                    orderGraph.addConstraint(a1, a2, weight);
                }
            }
        }

        // The junction's list is rewritten only when at least one pair was cached.
        if (pairs.size() > 0) {
            rebuildOrder(paths, pairs);
        }
    }

    /**
     * True when rect lies strictly inside the path's inner bounds widened by 1 plus a tiny
     * tolerance on each side; false when there are no inner bounds. Example: inner bounds [10,20]
     * accept [9,21] but not [8,21].
     */
    private boolean withinBounds(final Interval rect, final LaneBundle path) {

        if (path.getInnerBounds() == null) {
            return false;
        }

        final double b1 = path.getInnerBounds().getMin() - 1 - 0.000001;
        final double b2 = path.getInnerBounds().getMax() + 1 + 0.000001;

        if (b1 < rect.getMin() && rect.getMax() < b2) {
            return true;
        }

        return false;
    }

    /**
     * Near means the gap reported by gapTo between interval and the path's full bounds is at most
     * 1.
     */
    private boolean isNear(final Interval interval, final LaneBundle path) {

        if (interval.gapTo(path.getBounds()) <= 1) {
            return true;
        }

        return false;
    }

    /**
     * Stores the weight under the ordered representative pair for compare. It also adds a directed
     * pair that puts the first lane first: a negative weight keeps (l1, l2), while zero or
     * positive gives (l2, l1). Lanes of the same group are skipped. Recording a pair again
     * overwrites the cached weight but appends another result pair.
     */
    private void recordPair(final LaneBundle a1, final LaneBundle a2,
                            final int weight, final ArrayList results) {

        final LaneBundle l1 = (a1.getGroup() == null ?
                a1 : a1.getGroup().getGroup());

        final LaneBundle l2 = (a2.getGroup() == null ?
                a2 : a2.getGroup().getGroup());

        if (l1 == l2) {
            return;
        }

        cache.put(new EdgePair(l1, l2), weight);

        if (weight < 0) {
            results.add(new EdgePair(l1, l2));
        } else {
            results.add(new EdgePair(l2, l1));
        }
    }

    /**
     * Re-sorts one junction's path list from its cached pairs. Each distinct lane becomes a node
     * and each pair an edge of weight 1 from the lane to put first, and computeOrder ranks the
     * nodes. Ranked lanes come first in rank order, with groups expanded to their segments. Lanes
     * in no pair are then inserted at their old index. The Guard is cleared and refilled in place,
     * so holders of the same list see the new order.
     */
    private void rebuildOrder(final Guard paths, final ArrayList pairs) {

        final Graph order = new Graph();
        final EdgeMap weights = order.createEdgeMap();

        final Guard vertices = new Guard();
        // Holds every lane already placed; the result of add decides both node creation here and
        // which lanes are inserted later.
        final HashSet added = new HashSet(paths.size());

        final NodeMap nodeMap = order.createNodeMap();
        final Map nodeEdgeMap = new HashMap();

        for (int i = 0; i < pairs.size(); i++) {
            final EdgePair pair = (EdgePair) pairs.get(i);

            if (added.add(pair.first)) {
                final Node2 node = order.createNode();
                nodeEdgeMap.put(pair.first, node);
                nodeMap.set(node, pair.first);
                vertices.add(pair.first);
            }

            if (added.add(pair.second)) {
                final Node2 node = order.createNode();
                nodeEdgeMap.put(pair.second, node);
                nodeMap.set(node, pair.second);
                vertices.add(pair.second);
            }

            // Every pair becomes its own edge of weight 1, so a repeated pair gives parallel
            // edges.
            weights.setInt(order.createEdge((Node2) nodeEdgeMap.get(pair.first), (Node2) nodeEdgeMap.get(pair.second)), 1);
        }

        // Now, sort for topological order

        final Node2[] nodes = order.getNodeArray();
        final int[] weight = computeOrder(order, nodes, weights);

        final HashMap rank = new HashMap();

        for (int i = 0; i < nodes.length; i++) {
            rank.put(nodeMap.get(nodes[i]), weight[i]);
        }

        // RankComparator sorts by descending value. computeOrder negates its removal sequence, so
        // the node removed first sorts first. Example: removal numbers 1, 2, 3 become -1, -2, -3
        // and sort in that order.
        final Comparator sorter = new RankComparator(rank);

        vertices.sort(sorter);

        final Guard restored = new Guard();

        for (int i = 0; i < vertices.size(); i++) {
            final LaneBundle p = (LaneBundle) vertices.get(i);

            if (p.getGroup() != null) {
                // Replace a grouped lane by all members of its group
                for (final Object insert : p.getGroup().getSegments()) {
                    // Marking segments as added stops the loop below from inserting them a second
                    // time.
                    added.add(insert);
                    restored.add(insert);
                }
            } else {
                restored.add(p);
            }
        }

        for (int i = 0; i < paths.size(); i++) {
            final LaneBundle a = (LaneBundle) paths.get(i);

            // Lanes not placed so far are inserted at their old index i in the rebuilt list.
            if (added.add(a)) {
                restored.add(i, a);
            }
        }

        paths.clear();
        paths.addAll(restored);
    }

    /**
     * Orders lanes by descending value from the rank map; every lane compared must have an entry.
     */
    private static final class RankComparator implements Comparator<Object> {

        private final HashMap rank;

        public RankComparator(final HashMap rank) {
            this.rank = rank;
        }

        @Override
        public final int compare(final Object o1, final Object o2) {
            final LaneBundle p1 = (LaneBundle) o1;
            final LaneBundle p2 = (LaneBundle) o2;

            final int r1 = ((Number) rank.get(p1)).intValue();
            final int r2 = ((Number) rank.get(p2)).intValue();

            return r2 - r1;
        }
    }

    /**
     * Groups the junction's lanes by owner edge. The first lane of an edge creates a NONE state,
     * and each later one merges into it, so all lanes of one edge point at one shared object.
     * Example: lanes on one edge with UP index 5, UP index 3 and DOWN index 4 give SAME after the
     * second and OPPOSITE after the third, with the index-3 lane as representative.
     */
    private EdgeState[] createStates(final Container2 junction) {

        final Guard paths = junction.getPathList();
        final EdgeState[] states = new EdgeState[paths.size()];

        final HashMap stateMap = new HashMap();
        EdgeState state;

        for (int i = 0; i < paths.size(); i++) {
            final LaneBundle lane = (LaneBundle) paths.get(i);
            final Edge e = lane.owner();

            if (stateMap.containsKey(e)) {
                state = (EdgeState) stateMap.get(e);
                state.merge(lane);
            } else {
                state = new EdgeState(lane);
                stateMap.put(e, state);
            }

            states[i] = state;
        }

        return states;
    }

    /**
     * Summary of one owner edge at one junction. status stays NONE for a single lane; otherwise it
     * reflects only the latest merge, which compares the new lane's direction with the current
     * representative. edge is the lane with the smallest index seen, and equality is object
     * identity.
     */
    public static final class EdgeState {

        static final byte NONE = 0,
                SAME = 1,
                OPPOSITE = 1 << 1;

        LaneBundle edge;
        byte status = NONE;

        public EdgeState(final LaneBundle edge) {
            this.edge = edge;
        }

        public final void merge(final LaneBundle lane) {
            if (this.edge.getDirection() == lane.getDirection()) {
                status = SAME;
            } else {
                status = OPPOSITE;
            }

            if (lane.getIndex() < edge.getIndex()) {
                edge = lane;
            }
        }
    }

    /**
     * Looks up the lanes before and after path in its owner edge's slot; a null neighbor adds
     * nothing in EdgeWeight.
     */
    private EdgeWeight createWeight(final LaneBundle path) {
        final Slot segment = context.getOrCreate(path.owner());

        final LaneBundle left = segment.before(path);
        final LaneBundle right = segment.after(path);

        return new EdgeWeight(left, path, right);
    }

    /**
     * The part of the lane's bounds beyond its inner bounds at the leading end: above the inner
     * max for vertical lanes, below the inner min for horizontal ones. Without inner bounds it is
     * the whole bounds.
     */
    private Interval leadingRange(final LaneBundle lane) {
        if (lane.getInnerBounds() == null) {
            return lane.getBounds();
        }

        if (lane.isVertical()) {
            return new Interval(lane.getInnerBounds().getMax(), lane.getBounds().getMax());
        }

        return new Interval(lane.getBounds().getMin(), lane.getInnerBounds().getMin());
    }

    /**
     * The other end from leadingRange: below the inner min for vertical lanes, above the inner max
     * for horizontal ones.
     */
    private Interval trailingRange(final LaneBundle lane) {
        if (lane.getInnerBounds() == null) {
            return lane.getBounds();
        }

        if (lane.isVertical()) {
            return new Interval(lane.getBounds().getMin(), lane.getInnerBounds().getMin());
        }

        return new Interval(lane.getInnerBounds().getMax(), lane.getBounds().getMax());
    }

    /**
     * Yields -1, 0 or 1 from the center difference; a NaN difference casts to 0 in Java. Example:
     * centers 4.5 and 2.0 give 1.
     */
    private int computeCrossingCost(final Interval r1, final Interval r2) {
        return (int) sign(r1.getCenter() - r2.getCenter());
    }

    /**
     * Zero is returned as given, so both 0.0 and -0.0 pass through unchanged.
     */
    private static double sign(final double value) {
        if (Double.isNaN(value)) {
            return Double.NaN;
        }

        if (value > 0.0) {
            return 1.0;
        }

        if (value < 0.0) {
            return -1.0;
        }

        return value;
    }

    /**
     * For one lane, holds the signed contributions, each -1, 0 or 1, of the neighbors at its two
     * ends; addNodeConstraints reads them through getLeft and getRight.
     */
    private static class EdgeWeight {

        private static final int POSITIVE = 1,
                NEGATIVE = -1;

        private int left, right;

        EdgeWeight(final int left, final int right) {
            this.left = left;
            this.right = right;
        }

        /**
         * s is +1 for RIGHT or UP lanes and -1 otherwise, and it picks which neighbor feeds which
         * field. Example: a RIGHT lane takes right = 1 * endSign(next neighbor), so a DOWN
         * neighbor gives 1, and left = -1 * endSign(previous neighbor), so an UP neighbor gives 1.
         * For a LEFT lane the roles swap: right uses the previous neighbor negated, and left the
         * next one.
         */
        EdgeWeight(final LaneBundle left, final LaneBundle path, final LaneBundle right) {
            final int s = sign(path);

            int l = product(s, POSITIVE);

            this.right = l * endSign(pick(l, left, right));

            l = product(s, NEGATIVE);

            this.left = l * endSign(pick(l, left, right));
        }

        private int sign(final LaneBundle path) {
            final Alignment align = path.getDirection();
            return (Alignment.RIGHT == align ||
                    Alignment.UP == align ? POSITIVE :
                    NEGATIVE);
        }

        private LaneBundle pick(final int l, final LaneBundle left, final LaneBundle right) {
            return (l > 0 ? right : left);
        }

        private int product(final int factor, final int l) {
            return (factor * l);
        }

        /**
         * LEFT or UP give -1, any other direction gives 1, and a missing neighbor gives 0.
         */
        private int endSign(final LaneBundle edge) {
            if (edge == null) {
                return 0;
            }

            final Alignment align = edge.getDirection();
            return (Alignment.LEFT == align || Alignment.UP == align ?
                    -1 : 1);
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }
    }

    /**
     * Ordered pair of lanes used as a map key and as an edge request. Equality compares each
     * position by equals, so (a, b) and (b, a) are different keys.
     */
    private static final class EdgePair {

        final LaneBundle first;
        final LaneBundle second;

        public EdgePair(final LaneBundle a, final LaneBundle b) {
            this.first = a;
            this.second = b;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final EdgePair pair = (EdgePair) o;

            if (!first.equals(pair.first)) return false;
            if (!second.equals(pair.second)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = first.hashCode();
            result = 31 * result + second.hashCode();
            return result;
        }
    }

    /**
     * Hides or restores an edge together with its mirror edge (second, possibly null) as a unit.
     * The contains checks prevent removing or reinserting the mirror when it is already in the
     * wanted state.
     */
    private static class EdgeToggle {

        final Edge first;
        private final Edge second;
        private final Graph graph;

        EdgeToggle(final Graph graph, final Edge a, final Edge b) {
            this.first = a;
            this.second = b;
            this.graph = graph;
        }

        void restore() {
            graph.reinsertEdge(first);

            if (second != null && !graph.contains(second)) {
                graph.reinsertEdge(second);
            }
        }

        void hide() {
            graph.removeEdge(first);

            if (second != null && graph.contains(second)) {
                graph.removeEdge(second);
            }
        }
    }

    /**
     * Constraint graph over 2 * edgeCount nodes: node i stands for edge i forward (UP or RIGHT)
     * and node i + edgeCount for the other direction. Arcs carry summed integer weights, and solve
     * turns them into positive arcs whose direction carries the sign before ranking.
     */
    private class OrderGraph {

        private final int size;

        final Graph graph;
        final Node2[] nodes;

        EdgeMap weights;

        OrderGraph(final Graph base) {
            this.size = (base.edgeCount() * 2);
            this.graph = new Graph();

            this.nodes = new Node2[size];

            for (int i = 0; i < size; i++) {
                nodes[i] = graph.createNode();
            }

            this.weights = graph.createEdgeMap();
        }

        /**
         * Adds the arc between the two lanes' direction nodes, and the mirrored arc with negated
         * weight between their opposite-direction nodes. Example: with size 8, a on edge 1 going
         * UP and b on edge 2 going LEFT give arc(1, 6, w) and arc(5, 2, -w).
         */
        void addConstraint(final LaneBundle a, final LaneBundle b,
                           final int weight) {

            final boolean aforward = (Alignment.UP == a.getDirection() ||
                    Alignment.RIGHT == a.getDirection());

            final boolean bforward = (Alignment.UP == b.getDirection() ||
                    Alignment.RIGHT == b.getDirection());

            addArc(a.owner().index() + (aforward ? 0 : size / 2),
                    b.owner().index() + (bforward ? 0 : size / 2), weight);

            addArc(a.owner().index() + (aforward ? size / 2 : 0),
                    b.owner().index() + (bforward ? size / 2 : 0), -weight);
        }

        /**
         * Makes every arc run from the higher to the lower node index, negating the weight when
         * swapped, and adds it to any existing arc, so opposing constraints cancel. Example:
         * addArc(1, 6, 5) stores 6 to 1 with -5. A later addArc(6, 1, 5) brings that arc to 0, and
         * pruneZero then drops it.
         */
        void addArc(int a, int b, int weight) {

            if (a < b) {
                // a will always be bigger
                final int c = a;
                a = b;
                b = c;
                weight = -weight;
            }

            final Node2 n1 = nodes[a];
            final Node2 n2 = nodes[b];

            Edge e1 = null;
            int w0 = 0;

            // Looks among n1's edges for one already ending at n2 and reuses it rather than
            // creating a parallel arc.
            if (n1.outDegree() > 0) {
                final EdgeIterator it = n1.backwardCursorFrom((Edge) null);

                while (it.hasCurrent()) {
                    final Edge ex = it.currentEdge();
                    if (ex.target().equals(n2)) {
                        e1 = ex;
                        w0 = weights.getInt(e1);
                        break;
                    }
                    it.next();
                }
            }

            if (e1 == null) {
                e1 = graph.createEdge(n1, n2);
            }

            weights.setInt(e1, (w0 + weight));
        }

        /**
         * Pruning must come first so computeOrder sees only arcs whose direction already encodes
         * the sign.
         */
        int[] solve() {
            pruneZero();
            return computeOrder(graph, nodes, weights);
        }

        /**
         * After this pass every remaining arc has a positive weight.
         */
        private void pruneZero() {
            final EdgeIterator it = graph.edges();
            while (it.hasCurrent()) {
                final Edge e = it.currentEdge();
                final int w = weights.getInt(e);

                // Drop neutral arcs and turn negative ones around.

                if (w == 0) {
                    graph.removeEdge(e);
                } else if (w < 0) {
                    graph.reverseEdge(e);
                    weights.setInt(e, -w);
                }

                it.next();
            }
        }

        /**
         * Debug dump with one line per node, listing its arcs as sign, two-digit magnitude and
         * target, and a blank line between the forward and backward halves. Example: weight -5
         * prints -05 (target).
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Edge Order Graph:\n");

            for (int i = 0; i < size; i++) {
                final Node2 node = nodes[i];

                if (i == size / 2) {
                    sb.append("\n");
                }
                sb.append(node.toString());

                final EdgeIterator it = node.backwardCursorFrom((Edge) null);

                while (it.hasCurrent()) {
                    final Edge e = it.currentEdge();
                    final int weight = weights.getInt(e);

                    if (weight >= 0) {
                        sb.append("+");
                    } else {
                        sb.append("-");
                    }

                    if (Math.abs(weight) < 10) {
                        sb.append(0);
                    }
                    sb.append(Math.abs(weight)).append(" ");

                    sb.append("(").append(e.target().toString())
                            .append(")").append("  ");

                    it.next();
                }
                sb.append("\n");
            }

            return sb.toString();
        }
    }

    /**
     * solve returns one value per order-graph node. The first edgeCount values become forwardRank
     * and the next edgeCount become backwardRank, both indexed by owner edge index.
     */
    private void loadRanks(final OrderGraph graph) {

        final int[] flow = graph.solve();

        this.forwardRank = new int[source.getGraph().edgeCount()];
        this.backwardRank = new int[source.getGraph().edgeCount()];

        System.arraycopy(flow, 0, forwardRank, 0, forwardRank.length);

        final int off = forwardRank.length;
        System.arraycopy(flow, off, backwardRank, 0, backwardRank.length);
    }

    /**
     * Removes cycles from the given graph and ranks its nodes topologically;
     * a node and its mirrored node (offset by half the node count) get ranks of opposite sign.
     */
    final int[] computeOrder(final Graph base, final Node2[] nodes, final EdgeMap weights) {
        final CachedState cs = CachedState.forGraph(source.getGraph());
        final long remaining = source.remainingTime();

        // A requested stop, or a large graph with little time left, selects the quick marking pass
        // over iterative cut removal: more than 1000 edges with under 10000 remaining, or more
        // than 5000 edges with under 50000.
        final boolean cycle = (cs.isStopRequested() ||
                (base.edgeCount() > 1000 && remaining < 10000L) ||
                (remaining < 50000L && base.edgeCount() > 5000));

        if (cycle) {
            breakCyclesFast(base, weights);
        } else {
            breakCycles(base, weights);
        }

        // Kahn-style ordering: nodes without incoming arcs are queued first, and a node is queued
        // once its last incoming arc is consumed. count holds each node's remaining in-degree.
        final EdgeCounter queue = new EdgeCounterImpl(base);
        int next = 1, ranks = 1;
        final int[] count = new int[base.nodeCount()];
        final int[] result = new int[base.nodeCount()];

        final int offset = (base.nodeCount() / 2);

        for (int i = 0; i < nodes.length; i++) {
            final Node2 node = nodes[i];

            if (node.inDegree() == 0) {
                // If the mirror already has a result, this node is queued with its negation so
                // both directions of an edge stay tied together; only second-half nodes can find
                // their mirror set here. Example: with offset 3, node 0 without in-arcs gets 1,
                // and then node 3 gets -1.
                final int mirror = (i < offset ? i + offset : i - offset);

                if (result[mirror] != 0) {
                    result[i] = -result[mirror];
                    queue.insert(node, result[i]);
                } else {
                    result[i] = ranks;
                    queue.insert(node, ranks++);
                }
            } else {
                count[i] = node.inDegree();
            }
        }

        while (!queue.isEmpty2()) {
            final Node2 e = queue.removeFirst();

            // The stored value becomes the removal order, starting at 1, and overwrites any
            // earlier value.
            result[e.index()] = next++;
            Edge o = e.firstOutEdge();

            while (o != null) {
                final Node2 n2 = o.target();
                // Post-decrement, so rank is the count before this arc; 1 means this was the last
                // incoming arc.
                final int rank = count[n2.index()]--;

                if (rank == 1) {
                    final Node2 mapped = (n2.index() < offset ?
                            nodes[n2.index() + offset] :
                            nodes[n2.index() - offset]);

                    if (result[mapped.index()] != 0) {
                        queue.insert(n2, -result[mapped.index()]);
                    } else {
                        result[n2.index()] = ranks;
                        queue.insert(n2, ranks++);
                    }
                }

                o = o.nextOutEdge();
            }
        }

        // Negation gives the node removed first the largest value.
        for (int i = 0; i < result.length; i++) {
            result[i] = -result[i];
        }

        return result;
    }

    /**
     * Quick cycle breaking. ConnectedEdges.augmentWeighted marks edges in a boolean map, reading
     * the integer weights as doubles, and the loop below removes each marked edge still present.
     * Nothing changes when the graph is already acyclic, and the temporary map is disposed at the
     * end.
     */
    private void breakCyclesFast(final Graph order, final Reader weights) {
        if (isAcyclic(order)) {
            return;
        }

        // Transfer costs

        final EdgeMap weights2 = order.createEdgeMap();
        ConnectedEdges.augmentWeighted(order, weights2, new WeightAdapter(weights));

        // Remove marked edges together with their mirrored edges.

        final Node2[] nodes = order.getNodeArray();
        final int offset = order.nodeCount() / 2;

        final EdgeIterator it = order.edges();
        while (it.hasCurrent()) {
            final Edge e1 = it.currentEdge();

            // The contains check skips edges already removed as the mirror of an earlier marked
            // edge.
            if (!order.contains(e1) || !weights2.getBool(e1)) {
                it.next();
                continue;
            }

            order.removeEdge(e1);

            final int indexS = e1.source().index();
            final int indexE = e1.target().index();

            // Mirror index: add or subtract half the node count. Example: with 8 nodes, the edge
            // from 1 to 6 has mirror 5 to 2.
            final int inverseS = (indexS >= offset ? indexS - offset : indexS + offset);
            final int inverseE = (indexE >= offset ? indexE - offset : indexE + offset);

            final Edge e2 = nodes[inverseS].edgeTo(nodes[inverseE]);

            if (e2 != null && order.contains(e2)) {
                order.removeEdge(e2);
            }

            it.next();
        }

        order.disposeEdgeMap(weights2);
    }

    /**
     * Repeatedly takes the edge set returned by ConnectedEdges.findCuts and subtracts its minimum
     * weight from each member. The same value is written to each member's mirror edge, and members
     * that reach zero are hidden with their mirrors. Work is done on a local copy, so the caller's
     * weights keep the original values that later order restoration. Example: weights 3, 5, 7
     * become 0, 2, 4, and the first edge is hidden.
     */
    private void breakCycles(final Graph order, final Reader weights) {
        if (isAcyclic(order)) {
            return;
        }

        final EdgeMap local = Factory.createSourceProperty();
        final EdgeIterator edges = order.edges();
        while (edges.hasCurrent()) {
            final Edge e1 = edges.currentEdge();
            local.setInt(e1, weights.readInt(e1));

            edges.next();
        }

        final Node2[] nodes = order.getNodeArray();
        final int offset = order.nodeCount() / 2;

        final ArrayList removed = new ArrayList();
        ElementSet inset;

        while (!(inset = ConnectedEdges.findCuts(order, true)).isEmpty()) {

            // A set holding a single edge is reported as a self-loop and stops the ordering.
            if (inset.size() == 1) {
                throw new IllegalStateException("Selfloop in Order Graph!");
            }

            int min = Integer.MAX_VALUE;
            EdgeIterator it = inset.edgeCursor();

            while (it.hasCurrent()) {
                final int w = local.getInt(it.currentEdge());
                if (w < min) {
                    min = w;
                }
                it.next();
            }

            // Lower all cut edges by the minimum and hide those reaching zero

            it = inset.edgeCursor();

            while (it.hasCurrent()) {
                final Edge e1 = it.currentEdge();

                final int indexS = e1.source().index();
                final int indexE = e1.target().index();

                final int inverseS = (indexS >= offset ? indexS - offset : indexS + offset);
                final int inverseE = (indexE >= offset ? indexE - offset : indexE + offset);

                final Edge e2 = nodes[inverseS].edgeTo(nodes[inverseE]);
                final int w = local.getInt(e1) - min;

                local.setInt(e1, w);
                if (e2 != null) {
                    local.setInt(e2, w);
                }

                if (w == 0) {
                    final EdgeToggle toggle = new EdgeToggle(order, e1, e2);
                    toggle.hide();
                    removed.add(toggle);
                }

                it.next();
            }
        }

        // Restore hidden edges as long as the graph stays acyclic

        Sorting.sortListWith(removed, new ToggleComparator(weights));

        for (int i = 0; i < removed.size(); i++) {
            final EdgeToggle et = (EdgeToggle) removed.get(i);

            // Each restore is tested at once, so a pair that closes a cycle is hidden again before
            // the next candidate.
            et.restore();

            if (!isAcyclic(order)) {
                et.hide();
            }
        }
    }

    /**
     * Sorts toggles by descending original weight of their first edge, so heavier edges are
     * restored first.
     */
    static final class ToggleComparator implements Comparator<Object> {

        private Reader weights;

        ToggleComparator(final Reader weights) {
            this.weights = weights;
        }

        @Override
        public final int compare(final Object o1, final Object o2) {
            final EdgeToggle t1 = (EdgeToggle) o1;
            final EdgeToggle t2 = (EdgeToggle) o2;

            final int w1 = weights.readInt(t1.first);
            final int w2 = weights.readInt(t2.first);
            return w2 - w1;
        }
    }

    /**
     * Exposes the integer weights as doubles for ConnectedEdges.augmentWeighted.
     */
    private static final class WeightAdapter extends DefaultReader {

        private final Reader weights;

        public WeightAdapter(final Reader weights) {
            this.weights = weights;
        }

        @Override
        public double getDouble(final Object o) {
            return weights.readInt(o);
        }
    }

    /**
     * Kahn count: visited holds each node's remaining in-degree, nodes reaching zero are queued,
     * and every dequeue is counted. The buffers are indexed by node index and reused across calls.
     */
    private boolean isAcyclic(final Graph graph) {
        if (this.visited == null || visited.length < graph.nodeCount()) {
            this.visited = new int[graph.nodeCount()];
            this.queue = new CircularBuffer(graph.nodeCount());
        } else {
            Arrays.fill(visited, 0);
            queue.clear();
        }

        int counter = 0;
        int rank;
        final NodeIterator nodes = graph.nodes();

        while (nodes.hasCurrent()) {
            final Node2 node = nodes.current2();
            visited[node.index()] = rank = node.inDegree();

            if (rank == 0) {
                queue.add(node);
            }

            nodes.next();
        }

        while (!queue.isEmpty()) {
            final Node2 current = (Node2) queue.poll();
            counter++;

            Edge outbound = current.firstOutEdge();

            while (outbound != null) {
                rank = --visited[outbound.target().index()];

                if (rank == 0) {
                    queue.add(outbound.target());
                }

                outbound = outbound.nextOutEdge();
            }
        }

        // Equal only if every node was dequeued; any node left over lies on or behind a cycle.
        return (counter == graph.nodeCount());
    }

}
