/*
 * Chooses at most one label candidate per placement step from a conflict graph, in which each node
 * is a candidate and each edge joins two candidates that clash. itemIndex maps each node to its
 * step's index in the items array. With overlap type NONE, candidates are sorted once, and a
 * picked candidate excludes all its neighbours outright. Otherwise each candidate is weighted by
 * the selector's measure and kept in a priority queue. Each pick lowers its neighbours' weights by
 * the edge cost times the scale, and drops neighbours whose weight falls below NEG_LIMIT.
 */
package app.filter;

import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.PortSide;
import app.layout.Label;

import java.util.Comparator;

class GreedyLabelSelector extends Guard {
    /**
     * Weight threshold below which a conflicting candidate is dropped from the queue instead of
     * being reprioritised.
     */
    private static final double NEG_LIMIT = -100.0;

    public GreedyLabelSelector() {
    }


    /**
     * Picks candidates in weight order, at most one per placement step, and
     * lowers the weight of candidates that conflict with a picked one.
     */
    private static NodeList2 selectGreedy(
            PlacementStep[] items, Graph graph,
            app.layout.Graph layout, NodeMap itemIndex,
            EdgeMap edgeCosts, NodeMap weights,
            double scale) {
        NodeList2 selected = new NodeList2();
        // Indexed by placement step, so it is true once that step has a selected candidate.
        boolean[] hList = new boolean[items.length];
        WeightedNodeQueue simpleQueue = new WeightedNodeQueue(graph, weights);
        NodeList2 nodes = new NodeList2(graph.nodeIterator());
        simpleQueue.addAll(nodes);
        // Marks nodes already polled or dropped, so their weights are not updated again after they
        // have left the queue.
        boolean[] visited = new boolean[graph.getNodeCount()];
        CachedState cachedState = CachedState.of(layout);
        while (!simpleQueue.isEmpty()) {
            Node2 n = simpleQueue.poll();
            cachedState.check();
            // A node whose step already has a pick is discarded without penalising its neighbours.
            if (!hList[itemIndex.readInt(n)]) {
                selected.add(n);
                hList[itemIndex.readInt(n)] = true;
                EdgeIterator edgeIt = n.headCursor();
                while (edgeIt.hasNext()) {
                    Edge edge = edgeIt.currentEdge();
                    Node2 n2 = edge.opposite(n);
                    if (!visited[n2.getIndex()] && !hList[itemIndex.readInt(n2)]) {
                        // Uses the current weight, which earlier updates may already have lowered,
                        // so penalties from several picked neighbours add up. For example, with
                        // weight 50, cost 2 and scale 10, the weight goes to 30 and then to 10
                        // after a second conflicting pick.
                        double priority = weights.readDouble(n2) - edgeCosts.readDouble(edge) * scale;
                        // For example, weight 0, cost 20 and scale 10 give -200, which is below
                        // -100, so the candidate is removed.
                        if (priority < NEG_LIMIT) {
                            simpleQueue.remove(n2);
                            visited[n2.getIndex()] = true;
                        } else {
                            simpleQueue.update(n2, priority);
                        }
                    }
                    edgeIt.advance();
                }
            }
            // Set for skipped nodes as well, since every polled node has left the queue.
            visited[n.getIndex()] = true;
        }

        return selected;
    }

    /**
     * Keeps the weights map and the PortSide keys in step. Every key is -100 minus the node's
     * weight, so a higher weight always gives a lower key. update writes into the caller's weights
     * map.
     */
    static final class WeightedNodeQueue implements NodeQueue {
        private final NodeMap owner;
        private final PortSide queue;

        public WeightedNodeQueue(Graph graph, NodeMap weights) {
            this.owner = weights;
            this.queue = new PortSide(graph);
        }

        @Override
        public final void addAll(NodeList2 nodes) {
            NodeIterator it = nodes.iterator4();
            while (it.hasNext()) {
                enqueue(it.current2());
                it.advance();
            }
        }

        @Override
        public final void enqueue(Node2 n) {
            double priority = -100 - owner.readDouble(n);
            queue.insert(n, priority);
        }

        @Override
        public final void remove(Node2 n) {
            queue.remove(n);
        }

        @Override
        public final boolean isEmpty() {
            return queue.isEmpty();
        }

        @Override
        public final Node2 poll() {
            return queue.poll();
        }

        @Override
        public final void update(Node2 n, double value) {
            // Stores the new weight first, then passes the key derived the same way as in enqueue.
            owner.set(n, value);
            queue.decrease(n, -100 - value);

        }
    }


    /**
     * Greedy pass over candidates sorted once. A candidate is taken if no earlier pick conflicts
     * with it and its step is still free.
     */
    private static NodeList2 sortAndSelect(Graph graph,
                                           app.layout.Graph layout,
                                           NodeMap itemIndex,
                                           PlacementStep[] items,
                                           NodeMap weights) {

        CachedState cachedState = CachedState.of(layout);
        NodeList2 sorted = new NodeList2(graph.nodeIterator());
        Comparator<Object> sorter = new CandidateComparator(items, itemIndex, weights);
        sorted.sort(sorter);

        NodeList2 candidates = new NodeList2();
        boolean[] taken = new boolean[items.length];
        boolean[] visited = new boolean[graph.getNodeCount()];
        NodeIterator nodes = sorted.iterator4();
        while (nodes.hasNext()) {
            Node2 n = nodes.current2();
            cachedState.check();
            if (!visited[n.getIndex()] && !taken[itemIndex.readInt(n)]) {
                candidates.add(n);
                taken[itemIndex.readInt(n)] = true;
                // Marks every conflicting neighbour, so these candidates are excluded outright
                // instead of having their weights lowered.
                NodeIterator edgeIt = n.mergedCursorView();
                while (edgeIt.hasNext()) {
                    visited[edgeIt.current2().getIndex()] = true;
                    edgeIt.advance();
                }
            }
            nodes.advance();
        }
        return candidates;
    }

    /**
     * Orders candidates whose step is done before the others, and among the rest orders by
     * descending weight. Two candidates of done steps always compare equal, whatever their
     * weights. For example, weights 5 and 3 give -1, so the weight-5 candidate sorts first.
     */
    static final class CandidateComparator implements Comparator<Object> {
        private final PlacementStep[] items;
        private final NodeMap itemIndex;
        private final NodeMap weight;

        CandidateComparator(PlacementStep[] items,
                            NodeMap itemIndex, NodeMap weight) {
            this.items = items;
            this.itemIndex = itemIndex;
            this.weight = weight;
        }

        @Override
        public final int compare(Object obj1, Object obj2) {
            Node2 n1 = (Node2) obj1;
            Node2 n2 = (Node2) obj2;
            boolean p1 = items[itemIndex.readInt(n1)].isDone();
            boolean p2 = items[itemIndex.readInt(n2)].isDone();
            if (!p1 || !p2) {
                if (p1) {
                    return -1;
                }
                if (p2) {
                    return 1;
                }
                if (weight.readDouble(n1) < weight.readDouble(n2)) {
                    return 1;
                }
                if (weight.readDouble(n2) < weight.readDouble(n1)) {
                    return -1;
                }
            }
            return 0;
        }

        /**
         * Equality depends only on the identity of the items array, which matches hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            return this == obj
                    || obj instanceof CandidateComparator && items == ((CandidateComparator) obj).items;
        }

        @Override
        public int hashCode() {
            return items != null ? items.hashCode() : 0;
        }
    }

    /**
     * Dispatches on the selector's overlap type.
     */
    static final NodeList2 chooseLabels(PlacementStep[] items,
                                        Guard selector) {

        if (selector.getOverlapType().getValue() == OverlapType.NONE.getValue()) {
            return sortAndSelect(selector.graph, selector.layout,
                    selector.nodeIndex, items, selector.getNodeWeights());
        } else {

            // Builds a temporary map from each node's label measure, because selectGreedy writes
            // lowered weights into it.
            NodeMap weights = selector.graph.createNodeMap();
            NodeIterator nodes = selector.graph.nodeIterator();
            while (nodes.hasNext()) {
                Label label = (Label) selector.predicates.read(nodes.current2());
                weights.set(nodes.current2(), selector.measure(label));
                nodes.advance();
            }

            NodeList2 selected = selectGreedy(items, selector.graph,
                    selector.layout, selector.nodeIndex,
                    selector.edgeCosts, weights,
                    selector.getScale());

            // The temporary map was created on the graph, so it is released after selection.
            selector.graph.disposeNodeMap(weights);
            return selected;
        }
    }


    @Override
    NodeList2 chooseLabels(PlacementStep[] labels) {
        return GreedyLabelSelector.chooseLabels(labels, this);
    }

}
