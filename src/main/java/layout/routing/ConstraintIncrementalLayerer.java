/*
 * Assigns the graph's nodes to layers of an EdgeSection while keeping the layers it already holds,
 * honoring an optional row partition from Analysis, extra edge weights and memento layer
 * constraints. With constraints or weights, visit builds layeredGraph, in which each existing
 * layer collapses to one dummy node and rows form a chain from sourceNode to sinkNode.
 * addVirtualNodesFor, layerGraph, computeWeights and assignLayers then run in that order on shared
 * fields, turning constraints into weighted edges and solving ranks. computeTightLengths pulls
 * row-bound groups up before the ranks go back into the section. Otherwise a core, substitute or
 * simple layerer does the work.
 */
package layout.routing;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;
import app.layout.Analysis;
import app.layout.Connector;
import app.layout.GroupingDataKeys;
import app.graph2.Accessors;
import app.graph2.Bucket;
import app.graph2.CostCalculator;
import app.graph2.Connectivity;
import app.graph2.CycleDetector;
import app.graph2.ForestFactory;
import app.graph2.NodeGroup;
import app.graph2.Sorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * All per-run state lives in instance fields that visit rebuilds, so overlapping visit calls on
 * one instance would overwrite each other's state.
 */
public class ConstraintIncrementalLayerer implements EdgeVisitor {

    /**
     * Position codes written for nodes already in the section: ONE for a middle layer, TWO for the
     * first, THREE for the last and FOUR when the section has a single layer. addVirtualNodesFor
     * compares these raw values against 0, 2, 3 and 4 to decide which nodes may join the source or
     * the sink.
     */
    private static final byte MODE_NONE = 0;
    private static final byte MODE_ONE = 1;
    private static final byte MODE_TWO = 2;
    private static final byte MODE_THREE = 3;
    private static final byte MODE_FOUR = 4;

    /**
     * Key under which layerGraph registers, on layeredGraph, the map from each temporary copy edge
     * to the input edge it mirrors.
     */
    @Nonnull
    private static final TypeKey<Edge> ORIGINAL_EDGES_KEY = new TypeKey<>(Edge.class, ConstraintIncrementalLayerer.class, "ConstraintIncrementalLayerer", "OriginalEdgesDpKey");
    private static final int ITERATIONS = 2;

    /**
     * Top and bottom of the row chain in layeredGraph; row-span edges hang between chain nodes,
     * and mergeNodes moves either field to the surviving node when one is merged away.
     */
    private Node2 sourceNode, sinkNode;

    /**
     * Per-edge cost weight and minimum rank distance on layeredGraph, both handed to
     * CostCalculator.measure in assignLayers.
     */
    private EdgeMap weights, minLengths;

    /**
     * nodeEdges maps a layeredGraph node to the list of input nodes it stands for; copies is the
     * reverse, from an input node to that layeredGraph node; layers holds the ranks layerGraph
     * computes for layeredGraph nodes.
     */
    private NodeMap nodeEdges, layers, copies;

    /**
     * Auxiliary graph rebuilt on each constrained visit; it receives every data provider of the
     * input graph.
     */
    private Graph layeredGraph;

    /**
     * Nodes made by addVirtualNode, one per ordering edge between copies whose row spans overlap;
     * tightenEdges removes them all and replaces them with direct edges.
     */
    private NodeList2 virtualNodes;

    /**
     * Input edges with an endpoint among the incremental nodes and with distinct copies, split by
     * whether the copies lay in different components (pending) or the same one (ignored) before
     * the edge was mirrored.
     */
    private ElementSet pendingEdges, ignoredEdges;

    /**
     * Maps a node's NODE_ID_KEY label, or the node itself when unlabeled, back to the input node
     * so annotation targets can be resolved; emptied after the constrained pass.
     */
    private HashMap originalNodes;

    private ElementSet selfEdges;

    /**
     * Provider of ADDITIONAL_EDGE_WEIGHT_KEY for the current graph, or null; its presence alone
     * forces the constrained pass.
     */
    private Reader additionalWeights;

    /**
     * True when the graph has neither an Analysis context nor pinned nodes.
     */
    private boolean unconstrained;

    /**
     * Reader taken from the memento provider, mapping a node key to a Guard of EdgeAnnotation
     * entries; null when the graph has no memento.
     */
    private Reader nodeWeights;

    /**
     * Large constant used as minimum length and weight on virtual-node edges; order constraints
     * and computeWeights raise it so it exceeds the summed weights it must dominate.
     */
    private int totalCost;

    /**
     * Row chain: index 0 is sourceNode, the last index is sinkNode and index r starts row r, so a
     * node spanning rows f to l hangs between chain[f] and chain[l + 1].
     */
    private Node2[] chain;

    /**
     * Edges of weight 0 that tie nodes to the first or last row, plus the lone source-to-sink
     * edge; computeTightLengths hides them, and tightenEdges creates a fresh edge rather than
     * reuse one.
     */
    private ArrayList constraintEdges;

    /**
     * Maps each virtual node to the input edge it was created for.
     */
    private NodeMap replacedEdges;

    /**
     * Layerer used on the unconstrained paths, and inside layerGraph when it unwraps to a built-in
     * kind.
     */
    private final EdgeVisitor coreLayerer;

    /**
     * Nodes flagged true keep their layer: visit hides them for the run, and assignLayers and
     * hasSlackConflict skip them.
     */
    private NodeMap fixedLayers;

    /**
     * Optional per-edge integer weight; edgeWeight floors it at 0 and uses it as the rank distance
     * an ordering edge requires.
     */
    @Nonnull
    public static final TypeKey<Integer> ADDITIONAL_EDGE_WEIGHT_KEY =
            new TypeKey<>(Integer.class, ConstraintIncrementalLayerer.class, "ConstraintIncrementalLayerer", "AdditionalEdgeWeightDpKey");


    /**
     * A null core layerer is rejected with IllegalArgumentException, since the unconstrained paths
     * and the substitute path all call it.
     */
    public ConstraintIncrementalLayerer(@Nonnull EdgeVisitor layerer) {
        fixedLayers = null;

        if (layerer == null) {
            throw new IllegalArgumentException("Core layerer must not be null!");
        }
        coreLayerer = layerer;
    }

    /**
     * When true, hasSlackConflict reports no conflict, so the second, tightened assignLayers pass
     * is skipped.
     */
    private boolean bypassed = false;

    public boolean isBypassed() {
        return bypassed;
    }

    public void setBypassed(boolean value) {
        bypassed = value;
    }

    NodeMap getFixedLayers() {
        return fixedLayers;
    }

    void setFixedLayers(NodeMap fixedLayers) {
        this.fixedLayers = fixedLayers;
    }

    /**
     * Places the graph's nodes into section. Directedness values that are not one uniform positive
     * value hand the run to a SubstituteLayerer; otherwise it picks the nodes to insert and, with
     * constraints or extra weights, runs the auxiliary-graph pipeline, else falls back to a plain
     * layerer.
     */
    @Override
    public void visit(@Nonnull Graph graph, @Nonnull EdgeSection section, @Nonnull Lookup lookup) {
        boolean flag = LayoutFlags.enabled();

        // hasPositiveWeights is true when some directedness value is zero, negative or differs
        // from the first edge's, as for values 1.0, 1.0 and 2.0.
        if (hasPositiveWeights(graph)) {
            Reader nw = graph.getDataProvider(ADDITIONAL_EDGE_WEIGHT_KEY);
            try {
                if (nw != null) {
                    // The extra weights are exposed under the substitute key for the length of
                    // this call and taken off again below.
                    graph.addDataProvider(SubstituteLayerer.SUBSTITUTE_KEY, nw);
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }

            SubstituteLayerer sl = new SubstituteLayerer(coreLayerer);
            boolean rl;
            try {
                sl.setFixedLayers(fixedLayers);
                rl = !hasConstraints(graph);
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            try {
                boolean done = false;
                // Without constraints, a core that can swap its inner layerer gets the substitute
                // spliced in as that inner layerer, so the core still drives the run with the
                // substitute in its place; the old delegate is put back right after.
                if (rl && coreLayerer instanceof SwappableLayerer) {
                    EdgeVisitor ol = ((SwappableLayerer) coreLayerer).getDelegate();
                    ((SwappableLayerer) coreLayerer).setDelegate(sl);
                    sl.setDelegate(ol);
                    coreLayerer.visit(graph, section, lookup);
                    ((SwappableLayerer) coreLayerer).setDelegate(ol);
                    done = flag;
                }
                if (!done && rl && coreLayerer instanceof CoreWrapper) {
                    EdgeVisitor ol = ((CoreWrapper) coreLayerer).getLayerer();
                    ((CoreWrapper) coreLayerer).setLayerer(sl);
                    sl.setDelegate(ol);
                    coreLayerer.visit(graph, section, lookup);
                    ((CoreWrapper) coreLayerer).setLayerer(ol);
                    done = flag;
                }
                // Reached when constraints exist, the core offers no swap point, or the swap path
                // did not mark the run done.
                if (!done) {
                    sl.visit(graph, section, lookup);
                }
            } catch (IllegalArgumentException e1) {
                throw rethrow(e1);
            }
            // The provider is removed only if it was installed above.
            try {
                if (nw != null) {
                    graph.removeDataProvider(SubstituteLayerer.SUBSTITUTE_KEY);
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            return;
        }

        // An empty section means a first layering in which every non-fixed node is new; otherwise
        // only nodes flagged by LAYER_CONSTRAINTS_KEY are inserted, and without that provider
        // there is nothing to do.
        boolean useInitialSeed;
        try {
            useInitialSeed = section.getLayerIndex() == 0;
        } catch (IllegalArgumentException e1) {
            throw rethrow(e1);
        }

        ArrayList al = new ArrayList<>(64);

        Reader filter;
        if (!useInitialSeed) {
            filter = graph.getDataProvider(LayoutConstants.LAYER_CONSTRAINTS_KEY);
            if (filter == null) {
                return;
            }
            for (NodeIterator nc = graph.nodes(); nc.ok(); nc.next()) {
                Node2 node = nc.node();
                if (filter.getBool(node)) {
                    al.add(node);
                }
                if (!flag) {
                    break;
                }
            }
        } else {
            NodeMap seedFilter = Factory.createSourceReadable();
            filter = seedFilter;
            for (NodeIterator nc = graph.nodes(); nc.ok(); nc.next()) {
                Node2 node = nc.node();
                if (fixedLayers != null && fixedLayers.getBool(node)) {
                    seedFilter.setBool(node, false);
                } else {
                    al.add(node);
                    seedFilter.setBool(node, true);
                }
                if (!flag) {
                    break;
                }
            }
            // When every node is new, no extra weights exist and the core's own ranks already
            // respect the row order, the core result is used unchanged.
            if (al.size() == graph.nodeCount()
                    && graph.getDataProvider(ADDITIONAL_EDGE_WEIGHT_KEY) == null
                    && hasOverride(graph, coreLayerer)) {
                layerDelegate(graph, section, lookup);
                return;
            }
        }

        // The memento provider yields a reader rather than per-node data, so it is looked up with
        // the graph itself as key.
        Reader pf = graph.getDataProvider(Anchor.layerConstraintsMementoKey);

        if (pf != null) {
            nodeWeights = (Reader) pf.get(graph);
        } else {
            nodeWeights = null;
        }

        boolean cs;
        try {
            cs = !hasConstraints(graph);
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        unconstrained = cs;

        // Sharing the input's providers lets code that reads them, such as the layerer run inside
        // layerGraph, see the same data on the auxiliary graph.
        layeredGraph = new LayeredGraphImpl();
        for (Object key : graph.getDataProviderKeys()) {
            layeredGraph.addDataProvider(key, graph.getDataProvider(key));
        }
        additionalWeights = graph.getDataProvider(ADDITIONAL_EDGE_WEIGHT_KEY);

        // copies is keyed by input nodes, so it is not a map of layeredGraph.
        copies = Factory.createSourceReadable();

        nodeEdges = layeredGraph.createNodeMap();
        totalCost = 0;
        minLengths = layeredGraph.createEdgeMap();
        weights = layeredGraph.createEdgeMap();

        // One dummy node per existing layer; every node of that layer is mapped to it, so the
        // whole layer moves as one block.
        Node2[] layerNodes = new Node2[section.getLayerIndex()];
        int maxLength = section.getLayerIndex() + al.size() + 2;

        NodeMap flags = Factory.createSourceReadable();

        EdgeMap chainEdges = Factory.createSourceProperty();

        for (int a = 0; a < layerNodes.length; ++a) {
            Node2 dummyNode = layeredGraph.createNode();

            layerNodes[a] = dummyNode;
            int totalWidth = 0;

            for (ListNode cell = section.getNode(a).getPlacement().head(); cell != null; cell = cell.getPrev()) {
                Node2 node = (Node2) cell.getValue();
                // each section node takes one layer
                totalWidth = Math.max(totalWidth, 1);
                copies.set(node, dummyNode);
                if (layerNodes.length == 1) {
                    flags.setInt(node, MODE_FOUR);
                } else if (a == 0) {
                    flags.setInt(node, MODE_TWO);
                } else if (a == layerNodes.length - 1) {
                    flags.setInt(node, MODE_THREE);
                } else {
                    flags.setInt(node, MODE_ONE);
                }
                if (!flag) {
                    break;
                }
            }
            // The dummy's group lists the layer's nodes, so the rank solved for the dummy reaches
            // each of them in assignLayers.
            nodeEdges.set(dummyNode, new NodeList2(section.getNode(a).getPlacement()));
            if (a > 0) {
                Node2 lastNode = layerNodes[a - 1];

                // Consecutive old layers get an edge of weight 2 whose minimum length is 1 when
                // this layer holds nodes and 0 when it is empty, so their order is preserved.
                Edge chainedge = layeredGraph.createEdge(lastNode, dummyNode);
                chainEdges.setBool(chainedge, true);
                weights.setInt(chainedge, 2);
                minLengths.setInt(chainedge, totalWidth);
                maxLength = Math.max(maxLength, totalWidth);
            }
        }

        Reader labels = graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);

        originalNodes = new HashMap<>();

        // Annotations name their target by this key, so the label is preferred over the node when
        // one exists.
        if (labels != null) {
            for (NodeIterator nc = graph.nodes(); nc.ok(); nc.next()) {
                Node2 node = nc.node();
                Object key = labels.get(node) != null ? labels.get(node) : node;
                originalNodes.put(key, node);
                if (!flag) {
                    break;
                }
            }
        } else {
            for (NodeIterator nc = graph.nodes(); nc.ok(); nc.next()) {
                Node2 node = nc.node();
                originalNodes.put(node, node);
                if (!flag) {
                    break;
                }
            }
        }
        selfEdges = new ElementSet();

        // Only the constrained or weighted pass needs the chain, row and constraint structure.
        if (!unconstrained || additionalWeights != null) {
            addVirtualNodesFor(graph, flags, chainEdges);
        }

        // Fixed nodes and their edges are hidden for the rest of the run so no ranking step sees
        // them; unhideAll restores them on both exits below.
        NodeGroup hider = new NodeGroup(graph);
        if (fixedLayers != null) {
            for (NodeIterator nc = graph.nodes(); nc.ok(); nc.next()) {
                Node2 node = nc.node();
                if (fixedLayers.getBool(node)) {
                    hider.removeNodeAndEdges(node);
                }
                if (!flag) {
                    break;
                }
            }
        }
        if (!unconstrained || additionalWeights != null) {
            // Order matters: layerGraph fills layers, pendingEdges and ignoredEdges;
            // computeWeights needs those and replacedEdges; assignLayers then solves on everything
            // they added.
            layerGraph(graph, filter);
            replacedEdges = Factory.createSourceReadable();
            computeWeights(graph);

            NodeMap flags2 = Factory.createSourceReadable();
            try {
                assignLayers(graph, flags2, fixedLayers);

                // An edge between non-fixed nodes left inside one layer triggers one retry:
                // tightenEdges turns virtual nodes into direct edges of length at least 1 and the
                // ranks are solved again.
                if (hasSlackConflict(graph, flags2, fixedLayers)) {
                    tightenEdges(flags2, selfEdges);
                    assignLayers(graph, flags2, fixedLayers);
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }

            computeTightLengths(graph, flags2);

            // insert empty layers until each original layer sits at its computed rank
            int layer = 0;
            // Example: old layers ranked 0, 2 and 3 get one empty layer inserted at index 1, while
            // the counter runs 1, then 2 and 3 around the insert, then 4.
            for (int a = 0; a < layerNodes.length; ++a) {
                NodeList2 all = (NodeList2) nodeEdges.get(layerNodes[a]);
                int targetLayer = flags2.getInt(all.firstNode());
                while (targetLayer > layer) {
                    section.addNode(LayoutKey.NORMAL, layer);
                    layer++;
                }
                layer++;
                if (!flag) {
                    break;
                }
            }

            // A new node whose rank lies past the last layer makes layers get appended first; rank
            // 5 in a four-layer section appends two.
            for (Object axe1 : al) {
                Node2 node = (Node2) axe1;
                int targetLayer = flags2.getInt(node);
                while (targetLayer >= section.getLayerIndex()) {
                    section.addNode(LayoutKey.NORMAL, section.getLayerIndex());
                }
                section.getNode(targetLayer).addNode(node);
            }
            hider.unhideAll();
            originalNodes.clear();
            return;
        }
        // Unconstrained path: incremental insertion of flagged nodes uses SimpleLayerer; a first
        // layering uses the core.
        if (!al.isEmpty() && !useInitialSeed) {
            new SimpleLayerer().visit(graph, section, lookup);
        } else {
            layerDelegate(graph, section, lookup);
        }
        hider.unhideAll();
    }

    /**
     * True when the memento reader holds an entry for at least one node's key, the label or else
     * the node itself.
     */
    private static boolean hasPinnedNodes(Graph graph) {
        boolean flag = LayoutFlags.disabled();
        Reader pf = graph.getDataProvider(Anchor.layerConstraintsMementoKey);
        try {
            if (pf == null || pf.get(graph) == null) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        Reader weightFilter = (Reader) pf.get(graph);
        Reader labels = graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
        for (NodeIterator nc = graph.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            Object key = labels != null && labels.get(node) != null ? labels.get(node) : node;
            try {
                if (weightFilter.get(key) != null) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    /**
     * Pulls each group of nodes lying entirely within one row up against that row's first layer,
     * shifting ranks in layers in place. Rows are decoupled by hiding constraint edges and
     * removing inner chain nodes, so the connected components of layeredGraph become the movable
     * groups. Runs only with at least two rows, and leaves layeredGraph in that altered state.
     */
    private void computeTightLengths(Graph graph, NodeMap layers) {
        boolean flag = LayoutFlags.disabled();
        Reader propa = graph.getDataProvider(Analysis.partitionCellIdKey);
        try {
            if (constraintEdges == null || chain == null || chain.length < 3) {
                return;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        Iterator it = constraintEdges.iterator();
        while (it.hasNext()) {
            Edge edge = (Edge) it.next();
            if (flag) {
                break;
            }
            if (layeredGraph.containsEdge(edge)) {
                layeredGraph.hideEdge(edge);
            }
        }

        for (int ii = 1; ii < chain.length - 1; ++ii) {
            layeredGraph.removeNode(chain[ii]);
            if (flag) {
                break;
            }
        }

        // Each component's input nodes are gathered from the groups of its layeredGraph nodes; a
        // node without a group adds nothing.
        NodeList2[] components = Connectivity.partition(layeredGraph);
        NodeList2[] sets = new NodeList2[components.length];

        for (int i = 0; i < components.length; ++i) {
            sets[i] = new NodeList2();
            for (NodeIterator nc = components[i].nodes(); nc.ok(); nc.next()) {
                NodeList2 group = (NodeList2) nodeEdges.get(nc.node());
                if (group != null) {
                    sets[i].addAll(group);
                }
                if (flag) {
                    break;
                }
            }
        }

        // first layer of each row of the partition
        int[] connections = new int[chain.length - 1];
        // Integer.MAX_VALUE stays for a row none of whose nodes carried Connector data.
        for (int i = 0; i < connections.length; ++i) {
            connections[i] = Integer.MAX_VALUE;
            if (flag) {
                break;
            }
        }
        int maxLayer = 0;
        for (NodeIterator nc = graph.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            int nl = layers.getInt(node);
            maxLayer = Math.max(maxLayer, nl);

            Connector cts = propa != null ? (Connector) propa.get(node) : null;
            if (cts != null && cts.getRow() != null && cts.getRow().getRank() >= 0) {
                connections[cts.getRow().getRank()] = Math.min(connections[cts.getRow().getRank()], nl);
            }
            if (flag) {
                break;
            }
        }

        // Row 0 always starts at layer 0, even if its first node sits lower.
        connections[0] = 0;

        // row to which each layer belongs
        int[] rowOfLayer = new int[maxLayer + 1];
        // Example: row starts 0, 4 and 7 with maxLayer 9 map layers 0 to 3 to row 0, 4 to 6 to row
        // 1 and 7 to 9 to row 2; a row with no start is skipped and its layers fall to the row
        // before it.
        int currentIndex = -1;
        int currentRow = 0;
        for (int i = 0; i < connections.length; ++i) {
            if (connections[i] != Integer.MAX_VALUE) {
                for (int j = currentIndex + 1; j < connections[i]; ++j) {
                    rowOfLayer[j] = currentRow;
                    if (flag) {
                        break;
                    }
                }
                currentRow = i;
                currentIndex = connections[i] - 1;
            }
            if (flag) {
                break;
            }
        }

        for (int i = currentIndex + 1; i < rowOfLayer.length; ++i) {
            rowOfLayer[i] = currentRow;
            if (flag) {
                break;
            }
        }

        // A group spanning layers of two rows is left alone; a group within one row moves up by
        // the gap to that row's first layer, so a group at layers 6 to 8 in a row starting at 4
        // moves to 4 to 6.
        for (int i = 0; i < sets.length; ++i) {
            NodeList2 set = sets[i];
            if (set.size() == 0) {
                continue;
            }
            NodeIterator nc2 = set.nodes();
            int minLayer = layers.getInt(nc2.node());
            int row = rowOfLayer[minLayer];
            boolean sameRow = true;
            for (; nc2.ok(); nc2.next()) {
                int nl = layers.getInt(nc2.node());
                if (rowOfLayer[nl] != row) {
                    sameRow = false;
                    break;
                }
                minLayer = Math.min(minLayer, nl);
                if (flag) {
                    break;
                }
            }
            if (!sameRow) {
                continue;
            }
            int amount = minLayer - connections[row];
            if (amount > 0) {
                for (NodeIterator nc3 = set.nodes(); nc3.ok(); nc3.next()) {
                    Node2 node = nc3.node();
                    layers.setInt(node, layers.getInt(node) - amount);
                    if (flag) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * True when some edge of the graph with neither end fixed has both ends in the same layer;
     * false whenever bypassed is set.
     */
    private boolean hasSlackConflict(Graph graph, NodeMap layers, NodeMap fixedLayers) {
        boolean flag = LayoutFlags.disabled();
        try {
            if (bypassed) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        for (EdgeIterator i = graph.edges(); i.ok(); i.next()) {
            Edge edge = i.edge();
            boolean fixed = fixedLayers != null
                    && (fixedLayers.getBool(edge.source()) || fixedLayers.getBool(edge.target()));
            if (!fixed && layers.getInt(edge.source()) == layers.getInt(edge.target())) {
                return true;
            }
            if (flag) {
                break;
            }
        }
        return false;
    }

    /**
     * Replaces every virtual node by a direct edge between its two neighbors, oriented by the
     * ranks in flags, and orients same-rank pairs by a topological order of the rebuilt graph.
     * Each such edge needs length at least 1, so the pair can no longer share a layer when
     * assignLayers runs again.
     */
    private void tightenEdges(NodeMap flags, ElementSet selfEdges) {
        NodeList2 tightenedNodes = new NodeList2();
        boolean flag = LayoutFlags.disabled();

        HashMap firstNeighbors = new HashMap();
        HashMap secondNeighbors = new HashMap();

        // Neighbors are recorded before removal, because removing a virtual node drops the two
        // edges that link it to them.
        for (NodeIterator nc = virtualNodes.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            NodeIterator nc2 = node.neighbors();
            Node2 prev = nc2.node();
            nc2.next();
            Node2 next = nc2.node();

            firstNeighbors.put(node, prev);
            secondNeighbors.put(node, next);

            if (flag) {
                break;
            }
        }

        for (NodeIterator nc = virtualNodes.nodes(); nc.ok(); nc.next()) {
            layeredGraph.removeNode(nc.node());
            if (flag) {
                break;
            }
        }

        // A constraint edge is never reused here; a new parallel edge is created instead, so the
        // constraint edge keeps its own weight.
        ElementSet existing = new ElementSet(constraintEdges.iterator());
        for (NodeIterator nc = virtualNodes.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            Node2 first = (Node2) firstNeighbors.get(node);
            Node2 second = (Node2) secondNeighbors.get(node);
            // A group's rank is taken from its first input node.
            int levelA = flags.getInt(((NodeList2) nodeEdges.get(first)).firstNode());
            int levelB = flags.getInt(((NodeList2) nodeEdges.get(second)).firstNode());
            if (first != second) {
                if (levelA == levelB) {
                    tightenedNodes.add(node);
                } else if (levelA < levelB) {
                    Edge highestEdge = first.edgeTo(second);
                    if (highestEdge == null || existing.contains(highestEdge)) {
                        highestEdge = layeredGraph.createEdge(first, second);
                        weights.setInt(highestEdge, 2 * (levelB - levelA));
                        minLengths.setInt(highestEdge, 1);
                    } else {
                        weights.setInt(highestEdge, Math.max(weights.getInt(highestEdge), 2 * (levelB - levelA)));
                        minLengths.setInt(highestEdge, Math.max(minLengths.getInt(highestEdge), 1));
                    }
                } else {
                    Edge highestEdge = second.edgeTo(first);
                    if (highestEdge == null || existing.contains(highestEdge)) {
                        highestEdge = layeredGraph.createEdge(second, first);
                        weights.setInt(highestEdge, 2 * (levelA - levelB));
                        minLengths.setInt(highestEdge, 1);
                    } else {
                        weights.setInt(highestEdge, Math.max(weights.getInt(highestEdge), 2 * (levelB - levelA)));
                        minLengths.setInt(highestEdge, Math.max(minLengths.getInt(highestEdge), 1));
                    }
                }
            }
            if (flag) {
                break;
            }
        }
        // Same-rank pairs cannot be oriented by rank, so their position in this topological order
        // decides, and every edge added below agrees with that one order.
        NodeMap newLayers = layeredGraph.createNodeMap();
        int topologicalRank = 0;
        for (NodeIterator nc = ForestFactory.topologicalSort(layeredGraph).nodes(); nc.ok(); nc.next()) {
            newLayers.setInt(nc.node(), topologicalRank++);
        }

        for (NodeIterator nc = tightenedNodes.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            Node2 first = (Node2) firstNeighbors.get(node);
            int firstLayer = newLayers.getInt(first);
            Node2 second = (Node2) secondNeighbors.get(node);
            int secondLayer = newLayers.getInt(second);
            if (firstLayer <= secondLayer) {
                Edge highestEdge = first.edgeTo(second);
                if (highestEdge == null || existing.contains(highestEdge)) {
                    highestEdge = layeredGraph.createEdge(first, second);
                    weights.setInt(highestEdge, 2);
                    minLengths.setInt(highestEdge, 1);
                } else {
                    weights.setInt(highestEdge, Math.max(weights.getInt(highestEdge), 2));
                }
            } else {
                Edge highestEdge = second.edgeTo(first);
                if (highestEdge == null || existing.contains(highestEdge)) {
                    highestEdge = layeredGraph.createEdge(second, first);
                    weights.setInt(highestEdge, 2);
                    minLengths.setInt(highestEdge, 1);
                } else {
                    weights.setInt(highestEdge, Math.max(weights.getInt(highestEdge), 2));
                }
            }
            if (flag) {
                break;
            }
        }

        layeredGraph.disposeNodeMap(newLayers);
    }

    /**
     * Makes graph acyclic by hiding edges and returns the hidden ones, which stay hidden when it
     * returns. In each found cycle the lightest edges are dropped, then each dropped edge is tried
     * again, heaviest first, and kept only if it closes no cycle. Self-loops go straight to the
     * result.
     */
    final static ElementSet breakCycles(app.graph2.Graph graph, Reader weightSource) {
        boolean flag = LayoutFlags.enabled();

        ElementSet rl = new ElementSet();
        try {
            if (CycleDetector.isAcyclic(graph)) {
                return rl;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        // A null source counts every edge as weight 1, which makes the run unweighted.
        if (weightSource == null) {
            weightSource = Accessors.constant(Integer.valueOf(1));
        }
        boolean weighted = false;
        EdgeMap weightTable = Factory.createSourceProperty();
        // A cyclic graph has at least one edge, so firstEdge exists here; weighted turns true once
        // any edge's weight differs from this first one.
        final int firstWeight = weightSource.getInt(graph.firstEdge());

        for (EdgeIterator iterator = graph.edges(); iterator.ok(); iterator.next()) {
            Edge edge = iterator.edge();
            try {
                if (edge.isSelfLoop()) {
                    rl.add(edge);
                    graph.hideEdge(edge);
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            int weight = weightSource.getInt(edge);
            weightTable.setInt(edge, weight);
            if (weight != firstWeight) {
                weighted = true;
            }
            if (!flag) {
                break;
            }
        }

        // Nodes without in-edges lie on no cycle and are hidden before cycle search. They are
        // restored at the end, after the removed edges are re-inserted.
        NodeGroup hider = new NodeGroup(graph);
        for (NodeIterator nc = graph.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            if (node.inDegree() == 0) {
                hider.removeNodeAndEdges(node);
            }
            if (!flag) {
                break;
            }
        }

        int minStep = 1;
        ElementSet removed = new ElementSet();
        NodeGroup cycleHider = new NodeGroup(graph);

        ElementSet cycle;
        while (!(cycle = CycleFinder.findCycle(graph, true)).isEmpty()) {
            int step;
            // Weighted mode charges each cycle the weight of its lightest edge: weights 3, 5 and 3
            // leave 0, 2 and 0, so two edges are hidden and the middle one keeps a budget of 2 for
            // later cycles. Unweighted mode hides every edge of the found cycle.
            if (weighted) {
                step = Integer.MAX_VALUE;
                for (EdgeIterator ec = cycle.edges(); ec.ok(); ec.next()) {
                    int w = weightTable.getInt(ec.edge());
                    if (w < step) {
                        step = w;
                    }
                    if (!flag) {
                        break;
                    }
                }
            } else {
                step = minStep;
            }
            NodeList2 sources = new NodeList2();
            for (EdgeIterator ec = cycle.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();

                sources.add(edge.source());

                if (weighted) {
                    int rest = weightTable.getInt(edge) - step;
                    weightTable.setInt(edge, rest);
                    if (rest == 0) {
                        removed.add(edge);
                        graph.hideEdge(edge);
                    }
                } else {
                    removed.add(edge);
                    graph.hideEdge(edge);
                }
                if (!flag) {
                    break;
                }
            }

            // A cycle source whose in-degree drops to zero is hidden so later searches skip
            // it. These nodes are restored before re-insertion.
            for (NodeIterator nc = sources.nodes(); nc.ok(); nc.next()) {
                Node2 node = nc.node();
                if (node.inDegree() == 0) {
                    cycleHider.removeNodeAndEdges(node);
                }
                if (!flag) {
                    break;
                }
            }
            if (!flag) {
                break;
            }
        }
        cycleHider.unhideAll();
        try {
            if (weighted) {
                // Re-insertion tries heavier edges first, so they get the first chance to stay.
                removed.sort(new DescendingWeightComparator(weightSource));
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        // put removed edges back unless they close a cycle again
        int[] layers = new int[graph.nodeCount()];
        // layers holds a rank per node index; only an edge running from a higher rank to a lower
        // one can close a cycle, so only those are checked.
        ForestFactory.tryTopoSort(graph, layers);
        for (EdgeIterator ec = removed.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            graph.unhideEdge(edge);
            if (!flag) {
                return rl;
            }
            if (layers[edge.source().index()] > layers[edge.target().index()]) {
                // If the target reaches the source, the edge would close a cycle and goes to the
                // result; otherwise it stays and the ranks are recomputed to include it.
                if (canReachTarget(edge.target(), edge.source(), layers)) {
                    graph.hideEdge(edge);
                    rl.add(edge);
                } else {
                    ForestFactory.tryTopoSort(graph, layers);
                }
            }
            if (!flag) {
                break;
            }
        }
        hider.unhideAll();
        return rl;
    }

    /**
     * Breadth-first search from start for target that only expands nodes ranked below target. When
     * ranks increase along every edge, no node at or above the target's rank can lead back to it,
     * so the pruning loses nothing.
     */
    private static boolean canReachTarget(Node2 start, Node2 target, int[] ranks) {
        boolean flag = LayoutFlags.disabled();
        try {
            if (start == target) {
                return true;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        int targetRank = ranks[target.index()];

        NodeList2 queue = new NodeList2(start);

        ElementSet visited = new ElementSet();
        visited.add(start);

        while (!queue.isEmpty()) {
            Node2 current = (Node2) queue.pop();
            for (NodeIterator nc = current.successors(); nc.ok(); nc.next()) {
                Node2 next = nc.node();
                if (next == target) {
                    return true;
                }
                if (ranks[next.index()] < targetRank && !visited.contains(next)) {
                    visited.add(next);
                    queue.add(next);
                }
                if (flag) {
                    break;
                }
            }
            if (flag) {
                return false;
            }
        }
        return false;
    }

    /**
     * Raises totalCost past the summed extra weights of all pending and ignored edges, then builds
     * ordering structure for each of them; it needs layers from layerGraph and replacedEdges
     * already created. Example: three edges of weight 1 and no order constraints give 10 + 3 = 13.
     */
    private void computeWeights(Graph graph) {
        virtualNodes = new NodeList2();
        boolean flag = LayoutFlags.enabled();

        totalCost += 10;

        EdgeIterator iterator = ignoredEdges.edges();
        while (iterator.ok()) {
            try {
                totalCost += edgeWeight(iterator.edge());
                iterator.next();
                if (!flag) {
                    break;
                }
            } catch (IllegalArgumentException e1) {
                throw rethrow(e1);
            }
        }
        iterator = pendingEdges.edges();
        while (iterator.ok()) {
            try {
                totalCost += edgeWeight(iterator.edge());
                iterator.next();
                if (!flag) {
                    break;
                }
            } catch (IllegalArgumentException e1) {
                throw rethrow(e1);
            }
        }
        iterator = ignoredEdges.edges();
        while (iterator.ok()) {
            try {
                addOrderingEdge(iterator.edge(), graph);
                iterator.next();
                if (!flag) {
                    break;
                }
            } catch (IllegalArgumentException e1) {
                throw rethrow(e1);
            }
        }
        iterator = pendingEdges.edges();
        while (iterator.ok()) {
            addOrderingEdge(iterator.edge(), graph);
            iterator.next();
            if (!flag) {
                break;
            }
        }
    }

    /**
     * Turns one input edge into ordering structure between the copies of its ends; copies in the
     * same group need none.
     */
    private void addOrderingEdge(Edge edge, Graph graph) {
        Node2 first = (Node2) copies.get(edge.source());
        Node2 second = (Node2) copies.get(edge.target());
        try {
            if (first == second) {
                return;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        LayerSpan firstSpan = LayerSpan.of(edge.source(), graph);
        LayerSpan secondSpan = LayerSpan.of(edge.target(), graph);
        // When the row spans overlap, the ranks from layerGraph choose which copy must stay below,
        // and a virtual node enforces it; equal ranks take the same-layer variant.
        if (firstSpan.getFirst() <= secondSpan.getLast() && secondSpan.getFirst() <= firstSpan.getLast()) {
            int firstLayer = layers.getInt(first);
            int secondLayer = layers.getInt(second);
            // the node in the later layer is the one kept at or below the other
            if (firstLayer < secondLayer) {
                addVirtualNode(second, first, edge, false);
            } else if (firstLayer == secondLayer) {
                addVirtualNode(first, second, edge, true);
            } else {
                addVirtualNode(first, second, edge, false);
            }
            return;
        }
        Edge newEdge;
        // Disjoint spans: a direct edge of weight 2 from the copy in the earlier rows to the one
        // in the later rows, requiring the edge's extra weight as distance.
        if (firstSpan.getFirst() > secondSpan.getLast()) {
            newEdge = layeredGraph.createEdge(second, first);
        } else {
            newEdge = layeredGraph.createEdge(first, second);
        }
        minLengths.setInt(newEdge, edgeWeight(edge));
        weights.setInt(newEdge, 2);
    }

    /**
     * Extra weight of an edge: 1 without a provider, else the provided value floored at 0, so -3
     * becomes 0.
     */
    private int edgeWeight(Edge edge) {
        try {
            if (additionalWeights == null) {
                return 1;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        return Math.max(0, additionalWeights.getInt(edge));
    }

    /**
     * The virtual node sits above both nodes. Its edge to layerNode has length totalCost and
     * weight 0; its edge to predecessor carries the real edge weight, and weight totalCost, more
     * than the ties of a partition grid's row pull against it, so the solver pulls the
     * predecessor down toward the virtual node, keeping layerNode at or below predecessor.
     * replacedEdges records the edge the node stands for.
     */
    private void addVirtualNode(Node2 layerNode, Node2 predecessor, Edge edge, boolean sameLayerFlag) {
        Node2 newNode = layeredGraph.createNode();
        virtualNodes.add(newNode);
        replacedEdges.set(newNode, edge);

        Edge newEdge = layeredGraph.createEdge(newNode, layerNode);
        minLengths.setInt(newEdge, totalCost);
        weights.setInt(newEdge, 0);

        newEdge = layeredGraph.createEdge(newNode, predecessor);
        int edgeWeight = edgeWeight(edge);
        // For same-rank copies both edges get length totalCost and weight 0, keeping both at least
        // totalCost below the virtual node without favoring either.
        minLengths.setInt(newEdge, sameLayerFlag ? totalCost : edgeWeight);
        weights.setInt(newEdge, sameLayerFlag ? 0 : totalCost);
    }

    /**
     * True when the core, after unwrapping, is one of the three built-in layerers that layerGraph
     * may run directly on layeredGraph.
     */
    private boolean hasBuiltinLayerer() {
        Object unwrapped = unwrapCore(coreLayerer);
        try {
            return unwrapped instanceof HierarchyLayout
                    || unwrapped instanceof FallbackLayerer
                    || unwrapped instanceof CoreLayerer;
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
    }

    /**
     * Peels at most one CoreWrapper and then at most one CoreUnwrapper.
     */
    private static Object unwrapCore(EdgeVisitor c) {
        Object o = c;
        if (o instanceof CoreWrapper) {
            o = ((CoreWrapper) o).getLayerer();
        }
        if (o instanceof CoreUnwrapper) {
            o = ((CoreUnwrapper) o).getCore();
        }
        return o;
    }

    /**
     * True only when a row partition exists, no node is pinned, and the core's own ranks already
     * keep the rows in order.
     */
    private static boolean hasOverride(Graph graph, EdgeVisitor coreLayerer) {
        Analysis segregator = Analysis.fromContext(graph);
        try {
            if (segregator == null || hasPinnedNodes(graph)) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        Reader lbs = computeLayerBounds(graph, coreLayerer);

        return hasLayerRespectingOrder(graph, lbs);
    }

    /**
     * For an Optimizer core, ranks are read from the graph's RANK_KEY provider; otherwise the core
     * runs on a GraphCopy and each copy's rank is mapped back to its input node.
     */
    private static Reader computeLayerBounds(Graph graph, EdgeVisitor coreLayerer) {
        boolean flag = LayoutFlags.disabled();
        try {
            if (coreLayerer == null) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        if (unwrapCore(coreLayerer) instanceof Optimizer) {
            return graph.getDataProvider(Optimizer.RANK_KEY);
        }
        GraphCopy copier = new GraphCopy(graph);
        NodeMap flags = copier.createNodeMap();
        ElementSet removed = new ElementSet();

        new LayeringRunner(coreLayerer).score(copier, flags, removed);

        NodeMap result = Factory.createSourceReadable();
        for (NodeIterator iter = graph.nodes(); iter.ok(); iter.next()) {
            Node2 dn = copier.copyOf(iter.node());
            try {
                result.setInt(iter.node(), flags.getInt(dn));
                if (flag) {
                    break;
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
        }
        return result;
    }

    /**
     * Walks nodes by ascending rank and requires row ranks never to fall and one layer never to
     * mix rows. Example: (layer 0, row 0), (1, 0), (1, 1) fails at the third node because layer 1
     * would hold rows 0 and 1. Nodes without Connector data are ignored.
     */
    private static boolean hasLayerRespectingOrder(Graph graph, Reader layeredCn) {
        boolean flag = LayoutFlags.disabled();
        Reader segregatedOrder = graph.getDataProvider(Analysis.partitionCellIdKey);
        try {
            if (layeredCn == null || segregatedOrder == null) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        NodeList2 nodes = new NodeList2(graph.nodes());
        nodes.sort(Sorting.comparingByKey(layeredCn));

        int lastSegregatorValue = -1;
        int lastRank = -1;

        for (NodeIterator iter = nodes.nodes(); iter.ok(); iter.next()) {
            Node2 node = iter.node();
            Connector segData = (Connector) segregatedOrder.get(node);
            if (segData != null) {
                int rank = layeredCn.getInt(node);
                int order = segData.getRow().getRank();
                try {
                    if (order >= lastSegregatorValue && (rank != lastRank
                            || order == lastSegregatorValue)) {
                        lastRank = rank;
                        lastSegregatorValue = order;
                    } else {
                        return false;
                    }
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
            }
            if (flag) {
                break;
            }
        }
        return true;
    }

    /**
     * Ranks layeredGraph with the incremental edges mirrored between copies: cycles are broken
     * preferring to drop those copy edges, and a layerer computes ranks into layers. Afterwards
     * the copy edges are hidden again, and the chain ends get ranks -1 and topRank + 1.
     */
    private void layerGraph(app.graph2.Graph input, Reader incrementalNodes) {
        layers = layeredGraph.createNodeMap();
        boolean flag = LayoutFlags.enabled();
        pendingEdges = new ElementSet();
        ignoredEdges = new ElementSet();
        ElementSet tempEdges = new ElementSet();
        ElementSet allTempEdges = new ElementSet();

        // The edges of source and sink are set aside so components reflect only the rows'
        // contents; unhideAll restores them below.
        NodeGroup excludedNodes = new NodeGroup(layeredGraph);
        try {
            if (sourceNode != null) {
                excludedNodes.removeEdgesFrom(sourceNode.edges());
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        try {
            if (sinkNode != null) {
                excludedNodes.removeEdgesFrom(sinkNode.edges());
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        NodeMap components = layeredGraph.createNodeMap();
        Connectivity.countComponents(layeredGraph, components);

        EdgeMap edgeCosts = Factory.createSourceProperty();
        // Structural edges cost one more than the input's edge count, so breakCycles drops cost-1
        // copy edges first: with 10 input edges, a cycle of one copy edge and structural edges of
        // cost 11 loses only the copy edge.
        int baseCost = input.edgeCount() + 1;

        for (EdgeIterator iterator = layeredGraph.edges(); iterator.ok(); iterator.next()) {
            edgeCosts.setInt(iterator.edge(), baseCost);
            if (!flag) {
                break;
            }
        }
        EdgeMap originalEdges = Factory.createSourceProperty();

        layeredGraph.addDataProvider(ORIGINAL_EDGES_KEY, originalEdges);
        for (EdgeIterator iterator = input.edges(); iterator.ok(); iterator.next()) {
            Edge edge = iterator.edge();
            try {
                // Only edges touching a node the filter marks as incremental are mirrored, and
                // edges inside one group have nothing to order.
                if (incrementalNodes.getBool(edge.source()) || incrementalNodes.getBool(edge.target())) {
                    Node2 sourceCopy = (Node2) copies.get(edge.source());
                    Node2 targetCopy = (Node2) copies.get(edge.target());
                    if (sourceCopy != targetCopy) {
                        int alpha = components.getInt(sourceCopy);
                        int beta = components.getInt(targetCopy);

                        Edge newEdge = layeredGraph.createEdge(sourceCopy, targetCopy);
                        originalEdges.set(newEdge, edge);
                        edgeCosts.setInt(newEdge, 1);
                        allTempEdges.add(newEdge);

                        // Component ids date from before any copy edge was added, so a pending
                        // edge joins parts that were otherwise unconnected.
                        if (alpha != beta) {
                            pendingEdges.add(edge);
                        } else {
                            ignoredEdges.add(edge);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            if (!flag) {
                break;
            }
        }
        breakCycles(layeredGraph, edgeCosts);
        NodeList2[] componentLists = Connectivity.partition(layeredGraph);

        // Each component gets an edge from sourceNode, so the layerer sees one connected graph
        // hung below the source.
        for (int i = 0; i < componentLists.length; ++i) {
            Node2 node = componentLists[i].firstNode();
            try {
                if (node != sourceNode) {
                    layeredGraph.createEdge(sourceNode, node);
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            if (!flag) {
                break;
            }
        }

        // A core that is not built-in is replaced by a FallbackLayerer for this auxiliary graph.
        EdgeVisitor layoutLayerer;
        try {
            if (hasBuiltinLayerer()) {
                layoutLayerer = coreLayerer;
            } else {
                layoutLayerer = new FallbackLayerer();
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        // topRank is the score LayeringRunner returns; the edges it collects in tempEdges are
        // removed right after.
        int topRank = new LayeringRunner(layoutLayerer)
                .score(layeredGraph, layers, tempEdges);

        input.removeDataProvider(ORIGINAL_EDGES_KEY);

        for (EdgeIterator iterator = tempEdges.edges(); iterator.ok(); iterator.next()) {
            layeredGraph.removeEdge(iterator.edge());
            if (!flag) {
                break;
            }
        }
        // Copy edges are hidden so only computeWeights' ordering structure constrains the later
        // solve.
        for (EdgeIterator iterator = allTempEdges.edges(); iterator.ok(); iterator.next()) {
            Edge edge = iterator.edge();
            if (layeredGraph.containsEdge(edge)) {
                layeredGraph.hideEdge(edge);
            }
            if (!flag) {
                break;
            }
        }
        try {
            excludedNodes.unhideAll();
            if (sourceNode != null) {
                // Source goes above every rank and sink one past the top rank.
                layers.setInt(sourceNode, -1);
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        try {
            if (sinkNode != null) {
                layers.setInt(sinkNode, topRank + 1);
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        layeredGraph.disposeNodeMap(components);
    }

    /**
     * Solves ranks on layeredGraph once per connected component with CostCalculator.measure, using
     * weights as cost and minLengths as minimum distance. Each layeredGraph node's rank is copied
     * to every non-fixed input node in its group, and Optimizer turns those ranks into final
     * layers in the given map; its result is returned.
     */
    private int assignLayers(Graph graph, NodeMap layers, NodeMap fixedLayers) {
        NodeMap ranks = layeredGraph.createNodeMap();
        NodeMap graphRanks = graph.createNodeMap();
        boolean flag = LayoutFlags.enabled();

        NodeMap scopes = layeredGraph.createNodeMap();
        int depth = Connectivity.countComponents(layeredGraph, scopes);
        Bucket subgraphsIterator = new Bucket(layeredGraph, scopes);
        int iterator = 0;
        while (iterator < depth) {
            subgraphsIterator.removeUnmatched(Integer.valueOf(iterator));
            CostCalculator.measure(layeredGraph, ranks, weights, minLengths, Long.MAX_VALUE);

            for (NodeIterator nc = layeredGraph.nodes(); nc.ok(); nc.next()) {
                Node2 node = nc.node();
                int nodeRank = ranks.getInt(node);

                NodeList2 all = (NodeList2) nodeEdges.get(node);
                if (all != null) {
                    for (NodeIterator nc2 = all.nodes(); nc2.ok(); nc2.next()) {
                        Node2 alternative = nc2.node();
                        try {
                            if (fixedLayers == null || !fixedLayers.getBool(alternative)) {
                                graphRanks.setInt(alternative, nodeRank);
                            }
                        } catch (IllegalArgumentException e) {
                            throw rethrow(e);
                        }
                        if (!flag) {
                            break;
                        }
                    }
                }
                if (!flag) {
                    break;
                }
            }
            iterator++;
            if (!flag) {
                break;
            }
        }
        iterator = new Optimizer().assignLayers(graph, graphRanks, layers);
        graph.disposeNodeMap(graphRanks);
        layeredGraph.disposeNodeMap(ranks);
        layeredGraph.disposeNodeMap(scopes);
        subgraphsIterator.clearNodes();
        subgraphsIterator.clearEdges();

        return iterator;
    }

    /**
     * Runs the core on the real graph, wrapping it in a CoreWrapper unless it is one already or an
     * Optimizer, and returns the resulting layer count.
     */
    private int layerDelegate(Graph graph, EdgeSection section, Lookup lookup) {
        try {
            if (coreLayerer instanceof CoreWrapper || coreLayerer instanceof Optimizer) {
                coreLayerer.visit(graph, section, lookup);
            } else {
                CoreWrapper wrapper = new CoreWrapper(coreLayerer);
                wrapper.visit(graph, section, lookup);
            }
            return section.getLayerIndex();
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
    }

    /**
     * Throws IllegalArgumentException when layeredGraph still holds a cycle.
     */
    protected void checkNoCycles() {
        try {
            if (!CycleDetector.isAcyclic(layeredGraph)) {
                throw new IllegalArgumentException("Circular constraints detected");
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
    }

    /**
     * True when the directedness values are not one uniform positive value: false without a
     * provider or edges, false for 1, 1, 1, true for 1, 1, 2 and true for 0, 0.
     */
    private static boolean hasPositiveWeights(Graph graph) {
        boolean flag = LayoutFlags.enabled();
        Reader weight = graph.getDataProvider(Anchor.edgeDirectednessKey);
        try {
            if (weight == null || graph.edgeCount() == 0) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        double dfw = weight.getDouble(graph.firstEdge());

        // true as soon as one edge weight is not positive or differs from the first one
        for (EdgeIterator i = graph.edges(); i.ok(); i.next()) {
            double currentArc = weight.getDouble(i.edge());
            try {
                if (currentArc <= 0 || currentArc != dfw) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
            if (!flag) {
                break;
            }
        }
        return false;
    }

    /**
     * Constraints are a row partition from Analysis or pinned nodes in the memento.
     */
    private static boolean hasConstraints(Graph graph) {
        try {
            return Analysis.fromContext(graph) != null
                    || hasPinnedNodes(graph);
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
    }

    /**
     * Chooses the nodes a same-layer constraint merges: a path from source to target, or else from
     * target to source, is returned only if its weighted length is 0, and a positive length
     * returns null so nothing merges. With no path either way the pair itself is returned; null or
     * equal nodes give null.
     */
    private NodeList2 findPath(Node2 source, Node2 target) {
        try {
            if (source == null || target == null || source == target) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        NodeList2 path = new NodeList2();
        int lengthLR = shortestPathLength(layeredGraph, source, target, weights, path);
        try {
            if (!path.isEmpty()) {
                return lengthLR > 0 ? null : path;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        int lengthRL = shortestPathLength(layeredGraph, target, source, weights, path);
        try {
            if (!path.isEmpty()) {
                return lengthRL > 0 ? null : path;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        path.add(source);
        path.add(target);

        return path;
    }

    // Relaxes the edges in topological order starting at source, keeping the larger distance.
    private static int shortestPathLength(app.graph2.Graph graph, Node2 source, Node2 target, Reader weights,
                                          NodeList2 path) {
        path.clear();
        int[] sd = new int[graph.nodeCount()];
        Arrays.fill(sd, -1);
        sd[source.index()] = 0;
        Node2[] previous = new Node2[graph.nodeCount()];

        boolean flag = LayoutFlags.disabled();
        NodeIterator iterator = ForestFactory.topologicalSort(graph).nodes();
        // Nodes before source in topological order cannot be reached from it and are skipped.
        while (iterator.ok() && iterator.node() != source) {
            iterator.next();
        }

        for (; iterator.ok(); iterator.next()) {
            Node2 current = iterator.node();
            int d = sd[current.index()];
            // An unreachable target yields 0 with an empty path, which findPath reads as no path.
            if (d < 0) {
                if (current == target) {
                    return 0;
                }
                continue;
            }
            // Example: edges source to a of weight 2, a to target of 0 and source to target of 0
            // give target distance 2, so findPath rejects that direction.
            if (current == target) {
                for (Node2 trace = target; trace != null; trace = previous[trace.index()]) {
                    path.addFirst(trace);
                    if (flag) {
                        break;
                    }
                }
                return sd[current.index()];
            }

            for (EdgeIterator edgeIterator = current.outEdges((Edge) null); edgeIterator.ok(); edgeIterator.next()) {
                Edge edge = edgeIterator.edge();
                int targetIndex = edge.target().index();
                try {
                    if (previous[targetIndex] == null
                            || sd[current.index()] + weights.getInt(edge) > sd[targetIndex]) {
                        previous[targetIndex] = current;
                        sd[targetIndex] = sd[current.index()] + weights.getInt(edge);
                    }
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
                if (flag) {
                    break;
                }
            }
            if (flag) {
                break;
            }
        }
        return 0;
    }

    /**
     * Builds the constraint structure of layeredGraph: source, sink and row chain, each input
     * node's copy hung between the chain nodes of its row span, then order constraints as weighted
     * edges and same-layer constraints as merged nodes. Annotations come from nodeWeights by node
     * key, and a relation between two nodes counts only if at least one of them is new (mode 0).
     */
    private void addVirtualNodesFor(Graph input, Reader nodeModes, Reader chainEdges) {
        Reader labels = input.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
        sourceNode = layeredGraph.createNode();
        nodeEdges.set(sourceNode, new NodeList2());
        sinkNode = layeredGraph.createNode();
        boolean flag = LayoutFlags.disabled();
        nodeEdges.set(sinkNode, new NodeList2());
        constraintEdges = new ArrayList<>();

        int chainCount;

        Analysis segregator = Analysis.fromContext(input);
        try {
            chain = null;
            // With two or more rows each row gets a chain node; chain edges have length 0, weight
            // 1 at both ends and 2 inside, so three rows give source, c1, c2, sink.
            if (segregator != null && segregator.getRowList().size() > 1) {
                chainCount = segregator.getRowList().size();
                chain = new Node2[chainCount + 1];
                chain[0] = sourceNode;
                chain[chainCount] = sinkNode;
                for (int a = 1; a < chainCount; ++a) {
                    chain[a] = layeredGraph.createNode();
                    Edge newEdge = layeredGraph.createEdge(chain[a - 1], chain[a]);
                    if (a == 1) {
                        weights.setInt(newEdge, 1);
                    } else {
                        weights.setInt(newEdge, 2);
                    }
                    minLengths.setInt(newEdge, 0);
                    if (flag) {
                        break;
                    }
                }
                Edge newEdge = layeredGraph.createEdge(chain[chainCount - 1], chain[chainCount]);
                weights.setInt(newEdge, 1);
                minLengths.setInt(newEdge, 0);
            } else {
                // With zero or one row, the chain is just source to sink. Its edge is a constraint
                // edge, so computeTightLengths returns early because chain.length < 3 holds
                // here, and tightenEdges treats it as existing.
                chain = new Node2[2];
                chain[0] = sourceNode;
                chain[1] = sinkNode;
                Edge newEdge = layeredGraph.createEdge(chain[0], chain[1]);
                constraintEdges.add(newEdge);
                weights.setInt(newEdge, 0);
                minLengths.setInt(newEdge, 0);
                chainCount = 1;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        Guard sameLayerConstraints = new Guard();
        Guard orderConstraints = new Guard();

        for (NodeIterator nc = input.nodes(); nc.ok(); nc.next()) {
            Node2 node = nc.node();
            int nodeMode = nodeModes.getInt(node);

            // cloneNode returns the layer dummy for a node already placed in the section, so
            // several input nodes may share n1.
            Node2 n1 = cloneNode(node);

            LayerSpan segment = LayerSpan.of(node, input);
            Node2 segSource = chain[segment.getFirst()];
            if (segSource != n1) {
                Edge segEdge = layeredGraph.createEdge(segSource, n1);
                // A span starting at row 0 hangs from the source with weight 0 and is recorded as
                // a constraint edge; other rows pull with weight 1.
                if (segment.getFirst() == 0) {
                    constraintEdges.add(segEdge);
                    weights.setInt(segEdge, 0);
                } else {
                    weights.setInt(segEdge, 1);
                }
                minLengths.setInt(segEdge, 0);
            }
            Node2 segTarget = chain[segment.getLast() + 1];
            if (segTarget != n1) {
                Edge newEdge = layeredGraph.createEdge(n1, segTarget);
                // A span ending in the last row reaches the sink with weight 0 and is recorded as
                // a constraint edge.
                if (segment.getLast() == chain.length - 2) {
                    constraintEdges.add(newEdge);
                    weights.setInt(newEdge, 0);
                } else {
                    weights.setInt(newEdge, 1);
                }
                // a row ends before the chain node of the next, so two rows share no layer
                minLengths.setInt(newEdge, 1);
            }

            EdgeAnnotation highestIncomingEdge = null;
            EdgeAnnotation highestOutgoingEdge = null;
            Object key = labels != null && labels.get(node) != null ? labels.get(node) : node;
            if (nodeWeights != null) {
                Guard ni = (Guard) nodeWeights.get(key);
                if (ni != null) {
                    for (Cursor2 adjacenciesIterator = ni.cursor(); adjacenciesIterator.ok(); adjacenciesIterator.next()) {
                        Object infoObj = adjacenciesIterator.current();
                        if (infoObj instanceof EdgeAnnotation) {
                            EdgeAnnotation info = (EdgeAnnotation) infoObj;
                            byte type = info.getKind();

                            // Kinds 0, -1 and 1 relate this node to another input node; kinds 2
                            // and -2 ask for the node to join the source or the sink, and the
                            // highest-ranked request of each kind wins.
                            if ((type == 0 || type == -1 || type == 1)
                                    && originalNodes.get(info.getAttachedObject()) != null) {
                                Node2 segNode = (Node2) originalNodes.get(info.getAttachedObject());
                                int otherMode = nodeModes.getInt(segNode);
                                if (otherMode == 0 || nodeMode == 0) {
                                    LayerSpan seg = LayerSpan.of(segNode, input);
                                    // Same-layer requests need overlapping row spans; order
                                    // requests need spans that allow the order, and each accepted
                                    // one adds its index to totalCost.
                                    if (type == 0) {
                                        int minimumSegment = Math.max(segment.getFirst(), seg.getFirst());
                                        int maximumSegment = Math.min(segment.getLast(), seg.getLast());
                                        if (minimumSegment <= maximumSegment) {
                                            sameLayerConstraints.add(new PendingEdge(node, info));
                                        }
                                    } else if (type == -1) {
                                        if (seg.getFirst() <= segment.getLast()) {
                                            orderConstraints.add(new PendingEdge(node, info));
                                            totalCost += info.getIndex();
                                        }
                                    } else if (segment.getLast() <= seg.getLast()) {
                                        orderConstraints.add(new PendingEdge(node, info));
                                        totalCost += info.getIndex();
                                    }
                                }
                            } else if (type == 2) {
                                // A source request applies only to a new node, or one in the first
                                // or only layer, whose span starts at row 0; the sink case mirrors
                                // this with the last layer and the last row.
                                if ((nodeMode == 0 || nodeMode == 2 || nodeMode == 4)
                                        && segment.getFirst() == 0) {
                                    if (highestIncomingEdge == null
                                            || highestIncomingEdge.getRank() < info.getRank()) {
                                        highestIncomingEdge = info;
                                    }
                                }
                            } else if (type == -2
                                    && (nodeMode == 0 || nodeMode == 3 || nodeMode == 4)
                                    && segment.getLast() == chainCount - 1) {
                                if (highestOutgoingEdge == null
                                        || highestOutgoingEdge.getRank() < info.getRank()) {
                                    highestOutgoingEdge = info;
                                }
                            }
                        }
                        if (flag) {
                            break;
                        }
                    }

                    // The source node itself is never moved to the sink, nor the sink to the
                    // source.
                    if (!(highestOutgoingEdge != null && n1 == sourceNode)
                            && !(highestIncomingEdge != null && n1 == sinkNode)) {
                        NodeList2 segments = (NodeList2) nodeEdges.get(n1);

                        // the stronger boundary constraint decides whether the node joins the source or the sink
                        Node2 boundary = null;
                        if (highestIncomingEdge != null && highestOutgoingEdge != null) {
                            // Equal ranks send the node to the sink.
                            if (highestIncomingEdge.getRank() > highestOutgoingEdge.getRank()) {
                                boundary = sourceNode;
                            } else {
                                boundary = sinkNode;
                            }
                        } else if (highestIncomingEdge != null) {
                            boundary = sourceNode;
                        } else if (highestOutgoingEdge != null) {
                            boundary = sinkNode;
                        }

                        // Joining a boundary moves every input node of n1's group into the
                        // boundary's group and points copies at the boundary.
                        if (boundary != null) {
                            NodeList2 boundaryGroup = (NodeList2) nodeEdges.get(boundary);
                            if (segments != null) {
                                for (NodeIterator nc2 = segments.nodes(); nc2.ok(); nc2.next()) {
                                    Node2 member = nc2.node();
                                    try {
                                        if (copies.get(member) != boundary) {
                                            boundaryGroup.add(member);
                                            copies.set(member, boundary);
                                        }
                                    } catch (IllegalArgumentException e) {
                                        throw rethrow(e);
                                    }
                                    if (flag) {
                                        break;
                                    }
                                }
                            }

                            // For an existing layer, its chain edges are redirected to the
                            // boundary so the layer order survives; n1 is then removed unless it
                            // is the source or sink itself.
                            if (nodeMode != 0) {
                                for (EdgeIterator ec = n1.edges(); ec.ok(); ec.next()) {
                                    Edge edge = ec.edge();
                                    if (chainEdges.getBool(edge)) {
                                        Node2 newSource = edge.source() == n1 ? boundary : edge.source();
                                        Node2 newTarget = edge.source() == n1 ? edge.target() : boundary;
                                        layeredGraph.changeEdge(edge, newSource, newTarget);
                                    }
                                    if (flag) {
                                        break;
                                    }
                                }
                            }

                            if (n1 != sourceNode && n1 != sinkNode) {
                                layeredGraph.removeNode(n1);
                            }
                        }
                    }
                }
            }
            if (flag) {
                break;
            }
        }
        // Order constraints become edges from one copy to the other, direction by kind, with
        // weight twice the offset and minimum length the index; cycles among them are broken with
        // cost equal to their priority.
        if (!orderConstraints.isEmpty()) {
            EdgeMap currentWeights = Factory.createSourceProperty();
            int globalLength = 1;

            for (Cursor2 pending = orderConstraints.cursor(); pending.ok(); pending.next()) {
                PendingEdge pendingEdge = (PendingEdge) pending.current();
                Node2 source = cloneNode(pendingEdge.node);
                Node2 destination = cloneNode((Node2) originalNodes.get(pendingEdge.edge.getAttachedObject()));
                if (source != destination && destination != null) {
                    Edge newEdge = null;
                    if (pendingEdge.getType() == -1) {
                        newEdge = layeredGraph.createEdge(source, destination);
                    } else if (pendingEdge.getType() == 1) {
                        newEdge = layeredGraph.createEdge(destination, source);
                    }
                    if (newEdge != null) {
                        currentWeights.setInt(newEdge, pendingEdge.getPriority());
                        globalLength = Math.max(globalLength, pendingEdge.getPriority());
                        weights.setInt(newEdge, pendingEdge.edge.getOffset() * 2);
                        minLengths.setInt(newEdge, pendingEdge.edge.getIndex());
                    }
                }
                if (flag) {
                    break;
                }
            }
            // Every other edge gets a cost above any constraint's: top priority 5 with 20 edges
            // gives 5 × 21 = 105, so breakCycles drops constraint edges before structural ones.
            globalLength *= layeredGraph.edgeCount() + 1;
            for (EdgeIterator edgeIterator = layeredGraph.edges(); edgeIterator.ok(); edgeIterator.next()) {
                Edge edge = edgeIterator.edge();
                try {
                    if (currentWeights.getInt(edge) == 0) {
                        currentWeights.setInt(edge, globalLength);
                    }
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
                if (flag) {
                    break;
                }
            }
            breakCycles(layeredGraph, currentWeights);
        }
        if (sameLayerConstraints.isEmpty()) {
            return;
        }
        // Same-layer requests run highest priority first, and each merges every node on the found
        // path into the source copy.
        sameLayerConstraints.sort(new PendingEdgeComparator());
        for (Cursor2 pending = sameLayerConstraints.cursor(); pending.ok(); pending.next()) {
            PendingEdge pendingEdge = (PendingEdge) pending.current();
            Node2 source = cloneNode(pendingEdge.node);
            Node2 destination = cloneNode((Node2) originalNodes.get(pendingEdge.edge.getAttachedObject()));
            NodeList2 path = findPath(source, destination);
            if (path != null) {
                for (NodeIterator nc2 = path.nodes(); nc2.ok(); nc2.next()) {
                    try {
                        if (nc2.node() != source) {
                            mergeNodes(source, nc2.node());
                        }
                    } catch (IllegalArgumentException e) {
                        throw rethrow(e);
                    }
                    if (flag) {
                        break;
                    }
                }
                // Merging can turn edges into self-loops or cycles, which breakCycles then hides
                // with unit costs.
                breakCycles(layeredGraph, null);
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Folds source into target: its out- and in-edges are re-attached to target, its group members
     * join target's group and copies, sourceNode and sinkNode follow if source was one of them,
     * and source is removed.
     */
    private void mergeNodes(Node2 target, Node2 source) {
        boolean flag = LayoutFlags.disabled();
        // The edge sets are copied first because changeEdge alters the adjacency being iterated.
        EdgeIterator iterator = (new ElementSet(source.outEdges((Edge) null))).edges();
        while (iterator.ok()) {
            try {
                layeredGraph.changeEdge(iterator.edge(), target, iterator.edge().target());
                iterator.next();
                if (flag) {
                    break;
                }
            } catch (IllegalArgumentException e) {
                throw rethrow(e);
            }
        }
        iterator = (new ElementSet(source.inEdges((Edge) null))).edges();
        try {
            while (iterator.ok()) {
                layeredGraph.changeEdge(iterator.edge(), iterator.edge().source(), target);
                iterator.next();
                if (flag) {
                    break;
                }
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }

        NodeList2 targetEdges = (NodeList2) nodeEdges.get(target);
        NodeList2 sourceEdges = (NodeList2) nodeEdges.get(source);
        if (targetEdges != null && sourceEdges != null) {
            for (NodeIterator nc = sourceEdges.nodes(); nc.ok(); nc.next()) {
                Node2 member = nc.node();
                try {
                    targetEdges.add(member);
                    copies.set(member, target);
                } catch (IllegalArgumentException e) {
                    throw rethrow(e);
                }
                if (flag) {
                    break;
                }
            }
        }
        try {
            if (source == sinkNode) {
                sinkNode = target;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        try {
            if (source == sourceNode) {
                sourceNode = target;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        layeredGraph.removeNode(source);
    }

    /**
     * Returns the layeredGraph node standing for node, creating one with a one-member group on
     * first use; null stays null.
     */
    private Node2 cloneNode(Node2 node) {
        try {
            if (node == null) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw rethrow(e);
        }
        Node2 copy = (Node2) copies.get(node);
        if (copy == null) {
            copy = layeredGraph.createNode();
            copies.set(node, copy);
            NodeList2 nns = new NodeList2();
            nns.add(node);
            nodeEdges.set(copy, nns);
        }
        return copy;
    }

    /**
     * Returns the exception unchanged, so each catch block rethrows what it caught.
     */
    private static IllegalArgumentException rethrow(IllegalArgumentException e) {
        return e;
    }

    /**
     * An annotation still to be applied, paired with the input node that carried it; kind and rank
     * are read straight from the annotation.
     */
    static class PendingEdge {
        Node2 node;

        EdgeAnnotation edge;

        PendingEdge(Node2 node, EdgeAnnotation edge) {
            this.node = node;
            this.edge = edge;
        }

        byte getType() {
            return edge.getKind();
        }

        int getPriority() {
            return edge.getRank();
        }
    }

    /**
     * Orders items by descending weight from weightSource, so heavier edges come first; equal
     * weights compare as 0.
     */
    static final class DescendingWeightComparator implements Comparator<Object> {
        private Reader weightSource;

        DescendingWeightComparator(Reader weightSource) {
            this.weightSource = weightSource;
        }

        @Override
        public final int compare(Object first, Object second) {
            int firstWeight = weightSource.getInt(first);
            int secondWeight = weightSource.getInt(second);

            if (firstWeight > secondWeight) {
                return -1;
            }
            if (firstWeight < secondWeight) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Orders PendingEdge items by descending priority, so higher-ranked requests are applied
     * first.
     */
    static final class PendingEdgeComparator implements Comparator<Object> {
        @Override
        public final int compare(Object a, Object b) {
            PendingEdge ai = (PendingEdge) a;
            PendingEdge bi = (PendingEdge) b;
            if (ai.getPriority() > bi.getPriority()) {
                return -1;
            }
            if (ai.getPriority() < bi.getPriority()) {
                return 1;
            }
            return 0;
        }
    }
}
