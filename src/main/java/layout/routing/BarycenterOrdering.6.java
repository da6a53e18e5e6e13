package layout.routing;

import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.GraphSnapshot;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.SafeRandom;
import app.graph2.Sorting;
import app.graph2.TreeWalker;
import app.graph.core.layout.LayeredGraph;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class BarycenterOrdering implements Router {
    private static final byte DEFAULT_MODE = 3;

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
            // Arguments are swapped so the order is descending: a node with key 1 sorts before one
            // with key 0, and that before -1. Every node index must be within keys.
            return Sorting.compareInts(keys[v2.getIndex()],
                keys[v1.getIndex()]);
        }
    }

    private static final class EdgeLinker extends TreeWalker {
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
            // Levels are stored as layer plus one, so a node in no layer gives -1 and is left
            // alone.
            final int idx = nodeLevels[node.getIndex()] - 1;
            if (idx >= 0) {
                final Guard list = owner.layers[idx];
                // Entered nodes end up at the tail in entry order, and nodes never entered stay
                // ahead of them in their old order.
                list.unlink(element);
                list.linkLast(element);
            }
        }
    }

    private byte[] bendDirs;
    private byte[] bendDirsAlt;
    private NodeBorderLayout options;
    private LayeredGraph graph;
    private EventCounter counter;
    private Guard[] layers;
    private int[] depths;
    private CachedState cancelState;
    int[] groupIds; // group id per node index, null if no node has a group
    int[] levelSizes; // per layer: the largest group id
    private ScoreObserver boundsChecker;
    private CrossingRule edgeBender;
    Comparator<Object> layerOrder;

    private long maxDuration = Long.MAX_VALUE;
    private int startMode = -1;
    private int startLayer;
    private long startTime;
    private int randomRounds = 50;
    private boolean roundsSet = false;
    private boolean balanced = true;
    private boolean reverseOrder = false;

    private int roundLimit() {
        // When rounds were not set explicitly, a budget under 10000 ms caps the search at 14
        // rounds.
        if (!roundsSet && maxDuration < 10000) {
            return 14;
        } else {
            return randomRounds;
        }
    }

    private int sampleLimit() {
        // No samples above 3000 edges or under 100 ms. Eight samples need at most 300 edges and at
        // least 10000 ms.
        if (graph.edgeCount() > 3000 || maxDuration < 100) {
            return 0;
        } else if (graph.edgeCount() <= 300 && maxDuration >= 10000) {
            return 8;
        } else {
            return 4;
        }
    }

    private boolean withinTimeBudget() {
        final long elapsed = System.currentTimeMillis() - startTime;
        // Elapsed time is in milliseconds. A cancellation also ends the budget.
        return elapsed <= maxDuration && !this.cancelState.isCancelled();
    }

    private void computeNodeBends(final LayeredGraph source,
            final Guard[] order, final int[] nodeOrder) {
        final int[] bendOrders = new int[nodeOrder.length];

        // for every node, combine the bend directions of its edges
        for (final NodeIterator nodeIt = source.nodes(); nodeIt.valid(); nodeIt
            .next()) {
            int orderVal = 0;
            final Node2 node = nodeIt.current();
            for (final EdgeIterator edgeIt = node
                .headCursor(); edgeIt.valid(); edgeIt.next()) {
                // Once directions are mixed (-3) no further edge can change the result, so the
                // remaining edges are skipped.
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
                    // A -1 after a 1 (or a 1 after a -1) marks mixed directions. Edges with
                    // directions 1, 0, -1 give 1, 1, -3, so the key is 0.
                    orderVal = orderVal == 1 ? -3 : -1;
                } else if (dir == 1) {
                    orderVal = orderVal == -1 ? -3 : 1;
                }
            }
            // -3 marks mixed directions and counts like no bend
            bendOrders[node.getIndex()] = orderVal < -1 ? 0 : orderVal;
        }

        // Nodes whose edges all bend one way (1) move ahead of unbent or mixed ones (0), which
        // move ahead of those bending the other way (-1).
        sortLayers(new IndexComparator(bendOrders));
    }

    boolean prepareGroups(final Graph graph, final Guard[] layers,
            final Lookup lookup) {
        final int[] groups = new int[graph.nodeCount()];
        int maxId = -1;
        int visited = 0;
        // -1 marks nodes without a layout node.
        Arrays.fill(groups, -1);

        for (final Guard layer : layers) {
            for (ListNode it = layer.head(); it != null; it = it.getNext()) {
                final Node2 node = (Node2) it.getValue();
                final LayoutNode info = lookup.stateOf(node).getLayoutNode();

                if (info != null) {
                    ++visited;
                    final int group = info.getGroupId();
                    groups[node.getIndex()] = group;
                    maxId = Math.max(maxId, group);
                }
            }
        } // for all layers

        // Grouping counts only if some node has a group id above 0. If all ids are 0 or -1, both
        // arrays are cleared.
        if (visited > 0 && maxId > 0) {
            this.groupIds = groups;
            this.levelSizes = new int[layers.length];
            // Every layer starts with the overall largest group id.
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
    void initializeOrder(final Graph graph, final SafeRandom random) {
        Node2 startNode = null;
        // Both arrays are indexed by node index, so every index must be below nodeCount.
        final ListNode[] nodeArray = new ListNode[graph.nodeCount()];
        final int[] nodeLevels = new int[graph.nodeCount()];

        // for each layer: for each node: remember its cell and layer, and
        // remember one startNode in case no random is given
        for (int i = 0; i < layers.length; ++i) {
            final Guard layer = layers[i];
            // Without a random, the walk starts at the first node of the first non-empty layer.
            if (startNode == null) {
                startNode = (Node2) layer
                    .peekFirstValue(); // may be null
            }
            for (ListNode it = layer.head(); it != null; it = it.getNext()) {
                final Node2 node = (Node2) it.getValue();
                nodeArray[node.getIndex()] = it;
                nodeLevels[node.getIndex()] = i + 1; // 0 marks nodes in no layer
            }
        } // for all layers

        if (random != null) {
            // start the walk with a random node
            int selector = random.nextInt(graph.nodeCount());
            for (final NodeIterator nodeIt = graph.nodes(); nodeIt
                .valid(); nodeIt.next()) {
                if (selector == 0) {
                    startNode = nodeIt.current();
                    break;
                }
                --selector;
            }

            randomizePositions(graph, random);
            // Depths are cleared after positions are randomized.
            Arrays.fill(depths, 0);
        }

        final Comparator<Object> orderer = counter.createComparator(
            new NodeOrder.ByteOrderUnsetFirst(bendDirs), false, random);
        graph.sortEdges(
            new NodeOrder.ByteOrderUnsetFirst(bendDirsAlt), orderer);

        // relink the layers in walk order
        final TreeWalker walker = new EdgeLinker(
            this, nodeArray, nodeLevels);
        walker.setReuse(false);
        walker.setRecurse(true);
        walker.walkFrom(graph, startNode);

        if (edgeBender != null) {
            // An edge bender takes precedence over layerOrder. Only without either are positions
            // updated directly.
            sortLayers(edgeBender.createOrder(graph, layers, depths, true));
        } else if (layerOrder != null) {
            sortLayers(layerOrder);
        } else {
            updateNodePositions();
        }

        // Every layer state is reset to 0 after the order is rebuilt.
        for (int i = 0; i < layers.length; ++i) {
            counter.setLayerState(i, 0, false);
        }
    }

    private CostPair runSearch(final SafeRandom random, final Lookup lookup) {
        boolean improved = false;
        CostPair bestStats = new CostPair();
        CostPair currentStats = null;
        final int[] phases = new int[this.depths.length];
        int rerollMode;
        if (startMode == 4) {
            rerollMode = random.nextInt(4);
        } else if (startMode >= 0) {
            rerollMode = startMode;
        } else {
            rerollMode = random.nextInt(2);
        }
        // When cancelled, the fresh stats are returned and no candidate is built.
        if (this.cancelState.isCancelled()) {
            return bestStats;
        }

        int sampleCounter = 0;
        int seedCounter = 0;
        // The search stops after 2 worse candidates, after 6 ties, or once the best cost is no
        // longer positive. A fresh CostPair must report positive for any candidate to be built.
        while (seedCounter < 2 && sampleCounter < 6
            && bestStats.isPositive()) {
            currentStats = createCandidate(rerollMode, random, lookup);
            if (currentStats.isLessThan(bestStats)) {
                bestStats = currentStats;
                improved = true;
                storePositions(this.depths, phases);
            } else if (bestStats.isLessThan(currentStats)) {
                ++seedCounter;
            } else {
                ++sampleCounter;
            }

            // Modes 2 and 3 are only used for the first candidate. After that the start alternates
            // between the lower and upper half.
            if (rerollMode > 1) {
                rerollMode = random.nextInt(2);
            } else {
                rerollMode = (rerollMode + 1) % 2;
            }
        }

        // the last candidate is worse than the best one: restore the best
        if (improved && bestStats.isLessThan(currentStats)) {
            applyOrder(phases);
        }

        return bestStats;
    }

    private void applyComparators(final Guard layer,
            final Comparator<Object> firstCmp,
            final Comparator<Object> secondCmp) {
        // Either comparator may be null, and each one is applied only when set.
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
                entry = entry.getNext();
            }
        }
    }

    private void applyGraphComparators(final Graph graph,
            final Comparator<Object> upward,
            final Comparator<Object> downward) {
        if (upward != null || downward != null) {
            graph.sortEdges(upward, downward);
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
            final Random random, final Lookup lookup) {
        int position = 0;
        if (orderMode == 0) {
            // With 10 layers this gives 0 to 4, and mode 1 gives (10 + 0..9) / 2, that is 5 to 9.
            // Any other mode starts at layer 0.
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

        // Only a balanced run reorders, and only when options are not ready or the order is
        // reversed.
        if (balanced && (!options.isReady() || reverseOrder)) {
            reorder(this.depths);
        }

        return buildSummary();
    }
}
