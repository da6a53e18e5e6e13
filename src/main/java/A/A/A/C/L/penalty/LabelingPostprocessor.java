/*
 * Places edge labels, finds labels that overlap other labels, nodes or edge segments, and from
 * those overlaps picks extra edges to add to the set of edges to reroute. After a first placement,
 * node boxes, node labels, edge segments and edge labels go into one list; Sorter.sort passes
 * candidate pairs to PairCollector. PairCollector records edges whose labels hit their own labels
 * or nodes, and cost-weighted label pairs. The pairs form a conflict graph with one node per edge,
 * and a greedy pass over it chooses more edges. When some edges stay untouched, their paths are
 * restored from the routing settings and labels may be placed again.
 */
package A.A.A.C.L.penalty;

import app.graph2.Boundable;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeCounterImpl;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.SegmentIterator;
import app.graph2.Shape2;
import app.graph2.SlotNode;
import app.graph2.Sorter;
import app.layout.CollisionIndex;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Keys;
import app.layout.LayoutAlgorithm;
import app.layout.NodeBounds;
import app.layout.PointList;
import app.layout.SpanProvider;
import app.filter.OverlapType;
import app.filter.PlacementOptions;
import app.bus.routing.RoutingScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Label post-processing of the router: places the labels, collects labels
 * that overlap other labels, nodes or edge segments, selects the edges that
 * have to be routed again and repeats the label placement afterwards.
 */
class LabelingPostprocessor {

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private LabelingPostprocessor() {}

    // == Data provider keys ==
    private static final Object testDpKey = "IntegratedLabelingPostprocessing.YTF_TEST_DPKEY";
    /**
     * Serves as the tag of the placement options and as the graph value key under which
     * applyPlacement registers a BranchFilter for the length of one placement.
     */
    private static final Object labelingKey = "IntegratedLabelingPostprocessing.LABELING_KEY";

    /**
     * Places the labels of the graph and routes the edges whose labels
     * conflict with other elements again.
     */
    static final void runRouting(Graph g, Settings cfg) {

        // Changes below go to this copy, so the caller's cfg keeps its scope, flags and durations.
        // The copy's route provider still reads routes from cfg.
        Settings runtimeConfig = copyConfig(cfg);
        // This scope is set on the copy only. collectAffectedEdges below reads the scope of the
        // original cfg.
        runtimeConfig.setRearrange(RoutingScope.ROUTE_AFFECTED_EDGES);

        SlotNode[] pool = SearchStage.getSharedBuffers();
        // Edges chosen by the caller's scope. This set is never changed afterwards and later marks
        // segments and labels as forced obstacles.
        HashSet conflicted = collectAffectedEdges(g, cfg);

        // A separate set so that edges can be added to or removed from affected while conflicted
        // keeps the first selection.
        HashSet affected = new HashSet(conflicted);

        // first label placement
        PlacementOptions placement = createPlacementOptions(cfg);
        // At this point affected and conflicted hold the same edges.
        applyPlacement(g, cfg, placement, conflicted, affected);

        // The overlap analysis and any second pass only run if the first placement left time in
        // the budget.
        if (cfg.getRemainingTime() > 0L) {

            ItemList sorted = new ItemList();

            // Built from the current graph and used by collectRerouteCandidates and by the sweep.
            // It is disposed right after the sort.
            CollisionIndex collisions = new CollisionIndex(g);
            NodeIterator nodes = g.nodeCursor();
            while (nodes.hasMore()) {
                Node2 node = nodes.currentNode();
                // A node box without a shape becomes a start entry, with no geometry and never
                // forced.
                sorted.add(new LabelEntry(g.getBounds(node), node, null));
                // Read from the runtime copy, which copied this flag from cfg.
                boolean withNodeLabels = runtimeConfig.isRemoveNonAxisEdges();
                if (pool != null)
                    break;
                // node labels take part only if the runtime settings enable it
                if (withNodeLabels) {
                    EdgeRoute[] labels = g.getLabels(node);
                    if (labels != null) {
                        NodeBounds nb = g.getNodeBounds(node);
                        for (int j = 0; j < labels.length; j++) {
                            // The label shape is placed against the node bounds, and its box is
                            // what the sweep compares.
                            Shape2 shape = createLabelEdge(labels[j], nb);
                            sorted.add(new LabelEntry(shape.getBox(), node, shape));
                        }
                    }
                }
                nodes.advance();
                if (pool != null)
                    break;
            }
            // Adds edges that carry a bus descriptor, round-trip edges linking a group node to a
            // node on its parent chain, and edges whose acceleration cost is at most their bend
            // weight.
            affected.addAll(collectRerouteCandidates(g, collisions, runtimeConfig));

            EdgeIterator callee = g.edgeCursor();
            while (callee.hasMore()) {
                Edge routing = callee.currentEdge();
                // segments and labels of conflicted or unselected parts are forced obstacles
                boolean isConflicted = conflicted.contains(routing);
                // This can be null. Then no segment of the edge is treated as unselected.
                RoutingSettingsView node = cfg.getRoute(routing);
                if (pool != null)
                    return;
                ArrayList list = null;
                if (node != null)
                    list = node.getSelectedIndexes();
                PointPath pts = g.getPath(routing);
                SegmentIterator si = pts.segmentCursor();
                int index = 0;
                while (si.hasMore()) {
                    LineSegment segment = si.segment();
                    // Example: with selected indexes [0, 2], segment 1 counts as unselected and is
                    // forced. With no settings or no list, nothing is unselected.
                    boolean unselected = node != null && list != null && !list.contains(Integer.valueOf(index));
                    // Segments are stored without a shape, so they become end entries.
                    sorted.add(new LabelEntry(segment, routing, isConflicted || unselected, null));
                    si.advance();
                    index++;
                    if (pool != null)
                        break;
                }
                SpanProvider[] labels = g.getPorts(routing);

                if (labels != null) {
                    PointList padding = g.getPadding(routing);
                    NodeBounds source = g.getNodeBounds(routing.getSource());
                    NodeBounds target = g.getNodeBounds(routing.getTarget());

                    for (int j = 0; j < labels.length; j++) {
                        // Edge labels carry a shape and become interior entries. Only interior
                        // entries start a check in PairCollector.accept.
                        Shape2 shape = EdgeLabelPartitionLayer.labelShape(labels[j], padding, source, target);
                        // A label is partitioned when the edge has settings and its index is not
                        // selected.
                        boolean partitioned = node != null && !node.isIndexSelected(j);
                        sorted.add(new LabelEntry(shape.getBox(), routing, isConflicted || partitioned, shape));
                        if (pool != null)
                            break;
                    }
                }
                callee.advance();
                if (pool != null)
                    break;
            }

            PairCollector sweep = new PairCollector(g, collisions);
            // Sorter.sort reports pairs of entries to PairCollector.accept, which fills its result
            // set and its pair list.
            Sorter.sort(sorted, sweep);
            collisions.dispose();

            // Holds edges whose labels overlap another label of the same edge, a node box or a
            // node label. Their nodes are removed from the conflict graph.
            ElementSet negationSet = sweep.getResult();

            // labeled edges with a high reroute threshold are left out of the conflict graph
            callee = g.edgeCursor();
            while (callee.hasMore()) {
                Edge edge = callee.currentEdge();
                if (pool != null)
                    return;
                // Example: with a bend weight of 1.0, an acceleration cost of 12 keeps the edge
                // out of the conflict graph, while 8 leaves it in.
                if (!affected.contains(edge) && hasLabels(edge, g)) {
                    CostWeights weights = runtimeConfig.lookupLayout(edge).getPenaltySettings();
                    if (weights.getAccelCost() > 10.0 * weights.getBendWeight())
                        negationSet.add(edge);
                }
                callee.advance();
                if (pool != null)
                    break;
            }

            List pairs = sweep.getPairs();

            // pick edges from the conflict graph
            NodeMap nodeKey = Factory.createSourceReadable();
            NodeMap costKey = Factory.createSourceReadable();
            SimpleGraph negation = buildGraph(pairs, negationSet, nodeKey, g, costKey);
            // The edges behind the greedily chosen conflict nodes join the affected set.
            Set<Object> nodeSelections = collectNodeKeys(negation, nodeKey, costKey);
            affected.addAll(nodeSelections);

            // some edges stay unselected: route the selected ones again
            if (affected.size() < g.edgeCount()) {
                EdgeMap initialCost = Factory.createSourceProperty();
                Rectangle2 globalBox = GraphUtils.boundsOf(g, g.nodeCursor());
                // Width plus height of the node bounds is used to scale edge length in edgeCost.
                // Example: a 400 by 200 box gives 600.
                double perimeter = globalBox.getWidth() + globalBox.getHeight();
                ElementSet secondaryNegation = new ElementSet();
                HashSet secondarySet = new HashSet();
                // collect untouched edges
                callee = g.edgeCursor();
                while (callee.hasMore()) {
                    Edge edge = callee.currentEdge();
                    if (pool != null)
                        return;

                    // Each untouched edge stores its current cost as a baseline for the later
                    // comparison, and its end nodes are noted.
                    if (!affected.contains(edge)) {
                        secondaryNegation.add(edge);
                        initialCost.setDouble(edge, edgeCost(edge, g, runtimeConfig, perimeter));
                        secondarySet.add(edge.getSource());
                        secondarySet.add(edge.getTarget());
                    }
                    callee.advance();
                    if (pool != null)
                        break;
                }

                // unlabeled selected edges at the end nodes of untouched edges are kept as well
                NodeIterator it = g.nodeCursor();
                while (it.hasMore()) {
                    Node2 node = it.currentNode();
                    if (pool != null)
                        return;
                    // At noted nodes, unlabeled edges that were added to affected after the first
                    // selection are moved back to the untouched side. Edges in conflicted stay
                    // affected.
                    if (secondarySet.contains(node)) {
                        EdgeIterator out = node.headCursor();
                        while (out.hasMore()) {
                            Edge edge = out.currentEdge();
                            if (!hasLabels(edge, g) && affected.contains(edge) && !conflicted.contains(edge)) {
                                affected.remove(edge);
                                secondaryNegation.add(edge);
                                initialCost.setDouble(edge, edgeCost(edge, g, runtimeConfig, perimeter));
                            }
                            out.advance();
                            if (pool != null)
                                break;
                        }
                    }
                    it.advance();
                    if (pool != null)
                        break;
                }

                // Seed node data with the current selection.
                String edgeRefresh = "internalRouter#selectedEdges";
                // ExcludeFilter keeps a reference to affected, so edges added to affected later
                // also read false through this value.
                g.setValue(edgeRefresh, new ExcludeFilter(affected));
                runtimeConfig.applyLabelRouting = true;
                // The key is set on the runtime copy only, pointing it at the filter just
                // registered.
                runtimeConfig.setNodeDataKey(edgeRefresh);

                // place the labels of the untouched edges, then route the selected edges
                placeLabels(g, cfg, secondaryNegation, affected);
                runtimeConfig.setActiveContext(g);

                long budget = cfg.getRemainingTime();
                // With time left, a copy is taken so that costly edges added below do not enter
                // affected. Without time, both names refer to the same set.
                Set rerouteSubset = budget > 0L ? new HashSet(affected) : affected;

                // route once more if the cost of a labeled edge grew by more than its threshold
                if (budget > 0L) {
                    EdgeIterator routed = secondaryNegation.newIterator();
                    boolean rerouteCostly = false;
                    while (routed.hasMore()) {
                        Edge routingEdge = routed.currentEdge();
                        SpanProvider[] ports = g.getPorts(routingEdge);
                        if (pool != null)
                            break;
                        if (ports != null && ports.length > 0) {
                            CostWeights weights = runtimeConfig.lookupLayout(routingEdge).getPenaltySettings();
                            double routingCost = edgeCost(routingEdge, g, runtimeConfig, perimeter);
                            // Example: with bend weight 2, heading weight 10 and a perimeter of
                            // 600, a baseline of 3 bends and length 300 costs 6 + 5 = 11. A new
                            // path of 4 bends and length 360 costs 8 + 6 = 14, a delta of 3. An
                            // acceleration cost of 2.5 then marks the edge for rerouting.
                            double costDelta = routingCost - initialCost.readDouble(routingEdge);
                            if (costDelta > weights.getAccelCost()) {
                                rerouteCostly = true;
                                rerouteSubset.add(routingEdge);
                            } else {
                                // Edges whose cost stayed within the threshold join affected, so a
                                // second placeLabels call skips them and the filter reads false
                                // for them.
                                affected.add(routingEdge);
                            }
                        } else {
                            affected.add(routingEdge);
                        }
                        routed.advance();
                        if (pool != null)
                            break;
                    }

                    // The second pass reuses the first placement options, switched to balanced
                    // overlap and given a fresh time limit.
                    if (rerouteCostly) {
                        runtimeConfig.setSimplifyPolylines(false);
                        runtimeConfig.setRerouteAffected(true);
                        runtimeConfig.setMaximumDuration(budget);
                        placeLabels(g, cfg, secondaryNegation, affected);
                        runtimeConfig.setActiveContext(g);
                        placement.setOverlapType(OverlapType.BALANCED);
                        placement.setTimeLimit(Math.max(0L, cfg.getRemainingTime()));
                        applyPlacement(g, cfg, placement, conflicted, affected);
                    }
                }

                // The filter is only meant to stay registered during the passes above.
                g.removeValue(edgeRefresh);

                // markFixedEdges uses rerouteSubset, so edges flagged as costly count as selected
                // even though they were not added to affected.
                markFixedEdges(g, rerouteSubset);
            }
        }
    }

    /**
     * Registers the label selection filter and runs the label placement.
     * Creates new placement options if {@code placement} is null.
     */
    static final void applyPlacement(
        Graph g, Settings cfg, PlacementOptions placement,
        HashSet conflicted, HashSet affectedEdges) {

        // The placement finds this filter through labelingKey, which createPlacementOptions sets
        // as its tag. The value is removed after apply returns.
        g.setValue(labelingKey, new BranchFilter(g, affectedEdges, conflicted, cfg));
        if (placement == null)
            placement = createPlacementOptions(cfg);
        placement.apply(g);
        g.removeValue(labelingKey);
    }

    /**
     * Sets a preferred-placement overlap mode and a time limit from the remaining budget, clamped
     * at zero. The tag ties the options to the filter registered under labelingKey.
     */
    private static PlacementOptions createPlacementOptions(Settings cfg) {
        PlacementOptions placement = new PlacementOptions();
        placement.setTag(labelingKey);
        placement.setOverlapType(OverlapType.PREFERRED_PLACEMENT);
        placement.setCompact(false);
        placement.setRelaxed(false);
        placement.setSymmetric(false);
        placement.setStable(false);
        placement.setMinimal(true);
        placement.setTimeLimit(Math.max(0L, cfg.getRemainingTime()));
        placement.setLocked(true);
        return placement;
    }


    /**
     * For each edge outside affectedEdges whose settings are present, not blocked and have
     * selected indexes, the path is replaced by the settings' segments, and the label shapes are
     * carried over.
     */
    private static void placeLabels(Graph g, Settings cfg, ElementSet edges, HashSet affectedEdges) {

        SlotNode[] pool = SearchStage.getSharedBuffers();

        EdgeIterator it = edges.newIterator();
        while (it.hasMore()) {
            Edge edge = it.currentEdge();
            if (!affectedEdges.contains(edge)) {
                RoutingSettingsView node = cfg.getRoute(edge);
                if (node != null
                    && !node.isBlocked()
                    && node.getSelectedIndexes() != null)
                {
                    SpanProvider[] labels = g.getPorts(edge);
                    if (labels == null)
                        labels = new SpanProvider[0];
                    // remember the shapes of the unselected labels so they can be restored on the new path
                    Shape2[] backup = new Shape2[labels.length];
                    for (int j = 0; j < labels.length; j++) {
                        SpanProvider label = labels[j];
                        if (node.isIndexSelected(j)) continue;
                        // The shape is created before setPath, so it reflects the old path.
                        backup[j] = label.getStart().create(
                            label.getLabel().getSize(),
                            g.getPadding(edge),
                            g.getNodeBounds(edge.getSource()),
                            g.getNodeBounds(edge.getTarget()),
                            label.getSide());
                    }

                    // From here on, padding and node bounds are read with the new path in place.
                    g.setPath(edge, node.getSegments());
                    for (int j = 0; j < labels.length; j++) {
                        SpanProvider label = labels[j];
                        Shape2 vehicle = backup[j];
                        // Each backed-up shape is updated against the new path and then added to
                        // the label's own shape list.
                        if (vehicle != null) {
                            label.setShape(
                                label.getStart().update(vehicle,
                                                        g.getPadding(edge),
                                                        g.getNodeBounds(edge.getSource()),
                                                        g.getNodeBounds(edge.getTarget())));
                            label.getLabel().addShape(vehicle);
                        }
                    }
                }
            }

            it.advance();
            if (pool != null)
                break;
        }
    }

    /**
     * Edges without routing settings have no selected labels.
     */
    private static boolean isLabelSelected(Graph g, RoutingSettingsView node, SpanProvider label) {
        if (node == null)
            return false;
        return node.containsIndex(labelIndex(g, label));
    }

    /**
     * Finds the label's position in its edge's port array by identity. An IllegalStateException
     * follows if the label is not found there.
     */
    private static int labelIndex(Graph g, SpanProvider label) {
        Edge e = g.getEdge(label);
        SlotNode[] pool = SearchStage.getSharedBuffers();
        SpanProvider[] labels = g.getPorts(e);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == label)
                return i;
            if (pool != null)
                break;
        }
        throw new IllegalStateException("Label does not belong to edge");
    }

    private static boolean hasLabels(Edge edge, Graph g) {
        SpanProvider[] labels = g.getPorts(edge);
        return labels != null && labels.length > 0;
    }

    /**
     * Cost is bend weight times the bend count plus heading weight times length divided by
     * perimeter. Example: weights 2 and 10, 3 bends, length 300 and perimeter 600 give 6 + 5 = 11.
     */
    private static double edgeCost(Edge edge, Graph g, Settings cfg, double perimeter) {
        CostWeights weights = cfg.lookupLayout(edge).getPenaltySettings();
        PointPath path = g.getPath(edge);
        double length = path.length();
        return weights.getBendWeight() * countBends(path) + weights.getHeadingWeight() * length / perimeter;
    }

    /**
     * Counts segments that are vertical or horizontal and subtracts one. Example: three
     * axis-parallel segments give 2 bends. A path with none of them gives -1.
     */
    private static int countBends(PointPath path) {
        int n = 0;
        SlotNode[] pool = SearchStage.getSharedBuffers();
        SegmentIterator it = path.segmentCursor();
        while (it.hasMore()) {
            LineSegment s = it.segment();
            boolean vertical = s.isVertical();
            if (pool != null)
                return vertical ? 1 : 0;
            if (vertical || s.isHorizontal())
                n++;
            it.advance();
            if (pool != null)
                break;
        }
        return n - 1; // one bend between each pair of counted segments
    }

    /**
     * Selects edges according to the caller's scope, comparing scopes by their byte values. Any
     * other scope returns an empty set.
     */
    private static HashSet collectAffectedEdges(Graph g, Settings cfg) {
        HashSet affected = new HashSet();

        SlotNode[] pool = SearchStage.getSharedBuffers();

        Reader board = g.getReader(cfg.getNodeDataKey());

        if ((byte) cfg.getRearrange().getValue() == (byte) RoutingScope.ROUTE_AFFECTED_EDGES.getValue()) {
            EdgeIterator it = g.edgeCursor();
            while (it.hasMore()) {
                Edge edge = it.currentEdge();
                if (pool != null)
                    return affected;
                // Under this scope, an edge is selected unless the node data reader marks it true.
                // Without a reader, each visited edge is selected.
                boolean selected = board == null || !board.readBoolean(edge);
                if (selected) affected.add(edge);
                it.advance();
            }
        } else if ((byte) cfg.getRearrange().getValue() == (byte) RoutingScope.ROUTE_EDGES_AT_AFFECTED_NODES.getValue()) {
            Reader pipeline = g.getReader(cfg.getEdgeDataKey());
            EdgeIterator it = g.edgeCursor();
            while (it.hasMore()) {
                Edge edge = it.currentEdge();
                // Under this scope, the edge data reader is read for the two end nodes, and an
                // edge is selected only when neither end is marked.
                boolean selected = pipeline == null || !(pipeline.readBoolean(edge.getSource())
                    || pipeline.readBoolean(edge.getTarget()));
                if (selected) affected.add(edge);
                it.advance();
                if (pool != null)
                    break;
            }
        }
        return affected;
    }

    /**
     * A match means a reader exists and returns a non-null value for the edge.
     */
    private static boolean hasFilterMatch(Edge edge, Reader bdReader) {
        return bdReader != null && (bdReader.read(edge) != null);
    }

    /**
     * Returns edges that carry a bus descriptor, round-trip edges that connect a group node to a
     * node on its parent chain, and edges whose acceleration cost does not exceed their bend
     * weight.
     */
    private static Set<Object> collectRerouteCandidates(Graph g, CollisionIndex collisions, Settings cfg) {
        Reader marker = g.getReader(Settings.BUS_DESCRIPTOR_KEY);

        Set<Object> selected = new HashSet<>();

        SlotNode[] pool = SearchStage.getSharedBuffers();

        EdgeIterator it = g.edgeCursor();
        while (it.hasMore()) {
            Edge edge = it.currentEdge();
            NodeState props = cfg.lookupLayout(edge);

            if (hasFilterMatch(edge, marker) ||
                (props.isRoundTrip() && isConnected(edge, collisions))) {
                selected.add(edge);
            } else {
                CostWeights pp = props.getPenaltySettings();

                // Example: with an acceleration cost of 1.0 and a bend weight of 1.0, the edge is
                // selected. With 1.5, it is not.
                if (pp.getAccelCost() <= pp.getBendWeight()) {
                    selected.add(edge);
                }
            }
            it.advance();
            if (pool != null)
                break;
        }
        return selected;
    }

    /**
     * Returns true when one end is a group node that the other end reaches by walking up its
     * parents. A self-loop at a group node also counts.
     */
    private static boolean isConnected(Edge edge, CollisionIndex collisions) {
        Node2 a = edge.getSource();
        Node2 b = edge.getTarget();
        if (collisions.isGroupNode(a) && isAncestorOf(b, a, collisions)) {
            return true;
        }
        if (collisions.isGroupNode(b) && isAncestorOf(a, b, collisions)) {
            return true;
        }
        return false;
    }

    /**
     * Walks the parent chain starting at root itself and returns true if it meets target. The
     * chain ends when getParent returns null.
     */
    private static boolean isAncestorOf(Node2 root, Node2 target, CollisionIndex collisions) {
        SlotNode[] pool = SearchStage.getSharedBuffers();
        Node2 cur = root;
        while (cur != null) {
            if (cur == target) {
                return true;
            }
            cur = collisions.getParent(cur);
            if (pool != null)
                break;
        }
        return false;
    }

    /** Marks every edge outside {@code selected} in the test data provider, if one is registered. */
    private static void markFixedEdges(Graph g, Set<Object> selected) {
        // The map is only written when the reader under the test key is an EdgeMap. Edges in
        // selected are left untouched rather than set to false.
        SlotNode[] pool = SearchStage.getSharedBuffers();
        Reader reader = g.getReader(testDpKey);
        if (reader instanceof EdgeMap) {
            EdgeMap map = (EdgeMap) reader;
            EdgeIterator it = g.edgeCursor();
            while (it.hasMore()) {
                Edge edge = it.currentEdge();
                if (!selected.contains(edge))
                    map.setBoolean(edge, true);
                it.advance();
                if (pool != null)
                    break;
            }
        }
    }

    /**
     * Builds the conflict graph: one node per edge and a connection per
     * overlapping pair; the edges of {@code negationSet} are removed again.
     */
    private static SimpleGraph buildGraph(List<Object> pairs, ElementSet negationSet, NodeMap nodeKey, Graph g, NodeMap costKey) {
        SimpleGraph subgraph;
        // Maps each graph edge to its conflict-graph node. Entries are cleared when the node is
        // removed below.
        EdgeMap nodeMap = Factory.createSourceProperty();
        SlotNode[] pool = SearchStage.getSharedBuffers();
        subgraph = new SimpleGraph();

        EdgeIterator it = g.edgeCursor();
        while (it.hasMore()) {
            Edge edge = it.currentEdge();
            Node2 node = subgraph.addNode();
            nodeMap.set(edge, node);
            nodeKey.set(node, edge);
            it.advance();
            if (pool != null)
                break;
        }

        // Each side of a pair lifts its node's cost to the pair's cost if higher: 0 when forced,
        // 100 for an edge label, 10000 for any other entry.
        for (PairCost pair : (List<PairCost>) (List) pairs) {
            Node2 inverted = (Node2) nodeMap.read(pair.firstValue());
            int required = pair.firstCost();
            if (required > costKey.readInt(inverted))
                costKey.setInt(inverted, required);
            Node2 slot = (Node2) nodeMap.read(pair.secondValue());
            int restored = pair.secondCost();
            if (restored > costKey.readInt(slot))
                costKey.setInt(slot, restored);

            // The lookup keeps repeated pairs between the same two nodes from adding a second
            // connection.
            Edge seq = inverted.findEntry(slot);
            if (seq == null)
                subgraph.addEdge(inverted, slot);
            if (pool != null)
                break;
        }

        EdgeIterator removed = negationSet.newIterator();
        while (removed.hasMore()) {
            Edge edge = removed.currentEdge();
            Node2 node = (Node2) nodeMap.read(edge);
            // Clearing the mapping means an edge listed twice in negationSet is removed only once.
            if (node != null) {
                subgraph.removeNode(node);
                nodeMap.set(edge, null);
            }
            removed.advance();
            if (pool != null)
                break;
        }
        return subgraph;
    }

    /**
     * Maps the conflict nodes chosen by findReachableNodes back to their graph edges through
     * nodeKey.
     */
    private static Set<Object> collectNodeKeys(SimpleGraph sub, Reader key, Reader costKey) {
        Set<Object> nodes = new HashSet<>();
        SlotNode[] pool = SearchStage.getSharedBuffers();

        NodeList2 list = findReachableNodes(sub, costKey);

        NodeIterator ni = list.nodes();
        while (ni.hasMore()) {
            if (pool != null)
                return nodes;
            nodes.add(key.read(ni.currentNode()));
            ni.advance();
        }
        return nodes;
    }

    /**
     * Greedily takes the node with the lowest degree-plus-cost priority;
     * the neighbours of a taken node are dropped from the queue.
     */
    private static NodeList2 findReachableNodes(SimpleGraph sub, Reader meta) {
        NodeList2 result = new NodeList2();
        EdgeCounterImpl queue = new EdgeCounterImpl(sub);
        SlotNode[] pool = SearchStage.getSharedBuffers();
        NodeIterator ni = sub.nodeCursor();
        while (ni.hasMore()) {
            Node2 node = ni.currentNode();
            // Example: a node with total size 2 and a highest pair cost of 100 is queued with
            // priority 102. A node with only forced pairs keeps just its size.
            queue.insert(node, node.getTotalSize() + meta.readInt(node));
            ni.advance();
            if (pool != null)
                break;
        }

        // The array is sized by the conflict-graph node count, so the map covers each node of sub.
        NodeMap visited = Factory.nodeBooleans(new boolean[sub.nodeCount()]);

        while (!queue.isEmpty()) {
            Node2 node = queue.removeFirst();
            if (pool != null)
                return result;
            result.add(node);
            visited.setBoolean(node, true);
            NodeIterator out = node.neighbors();
            while (out.hasMore()) {
                Node2 out2 = out.currentNode();
                if (!visited.readBoolean(out2)) {
                    NodeIterator in = out2.neighbors();
                    while (in.hasMore()) {
                        Node2 in2 = in.currentNode();
                        if (!visited.readBoolean(in2))
                            queue.decreaseKey(in2, queue.indexOf(in2) - 1);
                        in.advance();
                        if (pool != null)
                            break;
                    }
                }
                out.advance();
            }
            // The neighbours of a taken node are removed from the queue and marked visited, so no
            // two nodes in the result are adjacent.
            out = node.neighbors();
            while (out.hasMore()) {
                Node2 out2 = out.currentNode();
                if (!visited.readBoolean(out2)) {
                    queue.remove(out2);
                    visited.setBoolean(out2, true);
                }
                out.advance();
            }
        }
        return result;
    }

    /**
     * Zero tolerance: only a real overlap of the shape with the box counts.
     */
    static final boolean intersectsBox(Shape2 shape, Rect r) {
        return Shape2.intersectsRect(shape, r, 0.0);
    }

    /**
     * Equal shapes count as overlapping. Otherwise the first shape is shrunk by 2e-06 in width and
     * height, so shapes that only touch do not count. Then containment is checked in both
     * directions, and the four sides of b are tested against the shrunk shape.
     */
    static final boolean intersects(Shape2 a, Shape2 b) {
        if (a.equals(b))
            return true;
        Shape2 shrunk = new Shape2(
            a.getOffsetX(), a.getOffsetY(),
            a.getWidth() - 2e-06, a.getHeight() - 2e-06);
        shrunk.setAngle(a.getAngle());
        Point[] aCorners = Shape2.cornersOf(shrunk);
        Point[] bCorners = Shape2.cornersOf(b);
        if (containsPolygon(shrunk, bCorners)) return true;
        if (containsPolygon(b, aCorners)) return true;
        if (Shape2.intersectsSegment(shrunk, bCorners[0], bCorners[1], 0.0)) return true;
        if (Shape2.intersectsSegment(shrunk, bCorners[1], bCorners[2], 0.0)) return true;
        if (Shape2.intersectsSegment(shrunk, bCorners[2], bCorners[3], 0.0)) return true;
        if (Shape2.intersectsSegment(shrunk, bCorners[3], bCorners[0], 0.0)) return true;
        return false;
    }

    /**
     * True only when all four corners lie inside the outer shape, with zero tolerance.
     */
    private static boolean containsPolygon(Shape2 outer, Point[] inner) {
        if (!Shape2.containsPoint(outer, inner[0], 0.0)) return false;
        if (!Shape2.containsPoint(outer, inner[1], 0.0)) return false;
        if (!Shape2.containsPoint(outer, inner[2], 0.0)) return false;
        if (!Shape2.containsPoint(outer, inner[3], 0.0)) return false;
        return true;
    }

    /**
     * Pairs two overlapping entries in the order the sweep reported them. The cost of each side is
     * 0 when forced, 100 for an edge label, and 10000 otherwise.
     */
    private static class PairCost {

        private static final int WEIGHT_NORMAL = 100;

        private final LabelEntry first;
        private final LabelEntry second;

        PairCost(LabelEntry first, LabelEntry second) {
            this.first = first;
            this.second = second;
        }

        /** Cost assigned to the first label. */
        int firstCost() {
            return costOf(first);
        }

        /** Cost assigned to the second label. */
        int secondCost() {
            return costOf(second);
        }

        private int costOf(LabelEntry e) {
            if (e.isForced())
                return 0;
            return e.isInterior() ? WEIGHT_NORMAL : WEIGHT_NORMAL * 100;
        }

        Object firstValue() {
            return first.getOwner();
        }

        Object secondValue() {
            return second.getOwner();
        }
    }

    /**
     * The kind is fixed by the constructor. A node entry without a shape is a start entry, and
     * with a shape it is a both entry. An edge entry with a shape is interior, and without one it
     * is an end entry. Node entries are never forced.
     */
    private static class LabelEntry implements Boundable {

        private static final byte KIND_INTERIOR = 0;

        private static final byte KIND_START = 1;

        private static final byte KIND_END = 2;

        private static final byte KIND_BOTH = 3;

        private final boolean forced;
        private final Boundable wrapped;
        private final Object owner;
        private final byte kind;
        /**
         * Null for start and end entries, so getGeometry is only used where the entry holds a
         * shape.
         */
        private Shape2 geometry;

        LabelEntry(Boundable wrapped, Node2 node, Shape2 label) {
            this.wrapped = wrapped;
            this.owner = node;
            this.forced = false;
            this.kind = label != null ? KIND_BOTH : KIND_START;
            this.geometry = label;
        }

        LabelEntry(Boundable wrapped, Edge is, boolean mandatory, Shape2 label) {
            this.wrapped = wrapped;
            this.owner = is;
            this.forced = mandatory;
            this.kind = label != null ? KIND_INTERIOR : KIND_END;
            this.geometry = label;
        }

        @Override
        public Rect getBox() {
            return wrapped.getBox();
        }

        public Shape2 getGeometry() {
            return geometry;
        }

        boolean isStart() {
            return kind == KIND_START;
        }

        boolean isBoth() {
            return kind == KIND_BOTH;
        }

        boolean isInterior() {
            return kind == KIND_INTERIOR;
        }

        boolean isEnd() {
            return kind == KIND_END;
        }

        boolean isForced() {
            return this.forced;
        }

        Object getOwner() {
            return this.owner;
        }

    }

    /**
     * Receives entry pairs from the sweep. It collects edges whose labels overlap their own
     * labels, node boxes or node labels into result, and label overlaps between different edges
     * into pairs.
     */
    private static class PairCollector implements Sorter.PairCallback {
        private final Reader primaryKeys;
        private final Reader secondaryKeys;
        private final CollisionIndex index;
        // Cache of node -> neighbours reported by the collision index.
        private final HashMap neighborCache;
        private final List<Object> pairs;
        private final ElementSet result;

        PairCollector(Graph g, CollisionIndex collisions) {
            this.primaryKeys = g.getReader(Keys.PRIMARY_KEY);
            this.secondaryKeys = g.getReader(Keys.SECONDARY_KEY);
            this.index = collisions;
            this.neighborCache = new HashMap<>();
            this.pairs = new ArrayList<>();
            this.result = new ElementSet();
        }


        ElementSet getResult() {
            return result;
        }

        List<Object> getPairs() {
            return pairs;
        }

        /**
         * A pair is only examined when at least one side is an edge label, named a here. Forced
         * labels are not recorded against their own edge or against nodes.
         */
        @Override
        public void accept(Object o1, Object o2) {
            LabelEntry le1 = (LabelEntry) o1;
            SlotNode[] pool = SearchStage.getSharedBuffers();
            LabelEntry le2 = (LabelEntry) o2;

            if (!le1.isInterior() && !le2.isInterior())
                return;
            LabelEntry a = le1.isInterior() ? le1 : le2;
            LabelEntry b = le1.isInterior() ? le2 : le1;
            // Two labels of the same edge that overlap put the edge into result, unless a is
            // forced.
            if (b.isInterior()) {
                if (a.getOwner() == b.getOwner()) {
                    if (a.isForced())
                        return;
                    boolean isectShape = intersects(a.getGeometry(), b.getGeometry());
                    if (!isectShape)
                        return;
                    result.add(a.getOwner());
                    if (pool == null)
                        return;
                }
            }
            // A label touching a node box is ignored when the node is an end of the label's edge
            // or a neighbour of one.
            if (b.isStart()) {
                if (a.isForced())
                    return;
                if (isAttachedTo((Node2) b.getOwner(), (Edge) a.getOwner()))
                    return;
                boolean isect = intersectsBox(a.getGeometry(), b.getBox());
                if (!isect)
                    return;
                result.add(a.getOwner());
                if (pool == null)
                    return;
            }
            if (b.isBoth()) {
                if (a.isForced())
                    return;
                boolean isect = intersects(a.getGeometry(), b.getGeometry());
                if (!isect)
                    return;
                result.add(a.getOwner());
                if (pool == null)
                    return;
            }
            // Pairs with the same owner, or with both sides forced, do not become cost pairs.
            if (a.getOwner() == b.getOwner())
                return;
            if (b.isForced() && a.isForced())
                return;
            // Label against label of another edge: the pair is stored in the sweep's original
            // order, so firstCost refers to le1.
            if (!b.isEnd()) {
                boolean isect = intersects(a.getGeometry(), b.getGeometry());
                if (!isect)
                    return;
                pairs.add(new PairCost(le1, le2));
                if (pool == null)
                    return;
            }
            // Label against a segment of another edge: counts only if the edges conflict by their
            // port keys and the label meets the segment's box.
            if (!conflicts((Edge) a.getOwner(), (Edge) b.getOwner()))
                return;
            boolean isect = intersectsBox(a.getGeometry(), b.getBox());
            if (isect) {
                pairs.add(new PairCost(le1, le2));
            }
        }

        /**
         * Returns true if the node is allowed by the collision index and is
         * an end node of the edge or a neighbour of one of its end nodes.
         */
        private boolean isAttachedTo(Node2 labelNode, Edge edge) {
            // A node the collision index does not allow is never treated as attached, even if it
            // is an end of the edge.
            if (!index.isAllowed(labelNode))
                return false;
            if (edge.getSource() == labelNode || edge.getTarget() == labelNode)
                return true;
            HashSet neighbors = neighborsOf(labelNode);
            return neighbors.contains(edge.getSource())
                || neighbors.contains(edge.getTarget());
        }

        /**
         * Returns the neighbours of {@code labelNode} reported by
         * {@link CollisionIndex#neighbors}, caching the result.
         */
        private HashSet neighborsOf(Node2 labelNode) {
            if (!neighborCache.containsKey(labelNode)) {
                neighborCache.put(labelNode, new HashSet<>(index.neighbors(labelNode)));
            }
            return (HashSet) neighborCache.get(labelNode);
        }

        /**
         * Without key readers, or without a shared end node, the edges always conflict. Otherwise,
         * equal non-null keys at the shared node mean no conflict. Example: two edges leaving node
         * n with the same primary key do not conflict.
         */
        private boolean conflicts(Edge a, Edge b) {
            if (primaryKeys == null && secondaryKeys == null)
                return true;
            Node2 shared = sharedNode(a, b);
            if (shared == null)
                return true;
            Object sa = keyFor(a, shared);
            Object sb = keyFor(b, shared);
            return !equalValues(sa, sb);
        }

        /**
         * Uses the primary reader when the shared node is the edge's source and the secondary
         * reader when it is the target.
         */
        private Object keyFor(Edge edge, Node2 shared) {
            Object result = null;
            if (edge.getSource() == shared) {
                if (primaryKeys != null)
                    result = primaryKeys.read(edge);
            } else if (edge.getTarget() == shared) {
                if (secondaryKeys != null)
                    result = secondaryKeys.read(edge);
            }
            return result;
        }

        /**
         * A null key never counts as equal, so edges without keys still conflict.
         */
        private static boolean equalValues(Object a, Object b) {
            if (a == null)
                return false;
            return a.equals(b);
        }

        /**
         * When the edges share both ends, the source of a is returned.
         */
        private static Node2 sharedNode(Edge a, Edge b) {
            if (a.getSource() == b.getSource() || a.getSource() == b.getTarget())
                return a.getSource();
            if (a.getTarget() == b.getTarget() || a.getTarget() == b.getSource())
                return a.getTarget();
            return null;
        }
    }

    /**
     * Places the label's span size against the node bounds, using the port's label placer and
     * offset.
     */
    private static Shape2 createLabelEdge(EdgeRoute port, NodeBounds target) {
        NodeSize size = port.getSpan().getSize();
        return port.getLabelPlacer().place(size, target, port.getOffset());
    }

    /**
     * Used as the route provider of the runtime copy, so routes are still looked up in the
     * original settings.
     */
    private static final class EdgeLookup extends DefaultReader {
        private final Settings cfg;

        public EdgeLookup(Settings cfg) {
            this.cfg = cfg;
        }

        @Override
        public Object read(Object owner) {
            return cfg.getRoute((Edge) owner);
        }
    }

    /**
     * Answers true for labels the placement should move. Labels of edges that are affected but not
     * conflicted are held. Selected labels are moved. Labels of unaffected edges without settings
     * or selected indexes are also moved. Keys that are not labels answer false.
     */
    private static final class BranchFilter extends DefaultReader {
        private final Graph g;
        private final HashSet affectedEdges;
        private final HashSet conflicted;
        private final Settings cfg;

        public BranchFilter(Graph g, HashSet affectedEdges, HashSet conflicted, Settings cfg) {
            this.g = g;
            this.affectedEdges = affectedEdges;
            this.conflicted = conflicted;
            this.cfg = cfg;
        }

        @Override
        public boolean readBoolean(Object key) {
            boolean colligated = false;
            if (key instanceof SpanProvider) {
                SpanProvider label = (SpanProvider) key;
                Edge edge = g.getEdge(label);
                if (affectedEdges != null
                    && affectedEdges.contains(edge)
                    && !conflicted.contains(edge))
                {
                    colligated = false;
                } else {
                    RoutingSettingsView node = cfg.getRoute(edge);
                    if (isLabelSelected(g, node, label)) {
                        colligated = true;
                    } else if (affectedEdges != null
                        && !affectedEdges.contains(edge)
                        && (node == null
                            || node.getSelectedIndexes() == null))
                    {
                        colligated = true;
                    }
                }
            }
            return colligated;
        }

    }

    /**
     * Answers true for any key outside the excluded set, which is kept by reference.
     */
    private static final class ExcludeFilter extends DefaultReader {

        private final HashSet excluded;

        public ExcludeFilter(HashSet excluded) {
            this.excluded = excluded;
        }

        @Override
        public boolean readBoolean(Object key) {
            return !excluded.contains(key);
        }
    }


    /** The conflict graph: one node per edge. */
    private static final class SimpleGraph extends app.graph2.Graph {
    }

    /** The entries of the sweep. */
    private static final class ItemList extends ArrayList<Object> {
    }

    /**
     * A Settings without an algorithm whose edge layout descriptor getter returns the copied
     * descriptor.
     */
    private static class ConfigOverride extends Settings {
        private final NodeState nodeProps;

        ConfigOverride(NodeState nique) {
            super((LayoutAlgorithm) null);
            this.nodeProps = nique;
        }

        @Override
        public NodeState getEdgeLayoutDescriptor() {
            return nodeProps;
        }
    }

    /**
     * The descriptor is copied so edits through the runtime settings act on the copy. The maximum
     * duration is the remaining time, clamped at zero.
     */
    private static Settings copyConfig(Settings cfg) {
        NodeState layoutCues = cfg.getEdgeLayoutDescriptor();
        NodeState refurnished = layoutCues.copy();
        Settings newCfg = new ConfigOverride(refurnished);

        // Only the settings listed here are copied from cfg. Any other setting keeps the Settings
        // default.
        newCfg.setRerouteAffected(   cfg.isRerouteAffected());
        newCfg.setSimplifyPolylines( cfg.isSimplifyPolylines());
        newCfg.setRemoveNonAxisEdges( cfg.isRemoveNonAxisEdges());
        newCfg.setEdgeComparator( cfg.getEdgeComparator());
        newCfg.setLabelCalculator(cfg.getLabelCalculator());
        newCfg.setAvoidOverlaps(          cfg.isAvoidOverlaps());
        newCfg.setIncremental(            cfg.isIncremental());
        newCfg.setMinNodeEdgeDistance(            cfg.getMinNodeEdgeDistance());
        newCfg.setNodeDataKey(            cfg.getNodeDataKey());
        newCfg.setEdgeDataKey(            cfg.getEdgeDataKey());
        newCfg.setMaximumDuration(Math.max(0L, cfg.getRemainingTime()));
        newCfg.setRouteProvider(new EdgeLookup(cfg));
        return newCfg;
    }

}
