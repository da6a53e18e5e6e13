package layout.routing;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rectangle2;
import app.graph2.Reader;
import app.graph2.TypeKey;
import app.graph2.TypeKey2;
import app.graph2.TypedPropertyKey2;
import app.layout.CollisionIndex;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.HintKeys;
import app.layout.LabelPlacementStage;
import app.layout.LayoutAlgorithm;
import app.layout.PathNode;
import app.layout.PortKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layered layouter that {@link Anchor} configures and runs, and the data it keeps for the
 * nodes of the layered graph.
 */
public class LayoutConstants {

    /**
     * The key of the node layout descriptors ({@link NodeParent}) of the nodes.
     */
    @Nonnull
    public static final TypeKey<NodeParent> nodeDescriptorKey = new TypeKey<>(
            NodeParent.class, LayoutConstants.class, "HierarchicLayouter", "NodeLayoutDescriptorDpKey");

    /**
     * The key of the edge layout descriptors ({@link RouterSettings}) of the edges.
     */
    @Nonnull
    public static final TypeKey<RouterSettings> edgeDescriptorKey = new TypeKey<>(
            RouterSettings.class, LayoutConstants.class, "HierarchicLayouter", "EdgeLayoutDescriptorDpKey");

    /**
     * The key under which the graph holds its {@link GridSnapper}.
     */
    @Nonnull
    static final TypeKey<Object> GRID_SNAPPER_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "GridSnapperDpKey");

    /**
     * The key under which the graph holds the sequence constraints as the sequencers ask them
     * ({@link CrossingRule}).
     */
    @Nonnull
    static final TypeKey<Object> CROSSING_RULE_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "SequenceConstraintRuleDpKey");

    /**
     * The key under which the graph holds the group support of the sequencing ({@link Probe}).
     */
    @Nonnull
    static final TypeKey<Object> GROUP_ORDER_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "GroupOrderDpKey");

    /**
     * The key under which the graph holds its layering while the sequence constraints are read.
     */
    @Nonnull
    static final TypeKey<Object> LAYERING_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "LayeringDpKey");

    /**
     * The key under which the layer constraints of the nodes are given.
     */
    @Nonnull
    public static final TypeKey2<Object> LAYER_CONSTRAINTS_KEY = new TypeKey2<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "LayerConstraintsDpKey");

    /**
     * The key under which the graph holds, while the layers are sequenced, the {@link RoutingState}
     * that brings the node data up to date after a sequencer wrapper changed the layers.
     */
    @Nonnull
    static final TypeKey<Object> ROUTING_STATE_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "LayeringStateDpKey");

    /**
     * The key whose presence on the graph tells the orthogonal router to take its anchor point
     * from the bounds of the whole drawing.
     */
    @Nonnull
    static final TypeKey<Object> BOUNDS_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "BoundsDpKey");

    /**
     * The key of the nodes that the grouping sequencer wrappers may merge with others of their
     * layer (a boolean for each node); without it every node may be merged.
     */
    @Nonnull
    static final TypeKey<Object> READER_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "GroupableNodesDpKey");

    /**
     * The key whose presence on the graph tells that its nodes stand for tabular groups, so the
     * bindings of the nodes are kept for the layering.
     */
    @Nonnull
    static final TypeKey<Object> FIRST_FLAG_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "TabularGroupsDpKey");

    /**
     * The key whose presence on the graph tells that bound nodes may be laid out in the direction
     * of their bindings, so the bindings of the nodes are kept for the layering.
     */
    @Nonnull
    static final TypeKey<Object> SECOND_FLAG_KEY = new TypeKey<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter", "AllowForwardDpKey");

    /**
     * Returns the room half the thickness of an edge takes on each side of a dummy node that stands
     * for it: half the width of the edge that the node data names, or 0 for a node without an edge.
     */
    static double costOf(@Nonnull Node2 node, @Nonnull NodeInfo2 state, @Nonnull Lookup lookup) {
        // Only a dummy node that names an edge takes room; every other node gives 0.
        final Edge edge = state.getPortOfNode();
        if (edge == null) {
            return 0.0;
        }
        final EdgeLayout data = lookup.lookupAttr(edge);
        // Half goes to each side: an edge of width 4 takes 2 on either side of its dummy node.
        return data == null ? 0.0 : 0.5 * data.getWidth();
    }

    /**
     * The key of the optional layout hints that an incremental run reads; the layered layout takes
     * it off the graph for a run from scratch.
     */
    @Nonnull
    public static final TypedPropertyKey2<Object> optionalLayoutKey = new TypedPropertyKey2<>(
            Object.class, LayoutConstants.class, "HierarchicLayouter.OptionalLayoutDpKey");

    /**
     * The key of the mirror mask of the nodes.
     */
    @Nonnull
    public static final TypeKey<Integer> mirrorMaskKey = new TypeKey<>(
            Integer.class, LayoutConstants.class, "HierarchicLayouter", "MirrorMaskDpKey");

    /**
     * The key of the port order of the edges.
     */
    @Nonnull
    public static final TypeKey<Integer> portOrderKey = new TypeKey<>(
            Integer.class, LayoutConstants.class, "HierarchicLayouter", "PortOrderDpKey");

    /**
     * The key that maps a node to the layout node it belongs to.
     */
    @Nonnull
    public static final TypeKey<LayoutNode> portAssignmentKey = new TypeKey<>(
            LayoutNode.class, LayoutConstants.class, "HierarchicLayouter", "PortAssignmentDpKey");

    private final Map<String, Object> options = new HashMap<>();
    private EdgeVisitor layerer;
    private Router sequencer;
    private EdgeVisitor fromScratchLayerer;
    private Router fromScratchSequencer;
    private LayeredGraph nodePlacer = new CoordinatePlacer();
    private final EdgeList spacingPhase = new EdgeList();
    private final LayoutAlgorithm labelLayoutTranslator = new LabelPlacementStage();
    private PlacementPass placementPass;
    private LayoutAlgorithm coreLayouter;
    /**
     * Long.MAX_VALUE means no time limit.
     */
    private long maximumDuration = Long.MAX_VALUE;
    private double componentSpacing;

    /**
     * A layouter that layers with the optimal layerer per component and orders the nodes of each
     * layer with the barycenter sequencer.
     */
    public LayoutConstants() {
        // Both phases start as the from-scratch pair. setLayerer and setSequencer replace only the
        // active ones, and the from-scratch getters keep returning these.
        fromScratchLayerer = new CoreWrapper(new HierarchyLayout(null));
        fromScratchSequencer = new BarycenterOrdering();
        layerer = fromScratchLayerer;
        sequencer = fromScratchSequencer;
    }

    /** Sets a named option of the phases; the layered layout passes its settings this way. */
    public void setOption(@Nonnull String name, @Nullable Object value) {
        options.put(name, value);
    }

    /** Returns the value set under the name, or null. */
    @Nullable
    public Object getOption(@Nonnull String name) {
        return options.get(name);
    }

    private double doubleOption(String name, double fallback) {
        final Object value = options.get(name);
        // A missing value or one that is not a number falls back without a message.
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    private boolean booleanOption(String name) {
        // Only Boolean.TRUE counts; a missing option or the string "true" reads as false.
        return Boolean.TRUE.equals(options.get(name));
    }

    /** The layerer that a layout from scratch uses by default. */
    @Nonnull
    public EdgeVisitor getFromScratchLayerer() {
        return fromScratchLayerer;
    }

    /** The sequencer that a layout from scratch uses by default. */
    @Nonnull
    public Router getFromScratchSequencer() {
        return fromScratchSequencer;
    }

    @Nonnull
    public EdgeVisitor getLayerer() {
        return layerer;
    }

    public void setLayerer(@Nonnull EdgeVisitor layerer) {
        // The annotation alone does not stop null, so the check throws here rather than later in
        // doLayout.
        if (layerer == null) {
            throw new IllegalArgumentException("Layerer must not be null");
        }
        this.layerer = layerer;
    }

    @Nonnull
    public Router getSequencer() {
        return sequencer;
    }

    public void setSequencer(@Nonnull Router sequencer) {
        if (sequencer == null) {
            throw new IllegalArgumentException("Sequencer must not be null");
        }
        this.sequencer = sequencer;
    }

    @Nonnull
    public LayeredGraph getNodePlacer() {
        return nodePlacer;
    }

    public void setNodePlacer(@Nonnull LayeredGraph nodePlacer) {
        this.nodePlacer = nodePlacer;
    }

    /** The phase that measures the gaps between neighbours in a layer. */
    @Nonnull
    public OrderingPhase getSpacingPhase() {
        return spacingPhase;
    }

    /** The stage that places the labels after the layout. */
    @Nonnull
    public LayoutAlgorithm getLabelLayoutTranslator() {
        return labelLayoutTranslator;
    }

    @Nullable
    public PlacementPass getPlacementPass() {
        return placementPass;
    }

    /** Sets the pass that fixes the ports after layering and after sequencing, or null for none. */
    public void setPlacementPass(@Nullable PlacementPass placementPass) {
        this.placementPass = placementPass;
    }

    @Nullable
    public LayoutAlgorithm getCoreLayouter() {
        return coreLayouter;
    }

    public void setCoreLayouter(@Nullable LayoutAlgorithm coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    public long getMaximumDuration() {
        return maximumDuration;
    }

    public void setMaximumDuration(long maximumDuration) {
        this.maximumDuration = maximumDuration;
    }

    public double getComponentSpacing() {
        return componentSpacing;
    }

    public void setComponentSpacing(double componentSpacing) {
        this.componentSpacing = componentSpacing;
    }

    /**
     * A session that binds the grid snapper and the layout's context on the graph while one level
     * of a grouped graph is layered (EdgeBendRouter).
     */
    @Nonnull
    LayoutSession createSession(@Nullable GridSnapper snapper, @Nonnull LayoutOptions2 options) {
        return new LayoutSession(snapper, options);
    }

    /**
     * Returns a factory of sequence constraints for the given graph; it publishes them on the
     * graph until it is reset.
     */
    @Nonnull
    public EntryTable getNodeLayout(@Nullable Graph graph) {
        // Each call makes a new factory, even for the same graph.
        return new OrderConstraintFactory(graph);
    }

    /**
     * Returns a factory of layer constraints for the given graph; it publishes them on the graph
     * until it is reset.
     */
    @Nonnull
    public PathBuilder getLabelLayout(@Nullable app.graph2.Graph graph) {
        return new RelationFactory(graph);
    }

    /**
     * Returns the factory of the incremental hints: each map gives the hint of one placement rule
     * for the item, in the order of the rules (layer incrementally, sequence incrementally,
     * incremental group, exact coordinates, exact sequence coordinates, exact layer coordinates).
     */
    @Nonnull
    public ObjectMapper getLayerDataProvider() {
        // Each call makes a new mapper. Every mapping ignores its item: mapFirst returns the
        // shared UNASSIGNED hint, and the others return a new hint each time.
        return new ObjectMapper() {
            @Override
            public Object mapFirst(Object o) {
                return LayerInfo.UNASSIGNED;
            }

            @Override
            public Object mapSecond(Object o) {
                return new LayerInfo(PlacementRule.SEQUENCE_INCREMENTALLY);
            }

            @Override
            public Object mapThird(Object o) {
                return new LayerInfo(PlacementRule.INCREMENTAL_GROUP);
            }

            @Override
            public Object mapFourth(Object o) {
                return new LayerInfo(PlacementRule.PLACE_USING_EXACT_COORDINATES);
            }

            @Override
            public Object mapFifth(Object o) {
                return new LayerInfo(PlacementRule.PLACE_USING_EXACT_SEQUENCE_COORDINATES);
            }

            @Override
            public Object mapSixth(Object o) {
                return new LayerInfo(PlacementRule.PLACE_USING_EXACT_LAYER_COORDINATES);
            }
        };
    }

    /**
     * Lays the graph out in layers: the layerer assigns the layers, edges that point against the
     * layering are turned round, edges that span several layers get a bend node in each layer they
     * cross, the sequencer orders each layer, the node placer sets the coordinates, and the edges
     * are routed through their bend nodes. The graph holds its own nodes and edges again afterwards.
     */
    public void doLayout(@Nonnull Graph graph) {
        // An empty graph returns before any map is created, so nothing needs disposing.
        if (graph.isEmpty()) {
            return;
        }
        final NodeMap nodeData = graph.createNodeMap();
        final EdgeMap edgeData = graph.createEdgeMap();
        final LayeringRunner.Resolver lookup = new LayeringRunner.Resolver(nodeData, edgeData);
        final ItemFactory factory = new ItemFactory(graph, lookup);
        final Reader nodeDescriptors = graph.getReader(nodeDescriptorKey);
        final Reader edgeDescriptors = graph.getReader(edgeDescriptorKey);
        // These are taken before anything is hidden, turned or added, so the finally block can
        // restore the original order of nodes and edges.
        final Edge[] edgeOrder = graph.getEdgeArray();
        final Node2[] nodeOrder = graph.getNodeArray();
        // the grouping, or null for a graph without nodes inside group nodes
        final CollisionIndex grouping = CollisionIndex.isTrivial(graph) ? null : new CollisionIndex(graph);

        // self-loops take no part in layering and ordering
        final List<Edge> selfLoops = new ArrayList<>();
        // This works on an array so that hiding edges inside the loop does not disturb the
        // iteration.
        for (Edge e : graph.getEdgeArray()) {
            if (e.isSelfLoop()) {
                selfLoops.add(e);
                // Self-loops are hidden for layering and ordering, come back in the finally block,
                // and get a loop route in routeEdges.
                graph.hideEdge(e);
            }
        }
        final Reader laneData = graph.getReader(portAssignmentKey);
        final Reader layerHints = graph.getReader(HintKeys.layerHintsKey);
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
            final Node2 n = it.current2();
            final Object hint = layerHints == null ? null : layerHints.read(n);
            // A hint that is not a LayerInfo counts as no hint.
            final LayeringRunner.LeafNode data = new LayeringRunner.LeafNode(
                    nodeDescriptors == null ? null : (NodeParent) nodeDescriptors.read(n),
                    laneData == null ? null : (LayoutNode) laneData.read(n),
                    hint instanceof LayerInfo ? (LayerInfo) hint : null);
            // the sequencer keeps the nodes of one group together (Probe)
            data.setSourceEdge(grouping == null ? null : grouping.getParent(n));
            nodeData.set(n, data);
        }
        // Lanes are numbered before layering so the sequencer sees their indices; placeLanes later
        // uses the same sorted list.
        final List<LayoutNode> lanes = indexLanes(graph, lookup);
        for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance()) {
            final Edge e = it.currentEdge();
            // Every visible edge gets data; without a descriptor its minimum length is 1.0.
            factory.setEdgeData(e, edgeDescriptors == null ? null : (RouterSettings) edgeDescriptors.read(e));
        }

        final EdgeSection layers = new LayeringRunner.NodeList(lookup);
        final Set<Edge> reversed = new HashSet<>();
        final Set<Edge> sameLayer = new HashSet<>();
        final Map<Edge, List<Node2>> bendNodes = new HashMap<>();
        final List<Edge> chainEdges = new ArrayList<>();
        // the bend points of the edges that cross layers or run within one, read by routeEdges
        final Map<Edge, Point[]> bendPoints = new HashMap<>();
        // the group nodes that hold nodes, and their edges: out of the graph from layering or
        // sequencing on, fitted round their children afterwards
        final List<Node2> groupNodes = new ArrayList<>();
        final Set<Edge> groupEdges = new LinkedHashSet<>();
        try {
            // Only a Byte equal to the value of INCREMENTAL turns incremental mode on; an Integer
            // of the same value does not match.
            final boolean incremental = Byte.valueOf((byte) UpdateMode.INCREMENTAL.getValue())
                    .equals(options.get("HierarchicLayouter.isIncrementalMode"));
            // Groups are hidden before layering only when recursive group layering is switched off
            // explicitly; a missing option leaves them in for the layerer.
            if (grouping != null && Boolean.FALSE.equals(options.get(
                    "y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.enabled"))) {
                hideGroups(graph, grouping, groupNodes, groupEdges);
            }
            // Without incremental mode the layerer gets no layer hints.
            layer(graph, layers, lookup, incremental ? layerHints : null, incremental);
            if (grouping != null && booleanOption(
                    "y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.compactionEnabled")) {
                // The compactor reads the group support under this key, and the finally block
                // removes it even if compaction throws.
                graph.setReader(GROUP_ORDER_KEY, Accessors.constant(new Probe(graph, lookup)));
                try {
                    new LayerCompactor().compact(graph, layers, lookup);
                } finally {
                    graph.removeReader(GROUP_ORDER_KEY);
                }
            }
            if (grouping != null) {
                // Groups are hidden for sequencing in any case; hideGroups skips items the graph
                // no longer holds, so a second call hides nothing twice.
                hideGroups(graph, grouping, groupNodes, groupEdges);
            }
            if (placementPass != null) {
                placementPass.placeLeading(graph, layers, lookup, factory);
            }
            // An early return still runs the finally block, so the graph is restored, but
            // routeEdges is skipped and the edges keep their old routes.
            if (booleanOption("HierarchicLayouter.stopAfterLayering")) {
                return;
            }
            // This works on an array since edges are hidden, turned and added inside the loop.
            for (Edge e : graph.getEdgeArray()) {
                int from = lookup.stateOf(e.source()).getIndex();
                int to = lookup.stateOf(e.target()).getIndex();
                // Edges within one layer stay out of sequencing and get a route over the layer
                // later.
                if (from == to) {
                    sameLayer.add(e);
                    graph.hideEdge(e);
                    continue;
                }
                if (from > to) {
                    // The edge is turned so every remaining edge points to a later layer for the
                    // sequencer; the finally block turns it back.
                    graph.reverseEdge(e);
                    reversed.add(e);
                    final int t = from;
                    from = to;
                    to = t;
                }
                // An edge between neighbouring layers stays as it is. An edge from layer 1 to
                // layer 4 gets bend nodes in layers 2 and 3 and three chain edges.
                if (to - from > 1) {
                    // one bend node in each layer that the edge crosses
                    final List<Node2> bends = new ArrayList<>();
                    Node2 last = e.source();
                    for (int i = from + 1; i < to; i++) {
                        // Bend nodes take the lane of the edge's source, so the chain stays in its
                        // source's swim lane.
                        final Node2 bend = factory.addPort(layers.getNode(i), e,
                                lookup.stateOf(e.source()).getRowInfo());
                        bends.add(bend);
                        // Bend nodes belong to the nearest common ancestor group of the two ends,
                        // so they are kept with that group.
                        if (grouping != null) {
                            ((LayeringRunner.BaseNode) lookup.stateOf(bend)).setSourceEdge(
                                    grouping.getNearestCommonAncestor(e.source(), e.target()));
                        }
                        chainEdges.add(factory.joinNodes(last, bend));
                        last = bend;
                    }
                    chainEdges.add(factory.joinNodes(last, e.target()));
                    bendNodes.put(e, bends);
                    // The edge is hidden so that its chain stands in for it during sequencing.
                    graph.hideEdge(e);
                }
            }

            // These readers exist only while the sequencer runs, and the finally block removes
            // them even when it throws.
            graph.setReader(GROUP_ORDER_KEY, Accessors.constant(new Probe(graph, lookup)));
            graph.setReader(ROUTING_STATE_KEY, Accessors.constant(new RoutingState(lookup)));
            final SequenceConstraintRule rule = SequenceConstraintRule.of(graph);
            // The rule is published only when the graph has sequence constraints, and only then
            // removed.
            if (rule != null) {
                graph.setReader(CROSSING_RULE_KEY, Accessors.constant(rule));
            }
            try {
                sequencer.routeEdge(graph, layers, lookup, factory);
            } finally {
                graph.removeReader(GROUP_ORDER_KEY);
                graph.removeReader(ROUTING_STATE_KEY);
                if (rule != null) {
                    graph.removeReader(CROSSING_RULE_KEY);
                }
            }
            if (placementPass != null) {
                placementPass.placeTrailing(graph, layers, lookup, factory);
            }
            if (booleanOption("HierarchicLayouter.stopAfterSequencing")) {
                return;
            }

            // The default is 20 when the option is unset or not a number.
            final double layerDistance = doubleOption("DefaultEdgeRouter.defaultMinLayerDistance", 20.0);
            nodePlacer.assignLayerCoordinates(graph, lookup, layers, layerDistance);
            // applyPhase comes before placement and finishPhase after it, the latter in finally so
            // the phase ends even if placement throws.
            spacingPhase.applyPhase(graph, layers, lookup);
            try {
                nodePlacer.assignSequenceCoordinates(graph, lookup, layers, spacingPhase);
            } finally {
                spacingPhase.finishPhase(graph, layers, lookup);
            }

            // Lanes shift nodes after placement, and group separation follows, so it sees the
            // final lane positions.
            placeLanes(graph, lookup, lanes);
            if (grouping != null) {
                separateGroups(graph, lookup, grouping, null, new PortKeys(null).getPositioner(),
                        spacingPhase.getMinimumNodeToNodeDistance());
            }

            // the edges run through the centers of their bend nodes
            for (Map.Entry<Edge, List<Node2>> entry : bendNodes.entrySet()) {
                final List<Node2> bends = entry.getValue();
                final Point[] points = new Point[bends.size()];
                for (int i = 0; i < points.length; i++) {
                    // Centers are read after lanes and groups moved the bend nodes, so the bends
                    // follow those shifts.
                    points[i] = graph.getCenter(bends.get(i));
                }
                bendPoints.put(entry.getKey(), points);
            }
            // an edge between two nodes of one layer runs above the layer, the node distance away
            final double nodeDistance = doubleOption("DefaultEdgeRouter.minimumNodeToEdgeDistance", 10.0);
            for (Edge e : sameLayer) {
                // The route runs above the smallest y of the layer: with the top node at y 50 and
                // node distance 10, it runs at y 40.
                double top = Double.POSITIVE_INFINITY;
                for (Node2 n : layers.getNode(lookup.stateOf(e.source()).getIndex()).getPlacement().toNodeArray()) {
                    top = Math.min(top, graph.getY(n));
                }
                // There is one bend above each end; routeEdges adds the ends themselves.
                bendPoints.put(e, new Point[] {new Point(graph.getCenterX(e.source()), top - nodeDistance),
                        new Point(graph.getCenterX(e.target()), top - nodeDistance)});
            }
        } finally {
            // Chain edges go first; dropPort skips any edge the graph no longer holds, so cleanup
            // also works after a run that stopped early.
            for (Edge e : chainEdges) {
                factory.dropPort(e);
            }
            for (List<Node2> bends : bendNodes.values()) {
                for (Node2 bend : bends) {
                    factory.removePort(bend);
                }
            }
            for (Edge e : bendNodes.keySet()) {
                graph.unhideEdge(e);
            }
            for (Edge e : sameLayer) {
                graph.unhideEdge(e);
            }
            for (Edge e : selfLoops) {
                graph.unhideEdge(e);
            }
            // Group nodes come back before their edges, since an edge needs both its end nodes in
            // the graph.
            for (Node2 n : groupNodes) {
                graph.unhideNode(n);
            }
            for (Edge e : groupEdges) {
                graph.unhideEdge(e);
            }
            // Moving each original node to the end in turn restores the original node order; the
            // bend nodes are gone by now.
            for (Node2 n : nodeOrder) {
                graph.moveToLast(n);
            }
            if (grouping != null) {
                grouping.dispose();
            }
            // turned edges get their own direction back, also when the run stops early
            for (Edge e : reversed) {
                graph.reverseEdge(e);
            }
            // the edges that were hidden for the run take their places in the graph again
            for (Edge e : edgeOrder) {
                graph.moveToLast(e);
            }
            // The data maps are freed last, after everything that reads them.
            graph.disposeNodeMap(nodeData);
            graph.disposeEdgeMap(edgeData);
        }
        // This runs after the graph is restored, so it routes the original edges in their own
        // directions; reversed tells which ones were turned.
        routeEdges(graph, reversed, sameLayer, bendPoints, edgeDescriptors);
    }

    /**
     * Layers the graph level by level of its grouping with the layerer (EdgeBendRouter); the nodes
     * that the hints of an incremental run mark to be layered incrementally are left out of that
     * and then put into its layering by the incremental layerer (SimpleLayerer), which reads them
     * under {@link #LAYER_CONSTRAINTS_KEY}.
     */
    private void layer(Graph graph, EdgeSection layers, Lookup lookup, @Nullable Reader hints, boolean incremental) {
        final NodeMap newNodes = graph.createNodeMap();
        // The incremental layerer reads the new nodes under LAYER_CONSTRAINTS_KEY; any constraints
        // the graph held are put back afterwards.
        final EdgeVisitor insert = (g, l, lk) -> {
            final Reader constraints = g.getReader(LAYER_CONSTRAINTS_KEY);
            g.setReader(LAYER_CONSTRAINTS_KEY, newNodes);
            try {
                new SimpleLayerer().visit(g, l, lk);
            } finally {
                g.removeReader(LAYER_CONSTRAINTS_KEY);
                if (constraints != null) {
                    g.setReader(LAYER_CONSTRAINTS_KEY, constraints);
                }
            }
        };
        // A null snapper is published only when the graph has none, and removed only then, so a
        // caller's snapper stays.
        final boolean noSnapper = graph.getReader(GRID_SNAPPER_KEY) == null;
        if (noSnapper) {
            graph.setReader(GRID_SNAPPER_KEY, Accessors.constant(null));
        }
        final Object alignment = options.get("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.alignment");
        try {
            // Alignment is CENTER when the option is unset or not a number; an unknown number
            // makes fromValue throw.
            new EdgeBendRouter(this, insert, hints, newNodes, incremental, alignment instanceof Number
                    ? GroupAlignment.fromValue(((Number) alignment).intValue()) : GroupAlignment.CENTER)
                    .visit(graph, layers, lookup);
        } finally {
            if (noSnapper) {
                graph.removeReader(GRID_SNAPPER_KEY);
            }
            // The new-node map lives only as long as this run of the layerer.
            graph.disposeNodeMap(newNodes);
        }
    }

    /**
     * Takes the group nodes that hold nodes, with their edges, out of the graph (once): their
     * children stand in the layers in their place.
     */
    private static void hideGroups(Graph graph, CollisionIndex grouping, List<Node2> groupNodes, Set<Edge> groupEdges) {
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
            final Node2 n = it.current2();
            // Only group nodes with children are hidden; an empty group node stays in the layering
            // like any other node.
            if (grouping.isGroupNode(n) && grouping.hasChildren(n)) {
                groupNodes.add(n);
                for (EdgeIterator edges = n.edges(); edges.hasMore(); edges.advance()) {
                    // Edges are gathered in a set, so an edge between two hidden group nodes is
                    // taken only once.
                    groupEdges.add(edges.currentEdge());
                }
            }
        }
        for (Edge e : groupEdges) {
            // Edges are hidden before nodes, and items already out of the graph are skipped.
            if (graph.containsEdge(e)) {
                graph.hideEdge(e);
            }
        }
        for (Node2 n : groupNodes) {
            if (graph.contains(n)) {
                graph.hideNode(n);
            }
        }
    }

    /**
     * Fits each group node below the parent round its children (inner groups first, with the
     * positioner of the group fitting stage) and moves the children of the parent apart where one
     * overlaps another that shares its height, by the distance; a group moves with its nodes and
     * the bend nodes of the edges inside it.
     */
    private static void separateGroups(Graph graph, Lookup lookup, CollisionIndex grouping, @Nullable Node2 parent,
            PathNode positioner, double distance) {
        final List<Node2> children = new ArrayList<>();
        for (NodeIterator it = grouping.getChildren(parent).nodes(); it.hasMore(); it.advance()) {
            final Node2 child = it.node();
            if (grouping.hasChildren(child)) {
                // Inner groups are separated and fitted first, so this level sees their final
                // bounds.
                separateGroups(graph, lookup, grouping, child, positioner, distance);
                final Rectangle2 box = positioner.positionNode(graph, child, grouping.getChildren(child));
                graph.setSize(child, box.getWidth(), box.getHeight());
                graph.setLocation(child, box.getX(), box.getY());
            }
            children.add(child);
        }
        // Sorted by left side, each child is checked only against the children before it.
        children.sort(Comparator.comparingDouble(graph::getX));
        for (int i = 1; i < children.size(); i++) {
            final Node2 node = children.get(i);
            double left = graph.getX(node);
            for (int j = 0; j < i; j++) {
                final Node2 other = children.get(j);
                // A child clashes with an earlier one that shares part of its height and starts
                // before this child's right side.
                if (graph.getY(other) < graph.getY(node) + graph.getHeight(node)
                        && graph.getY(node) < graph.getY(other) + graph.getHeight(other)
                        && graph.getX(other) < left + graph.getWidth(node)) {
                    // With the other child at x 0, width 40 and distance 10, left becomes at least
                    // 50.
                    left = Math.max(left, graph.getX(other) + graph.getWidth(other) + distance);
                }
            }
            final double shift = left - graph.getX(node);
            if (shift > 0) {
                final Set<Node2> moved = new HashSet<>();
                moved.add(node);
                // Descendants move with the group so that the fit found above stays valid.
                for (NodeIterator it = grouping.getDescendants(node).nodes(); it.hasMore(); it.advance()) {
                    moved.add(it.node());
                }
                for (Node2 n : moved) {
                    graph.setLocation(n, graph.getX(n) + shift, graph.getY(n));
                }
                for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                    final Node2 n = it.current2();
                    // A bend node moves when the group stored in its data is among the moved
                    // nodes.
                    if (lookup.stateOf(n) instanceof BendData && moved.contains(lookup.stateOf(n).getSourceEdge())) {
                        graph.setLocation(n, graph.getX(n) + shift, graph.getY(n));
                    }
                }
            }
        }
    }

    /**
     * Numbers the swim lanes of the graph's nodes in their order (rank, then client), so that the
     * sequencer keeps the nodes of a lane together and the lanes in this order.
     */
    private static List<LayoutNode> indexLanes(Graph graph, Lookup lookup) {
        final List<LayoutNode> lanes = new ArrayList<>();
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
            final LayoutNode lane = lookup.stateOf(it.current2()).getRowInfo();
            // Each lane is listed once, though many nodes share it.
            if (lane != null && !lanes.contains(lane)) {
                lanes.add(lane);
            }
        }
        // After sorting, index i is the lane's place in the natural order of the lanes.
        Collections.sort(lanes);
        for (int i = 0; i < lanes.size(); i++) {
            lanes.get(i).setIndex(i);
        }
        return lanes;
    }

    /**
     * Places the swim lanes side by side in their order: a lane spans its nodes and insets, at
     * least its minimum width, and its nodes move right where it would overlap the lane before
     * it, or against that lane when it is compact.
     */
    private static void placeLanes(Graph graph, Lookup lookup, List<LayoutNode> lanes) {
        // NaN marks the first lane, which keeps its position.
        double previousRight = Double.NaN;
        for (LayoutNode lane : lanes) {
            final List<Node2> members = new ArrayList<>();
            // Every listed lane has at least one node, since indexLanes only lists lanes of nodes,
            // so the bounds get set.
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                final Node2 n = it.current2();
                if (lookup.stateOf(n).getRowInfo() == lane) {
                    members.add(n);
                    minX = Math.min(minX, graph.getX(n));
                    maxX = Math.max(maxX, graph.getX(n) + graph.getWidth(n));
                }
            }
            double left = minX - lane.getLeftInset();
            // A compact lane is pulled against the lane before it, even leftwards; any other lane
            // only moves right. With previous right 100 and left 80, the shift is 20.
            if (!Double.isNaN(previousRight) && (lane.isCompact() || left < previousRight)) {
                final double shift = previousRight - left;
                for (Node2 n : members) {
                    graph.setLocation(n, graph.getX(n) + shift, graph.getY(n));
                }
                left = previousRight;
            }
            final double width = Math.max(lane.getMinimumWidth(),
                    maxX - minX + lane.getLeftInset() + lane.getRightInset());
            // With nodes from 10 to 60 and insets 5 and 5, the width is 60 unless the minimum
            // width is larger.
            lane.setBounds(left, width);
            previousRight = left + width;
        }
    }

    /**
     * Sets the route of every edge: from the center of its source to the center of its target,
     * through its bend points, with right angles at the layer gaps for orthogonal edges, and a
     * loop above the right side of the node for self-loops; an edge within one layer runs over it
     * (both its ends are entered from above). Turned edges, which have their own
     * direction back, get their bends in the opposite order. An end with a port constraint lies on
     * the side that the constraint names ({@link #endPoints}).
     */
    private void routeEdges(Graph graph, Set<Edge> reversed, Set<Edge> sameLayer, Map<Edge, Point[]> bendPoints,
            @Nullable Reader edgeDescriptors) {
        final double loopDistance = doubleOption("DefaultEdgeRouter.minimumEdgeDistance", 10.0);
        final double nodeDistance = doubleOption("DefaultEdgeRouter.minimumNodeToEdgeDistance", 10.0);
        // Every edge gets a new route, self-loops included.
        for (Edge e : graph.getEdgeArray()) {
            final Node2 s = e.source();
            final Node2 t = e.target();
            final List<Point> route = new ArrayList<>();
            Point sourcePoint = graph.getCenter(s);
            Point targetPoint = graph.getCenter(t);
            if (e.isSelfLoop()) {
                // The loop leaves at the top center, goes round the right side loopDistance away,
                // and enters at mid-height.
                final double top = graph.getY(s) - loopDistance;
                final double right = graph.getX(s) + graph.getWidth(s) + loopDistance;
                route.add(new Point(graph.getCenterX(s), top));
                route.add(new Point(right, top));
                route.add(new Point(right, graph.getCenterY(s)));
            } else {
                final Point[] bends = bendPoints.get(e);
                final List<Point> down = new ArrayList<>();
                if (bends != null) {
                    for (Point p : bends) {
                        down.add(p);
                    }
                }
                final boolean turned = reversed.contains(e);
                // Upper and lower refer to the layering: the target of a turned edge lies in the
                // upper layer.
                final Node2 upper = turned ? t : s;
                final Node2 lower = turned ? s : t;
                final RouterSettings settings = edgeDescriptors == null ? null : (RouterSettings) edgeDescriptors.read(e);
                final boolean orthogonal = settings != null
                        && settings.getRoutingStyle().getEdgeStyle() == EdgeStyle.ORTHOGONAL;
                final List<Point> lowerEnd = endPoints(graph, lower, turned ? EdgeLabel.forSource(graph, e)
                        : EdgeLabel.forTarget(graph, e), turned ? graph.getSourceOffset(e) : graph.getTargetOffset(e),
                        false, orthogonal, nodeDistance);
                // endPoints runs from the node outwards, so the lower end is reversed to run
                // downward into its node.
                Collections.reverse(lowerEnd);
                // An edge within one layer passes false, so its upper end is treated like a lower
                // end and entered from above.
                down.addAll(0, endPoints(graph, upper, turned ? EdgeLabel.forTarget(graph, e)
                        : EdgeLabel.forSource(graph, e), turned ? graph.getTargetOffset(e) : graph.getSourceOffset(e),
                        !sameLayer.contains(e), orthogonal, nodeDistance));
                down.addAll(lowerEnd);
                // The first and last points become the endpoints; only the inner points are bends.
                final Point upperPort = down.remove(0);
                final Point lowerPort = down.remove(down.size() - 1);
                sourcePoint = turned ? lowerPort : upperPort;
                targetPoint = turned ? upperPort : lowerPort;
                // The ports are put back for squaring so the first and last segments also get
                // right angles; the loop then leaves them out again.
                if (orthogonal) {
                    down.add(0, upperPort);
                    down.add(lowerPort);
                    final List<Point> square = new ArrayList<>();
                    for (int i = 1; i < down.size(); i++) {
                        final Point a = down.get(i - 1);
                        final Point b = down.get(i);
                        if (a.getX() != b.getX() && a.getY() != b.getY()) {
                            // A slanted segment gets two bends at mid-height: from (0,0) to
                            // (20,40) it gets (0,20) and (20,20).
                            final double middle = (a.getY() + b.getY()) / 2;
                            square.add(new Point(a.getX(), middle));
                            square.add(new Point(b.getX(), middle));
                        }
                        if (i < down.size() - 1) {
                            square.add(b);
                        }
                    }
                    down.clear();
                    down.addAll(square);
                }
                // The points were built from the upper layer down, and a turned edge runs upward,
                // so they are added in reverse.
                if (turned) {
                    for (int i = down.size() - 1; i >= 0; i--) {
                        route.add(down.get(i));
                    }
                } else {
                    route.addAll(down);
                }
            }
            // Every edge is set, so no route from an earlier layout is left.
            graph.setBendPoints(e, new PointPath(route.toArray(new Point[0])));
            graph.setEndpoints(e, sourcePoint, targetPoint);
        }
    }

    /**
     * The points of an edge end from its node outwards: the end itself, at the center without a
     * port constraint, else on the side that the constraint names, a strong one at its given
     * offset along the side, a weak one in the side's middle; an orthogonal route then leaves the
     * side by the node distance and, where the side faces away from the other layer, goes round
     * the right of the node back to its center's height.
     */
    private static List<Point> endPoints(Graph graph, Node2 node, @Nullable EdgeLabel port, @Nullable Point offset,
            boolean upper, boolean orthogonal, double distance) {
        final List<Point> points = new ArrayList<>();
        // With no constraint, or any side, only the center is used, and an orthogonal route gets
        // no lead-out.
        if (port == null || port.isAnySide()) {
            points.add(graph.getCenter(node));
            return points;
        }
        // A weak constraint ignores the offset and uses the middle of the side.
        final double dx = port.isStrong() && offset != null ? offset.getX() : 0.0;
        final double dy = port.isStrong() && offset != null ? offset.getY() : 0.0;
        final double x = graph.getX(node);
        final double y = graph.getY(node);
        final double right = x + graph.getWidth(node);
        final double bottom = y + graph.getHeight(node);
        if (port.isEast() || port.isWest()) {
            final double side = port.isEast() ? right : x;
            points.add(new Point(side, graph.getCenterY(node) + dy));
            if (orthogonal) {
                // East and west ends lead straight out, with no detour.
                points.add(new Point(port.isEast() ? side + distance : side - distance, graph.getCenterY(node) + dy));
            }
            return points;
        }
        final double side = port.isNorth() ? y : bottom;
        final double out = port.isNorth() ? y - distance : bottom + distance;
        points.add(new Point(graph.getCenterX(node) + dx, side));
        // The detour is added only where the side faces away from the other layer: north at the
        // upper end, south at the lower end.
        if (orthogonal && port.isNorth() == upper) {
            points.add(new Point(graph.getCenterX(node) + dx, out));
            points.add(new Point(right + distance, out));
            points.add(new Point(right + distance, graph.getCenterY(node)));
        }
        return points;
    }

    /**
     * The item factory of a run: it makes the bend nodes and the edges that stand in for an edge
     * that crosses layers, and gives their data to the run's data provider. The special nodes and
     * edges of incremental runs, groups, buses and ports are not made by this layouter.
     */
    static final class ItemFactory implements GraphEditor {
        private final Graph graph;
        private final LayeringRunner.Resolver lookup;

        ItemFactory(@Nonnull Graph graph, @Nonnull LayeringRunner.Resolver lookup) {
            this.graph = graph;
            this.lookup = lookup;
        }

        /** Gives the edge the data of its descriptor (minimum length, thickness, priority). */
        EdgeLayout setEdgeData(@Nonnull Edge edge, @Nullable RouterSettings settings) {
            // Without a descriptor the minimum length is 1.0; thickness and priority start at 0.
            final EdgeLayout data = new EdgeAdapters.BaseEdge(settings,
                    settings == null ? 1.0 : settings.getMinLength(), null, null, 0.0, 0);
            lookup.mapper.set(edge, data);
            return data;
        }

        @Override
        public NodeInfo2 getNodeInfo(Node2 node) {
            return lookup.stateOf(node);
        }

        @Override
        public EdgeLayout getPortOf(Edge edge) {
            return lookup.lookupAttr(edge);
        }

        /** Makes a bend node of the edge at the end of the layer. */
        @Override
        public Node2 addPort(Branch row, Edge edge, LayoutNode label) {
            final Node2 bend = graph.createNode();
            // Bend nodes have no size, so a layer holds them in the gaps only.
            graph.setSize(bend, 0.0, 0.0);
            lookup.store.set(bend, new BendData(edge, label));
            row.addNode(bend);
            return bend;
        }

        /** Takes a bend node out of its layer and out of the graph. */
        @Override
        public void removePort(Node2 port) {
            final BendData data = (BendData) lookup.stateOf(port);
            // A bend node outside every layer is still removed from the graph.
            if (data.handle != null) {
                data.handle.removeNode(port);
            }
            graph.removeNode(port);
        }

        @Override
        public Edge joinNodes(Node2 source, Node2 target) {
            return connectEdge(source, target, null, null, false);
        }

        @Override
        public Edge connectEdge(Node2 source, Node2 target, RouterSettings settings, Object value, boolean flag) {
            final Edge edge = graph.createEdge(source, target);
            setEdgeData(edge, settings);
            return edge;
        }

        @Override
        public void dropPort(Edge edge) {
            // An edge already gone from the graph is skipped.
            if (graph.containsEdge(edge)) {
                graph.removeEdge(edge);
            }
        }

        /** The edge that a bend node stands for, or null for another node. */
        @Override
        public Edge getEdgeOwner(Node2 cell) {
            final NodeInfo2 data = lookup.stateOf(cell);
            return data instanceof BendData ? data.getPortOfNode() : null;
        }

        @Override
        public Branch getHeaderSlot(boolean filter, int index) {
            throw unsupported("getHeaderSlot");
        }
        @Override
        public Branch getFooterSlot(boolean filter, int index) {
            throw unsupported("getFooterSlot");
        }
        @Override
        public void setFooterVisible(Branch footer, boolean visible) {
            throw unsupported("setFooterVisible");
        }
        @Override
        public Branch getCellSlot(boolean filter, int index) {
            throw unsupported("getCellSlot");
        }
        @Override
        public void setCellVisible(Branch cell, boolean visible) {
            throw unsupported("setCellVisible");
        }
        @Override
        public ElementSet getRowOf(Edge node) {
            throw unsupported("getRowOf");
        }
        @Override
        public void removeNode(Edge node) {
            throw unsupported("removeNode");
        }
        @Override
        public void removeEdge(Node2 edge) {
            throw unsupported("removeEdge");
        }
        @Override
        public void restoreEdge(Node2 edge) {
            throw unsupported("restoreEdge");
        }
        @Override
        public Node2 addNode(Edge edge, boolean isHeader, LayoutNode label) {
            throw unsupported("addNode");
        }
        @Override
        public Edge getNodeOf(Node2 cell) {
            throw unsupported("getNodeOf");
        }
        @Override
        public Node2 addEdgeTo(Branch row, Node2 anchor, Edge edge, LayoutNode label) {
            throw unsupported("addEdgeTo");
        }
        @Override
        public void deleteEdge(Node2 node) {
            throw unsupported("deleteEdge");
        }
        /**
         * Makes the node of no size in the group layer where the edges of the group value meet; a
         * layer of source groups makes a source group node, another a target group node.
         */
        @Override
        public Node2 addEdgeValue(Branch row, Object value) {
            final Node2 node = graph.createNode();
            graph.setSize(node, 0.0, 0.0);
            lookup.store.set(node, new GroupData(value, row.getOwnerEdge() == LayoutKey.SOURCE_GROUP_NODES
                    ? LayoutFlags.SOURCE_GROUP_NODE : LayoutFlags.TARGET_GROUP_NODE));
            row.addNode(node);
            return node;
        }
        @Override
        public Node2 addEdgeArray(Branch row, Rectangle2 border, Edge[] edges) {
            throw unsupported("addEdgeArray");
        }
        /**
         * Makes the edge from a to b that stands for a part of the edge cell, with its descriptor,
         * length, thickness and priority; the first part (firstFlag) keeps the group of cell's
         * source end, the last part (secondFlag) that of its target end.
         */
        @Override
        public Edge moveEdge(Node2 a, Node2 b, Edge cell, boolean firstFlag, boolean secondFlag) {
            final EdgeLayout data = lookup.lookupAttr(cell);
            final Edge edge = graph.createEdge(a, b);
            // Payload and extra carry the groups of the two ends, and each is kept only on the
            // part at its own end.
            lookup.mapper.set(edge, new EdgeAdapters.BaseEdge(data.getRouterSettings(), data.getMinLength(),
                    firstFlag ? data.getPayload() : null, secondFlag ? data.getExtra() : null,
                    data.getWidth(), data.getPriority()));
            return edge;
        }
        @Override
        public Edge reconnectEdge(Node2 a, Node2 b, Edge cell, boolean firstFlag, boolean secondFlag) {
            throw unsupported("reconnectEdge");
        }
        /**
         * Makes an edge from source to target with the data of the edge it stands for, without
         * its groups; with no such edge, with the default data.
         */
        @Override
        public Edge attachEdge(Node2 source, Node2 target, Edge edge) {
            return edge == null ? joinNodes(source, target) : moveEdge(source, target, edge, false, false);
        }
        @Override
        public Edge detachEdge(Node2 source, Node2 target, Edge edge) {
            throw unsupported("detachEdge");
        }
        @Override
        public Edge locateEdge(Branch row, Edge next, Node2 cell) {
            throw unsupported("locateEdge");
        }
        @Override
        public Edge mirrorNode(Edge edge) {
            throw unsupported("mirrorNode");
        }
        @Override
        public Node2 findEdge(Branch row, Edge cell) {
            throw unsupported("findEdge");
        }
        @Override
        public NodeInfo2 getNodeInfoFor(Node2 stack, Node2 row, Edge edge) {
            throw unsupported("getNodeInfoFor");
        }
        @Override
        public NodeInfo2 getNodeInfoWith(Node2 node, Edge edge, LayoutNode label) {
            throw unsupported("getNodeInfoWith");
        }
        @Override
        public NodeInfo2 resolveValueInfo(Node2 node, Object payload, boolean flag) {
            throw unsupported("resolveValueInfo");
        }
        @Override
        public Node2 copyEdge(Node2 edge, Branch row, @Nonnull LayoutFlags source) {
            throw unsupported("copyEdge");
        }
        @Override
        public Node2 newEdge() {
            throw unsupported("newEdge");
        }
        @Override
        public EdgeLayout getPortA(Edge edge) {
            throw unsupported("getPortA");
        }
        @Override
        public EdgeLayout getPortB(Edge edge) {
            throw unsupported("getPortB");
        }
        @Override
        public EdgeLayout setPortFlag(Edge edge, boolean flag, EdgeLabel label) {
            throw unsupported("setPortFlag");
        }
        /** Sets the minimum length of the edge. */
        @Override
        public EdgeLayout setPortX(Edge edge, double x) {
            final EdgeLayout d = lookup.lookupAttr(edge);
            // Data is replaced rather than changed, so anyone holding the old data keeps the old
            // values.
            return replaceData(edge, new EdgeAdapters.BaseEdge(d.getRouterSettings(), x, d.getPayload(), d.getExtra(),
                    d.getWidth(), d.getPriority()));
        }
        /** Sets the thickness of the edge. */
        @Override
        public EdgeLayout setPortY(Edge edge, double y) {
            final EdgeLayout d = lookup.lookupAttr(edge);
            return replaceData(edge, new EdgeAdapters.BaseEdge(d.getRouterSettings(), d.getMinLength(), d.getPayload(),
                    d.getExtra(), y, d.getPriority()));
        }
        /** Sets the priority of the edge. */
        @Override
        public EdgeLayout setPortIndex(Edge edge, int index) {
            final EdgeLayout d = lookup.lookupAttr(edge);
            return replaceData(edge, new EdgeAdapters.BaseEdge(d.getRouterSettings(), d.getMinLength(), d.getPayload(),
                    d.getExtra(), d.getWidth(), index));
        }
        @Override
        public EdgeLayout setPortAttr(Edge edge, Object key, Object value) {
            throw unsupported("setPortAttr");
        }
        @Override
        public Node2 replaceEdge(Node2 edge, Object label, Branch row, Edge anchor) {
            throw unsupported("replaceEdge");
        }
        @Override
        public Node2 insertEdge(Node2 edge, Object label, Branch row, Edge anchor) {
            throw unsupported("insertEdge");
        }
        @Override
        public Node2 getEdgeMeta(Branch row, Node2 cell, LayoutNode label) {
            throw unsupported("getEdgeMeta");
        }
        @Override
        public NodeInfo2 getNodeInfoMeta(Node2 a, Node2 b, LayoutNode label) {
            throw unsupported("getNodeInfoMeta");
        }
        @Override
        public EdgeLayout connectPort(Edge edge, RouterSettings settings, Object value, boolean flag) {
            throw unsupported("connectPort");
        }
        @Override
        public Node2 getEdgeWith(Branch row, Edge edge, LayoutNode label) {
            throw unsupported("getEdgeWith");
        }
        @Override
        public NodeInfo2 getNodeInfoWith2(Node2 cell, Edge edge, LayoutNode label) {
            throw unsupported("getNodeInfoWith2");
        }
        @Override
        public Edge reattachEdge(Node2 source, Node2 target, Edge edge, boolean firstFlag, boolean secondFlag) {
            throw unsupported("reattachEdge");
        }
        @Override
        public EdgeLayout linkPort(Edge edge, EdgeLayout port, boolean inverse) {
            throw unsupported("linkPort");
        }

        private EdgeLayout replaceData(Edge edge, EdgeLayout data) {
            lookup.mapper.set(edge, data);
            return data;
        }

        /**
         * The exception is returned so each caller can end with throw unsupported(...).
         */
        private static UnsupportedOperationException unsupported(String member) {
            return new UnsupportedOperationException(member + " is not offered by the layouter's item factory");
        }
    }

    /**
     * The data of a bend node: a node of no size in a layer that an edge crosses.
     */
    static final class BendData extends LayeringRunner.BaseNode {
        private final Edge edge;

        BendData(@Nonnull Edge edge, @Nullable LayoutNode label) {
            // A bend node has no descriptor, only the lane.
            super(null, label);
            this.edge = edge;
        }

        @Override
        @Nonnull
        public LayoutFlags getPlacement() {
            return LayoutFlags.BEND;
        }

        @Override
        public Edge getPortOfNode() {
            return edge;
        }
    }

    /**
     * The data of a node where the edges of one group meet: a node of no size in a group layer.
     */
    static final class GroupData extends LayeringRunner.BaseNode {
        private final Object value;
        private final LayoutFlags placement;

        GroupData(@Nullable Object value, @Nonnull LayoutFlags placement) {
            super(null, null);
            this.value = value;
            this.placement = placement;
        }

        @Override
        @Nonnull
        public LayoutFlags getPlacement() {
            return placement;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }

    /**
     * The default node placer: the layers lie one below the other, each node centered in its
     * layer's height, and along a layer each node goes as near as its order and the measured gaps
     * allow to the mean position of its neighbours in the layer before it, in sweeps down and up.
     */
    static final class CoordinatePlacer implements LayeredGraph {
        /**
         * Each sweep aligns every layer to the one above, then to the one below.
         */
        private static final int SWEEPS = 4;

        @Override
        public void assignLayerCoordinates(Graph graph, Lookup lookup, EdgeSection layers, double layerDistance) {
            double top = 0.0;
            // getLayerIndex serves as the number of layers here.
            for (int i = 0; i < layers.getLayerIndex(); i++) {
                final Node2[] nodes = layers.getNode(i).getPlacement().toNodeArray();
                double height = 0.0;
                for (Node2 n : nodes) {
                    height = Math.max(height, graph.getHeight(n));
                }
                for (Node2 n : nodes) {
                    // A node 20 high in a layer 40 high sits 10 below the layer top.
                    graph.setLocation(n, graph.getX(n), top + (height - graph.getHeight(n)) / 2);
                }
                // Layers 40 high with distance 20 start at 0, 60 and 120.
                top += height + layerDistance;
            }
        }

        @Override
        public void assignSequenceCoordinates(Graph graph, Lookup lookup, EdgeSection layers, OrderingPhase spacing) {
            final int count = layers.getLayerIndex();
            final Node2[][] order = new Node2[count][];
            for (int i = 0; i < count; i++) {
                order[i] = layers.getNode(i).getPlacement().toNodeArray();
                // packed from the left first
                double x = 0.0;
                Node2 left = null;
                for (Node2 n : order[i]) {
                    if (left != null) {
                        // The gap comes from the spacing phase, between the left neighbour and
                        // this node.
                        x += spacing.measureGap(graph, layers.getNode(i), lookup, left, n);
                    }
                    graph.setLocation(n, x, graph.getY(n));
                    x += graph.getWidth(n);
                    left = n;
                }
            }
            for (int sweep = 0; sweep < SWEEPS; sweep++) {
                for (int i = 1; i < count; i++) {
                    // Going down, a node aligns to the sources of its in-edges; going up, to the
                    // targets of its out-edges.
                    align(graph, lookup, layers.getNode(i), order[i], spacing, true);
                }
                for (int i = count - 2; i >= 0; i--) {
                    align(graph, lookup, layers.getNode(i), order[i], spacing, false);
                }
            }
            // All nodes shift so the leftmost starts at x 0.
            double min = Double.POSITIVE_INFINITY;
            for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                min = Math.min(min, graph.getX(it.current2()));
            }
            for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                final Node2 n = it.current2();
                graph.setLocation(n, graph.getX(n) - min, graph.getY(n));
            }
        }

        /**
         * Moves the centers of the layer's nodes as near as the gaps allow to their wanted centers
         * (least squares, found by pooling neighbours that would break the order).
         */
        private static void align(Graph graph, Lookup lookup, Branch layer, Node2[] nodes, OrderingPhase spacing,
                boolean fromAbove) {
            final int n = nodes.length;
            if (n == 0) {
                return;
            }
            // offset[i]: the least distance from the first center to the i-th center
            final double[] offset = new double[n];
            final double[] wanted = new double[n];
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    // Offsets run from center to center: widths 20 and 30 with gap 10 give 10 + 10
                    // + 15 = 35.
                    offset[i] = offset[i - 1] + graph.getWidth(nodes[i - 1]) / 2
                            + spacing.measureGap(graph, layer, lookup, nodes[i - 1], nodes[i])
                            + graph.getWidth(nodes[i]) / 2;
                }
                double sum = 0.0;
                int neighbours = 0;
                final EdgeIterator it = fromAbove ? nodes[i].inEdges() : nodes[i].outEdges();
                for (; it.hasMore(); it.advance()) {
                    sum += graph.getCenterX(it.currentEdge().opposite(nodes[i]));
                    neighbours++;
                }
                // A node without neighbours wants to stay put. Subtracting the offset turns the
                // order and gap rule into values that must not decrease.
                wanted[i] = (neighbours == 0 ? graph.getCenterX(nodes[i]) : sum / neighbours) - offset[i];
            }
            // non-decreasing fit of the wanted values, pooled from the left
            final double[] value = new double[n];
            final int[] size = new int[n];
            int blocks = 0;
            for (int i = 0; i < n; i++) {
                value[blocks] = wanted[i];
                size[blocks] = 1;
                blocks++;
                // A block larger than the next one merges with it into their weighted mean: wanted
                // values 5 and then 3 pool to 4.
                while (blocks > 1 && value[blocks - 2] > value[blocks - 1]) {
                    final int merged = size[blocks - 2] + size[blocks - 1];
                    value[blocks - 2] = (value[blocks - 2] * size[blocks - 2] + value[blocks - 1] * size[blocks - 1]) / merged;
                    size[blocks - 2] = merged;
                    blocks--;
                }
            }
            int i = 0;
            for (int b = 0; b < blocks; b++) {
                for (int k = 0; k < size[b]; k++, i++) {
                    // Each center is its block value plus its offset, so nodes within one block
                    // sit exactly the least gap apart.
                    graph.setLocation(nodes[i], value[b] + offset[i] - graph.getWidth(nodes[i]) / 2, graph.getY(nodes[i]));
                }
            }
        }
    }

    /**
     * The incremental hint of a node: how the node is put into an existing layering.
     */
    public static final class LayerInfo {

        /** The hint of a node that is laid out from scratch. */
        public static final LayerInfo DEFAULT = new LayerInfo(PlacementRule.NONE);

        /** The hint of a node whose layer is not known yet and is assigned incrementally. */
        public static final LayerInfo UNASSIGNED = new LayerInfo(PlacementRule.LAYER_INCREMENTALLY);

        /** The hint of an item that is sequenced incrementally into its layer. */
        public static final LayerInfo INCREMENTAL = new LayerInfo(PlacementRule.SEQUENCE_INCREMENTALLY);

        /** The value of the hint's {@link PlacementRule}. */
        final byte kind;

        LayerInfo(@Nonnull PlacementRule rule) {
            // Only the rule's value is kept; getPlacement maps it back.
            this.kind = (byte) rule.getValue();
        }

        @Nonnull
        public PlacementRule getPlacement() {
            return PlacementRule.fromValue(kind);
        }
    }

    /**
     * The marks that an incremental layout gives nodes and edges while it decides which of them
     * are laid out anew ({@link TabularGroupSupport#computeReplacements}).
     */
    enum MarkState {
        /** The item is being prepared. */
        VISITED,
        /** The item is laid out anew. */
        PENDING
    }

    /**
     * Holds the {@link MarkState} of the nodes and edges of an incremental layout; an item without
     * a mark answers null.
     */
    interface Marker {
        @Nullable
        MarkState getMark(@Nonnull Object item);

        void setMark(@Nonnull Object item, @Nonnull MarkState state);
    }

    /**
     * The nodes and edges that the layering of one group level hides before its layerer runs, and
     * puts back afterwards (EdgeBendRouter).
     */
    static final class PendingEdges {
        final List<Object> nodes = new ArrayList<>();
        final List<Object> hiddenEdges = new ArrayList<>();
        final List<Object> edges = new ArrayList<>();
    }
}
