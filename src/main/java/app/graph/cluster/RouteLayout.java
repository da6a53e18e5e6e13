/*
 * Routes the edges of a graph. It first prepares per-edge bound descriptors and label
 * configurations. It then splits each non-loop edge through a zero-size helper node attached to
 * the group that a selector picks. The prepared graph goes to a LayoutEngine with a solver task,
 * label collector, port spacer and marker. Afterwards the helper nodes are removed and the graph
 * data that was replaced is restored. The getters and setters only store options that doLayout
 * reads, and several are aliases. The fields graph, context, solver, edgeSet and nodeList are
 * filled during a run and set to null at its end.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.Accessors;
import app.graph2.PropertyMaps;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.graph2.SlotNode;
import app.layout.AbstractLayout;
import app.layout.Block;
import app.layout.CollisionIndex;
import app.layout.ContextConfig;
import app.layout.GridLayouter;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.LabelStyle;
import app.layout.PathValue;
import app.layout.Layouter;
import app.layout.PathKind;
import app.layout.PolylineSimplifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

class RouteLayout extends AbstractLayout {

    /**
     * Used as given when set, otherwise built with Traversal.traverse; every run ends by setting
     * it back to null, so a solver passed to setSolver serves one run only.
     */
    private RouteSolver solver;
    private GraphContext context;
    private Graph graph;
    /**
     * Grid spacing handed to the engine; 25 unless changed.
     */
    private int spacing;
    /**
     * Passed to the SolverTask; setCompacted switches it between the direct and the iterative
     * constant.
     */
    private int algorithm;
    private boolean strict;
    /**
     * Passed to the solver task; the time-limit rule in doLayout can switch it off for one run,
     * together with strict, orthogonal and preserveOrder.
     */
    private boolean debugOutput;
    /**
     * Holds the graph's edges as they were before splitting; the solver task, the checker and
     * removeIntermediateNodes work from this set.
     */
    private ElementSet edgeSet;
    private NodeList2 nodeList;
    /**
     * Default descriptor for edges that have no entry of their own under the model key.
     */
    private app.graph.cluster.LabelStyle bounds;
    /**
     * Sent to the label collector and the engine, and it picks the port spacer mode.
     */
    private boolean orthogonal;
    private boolean preserveOrder;
    private boolean collectSet;
    /**
     * When set, a Point2 stage collects bounds before the engine runs and applies them afterwards.
     */
    private boolean trackBounds;
    /**
     * Long.MAX_VALUE means no limit; any value is also handed to the engine as its time budget.
     */
    private long timeLimit;
    private boolean stable;

    /**
     * Defaults: algorithm 1, strict routing and the reduction pass on, orthogonal on, no time
     * limit, spacing 25, a GridLayouter with no nested layouter, and a new default descriptor.
     */
    public RouteLayout() {
        this.solver = null;
        this.algorithm = 1;
        this.strict = true;
        this.debugOutput = true;
        this.orthogonal = true;
        this.timeLimit = Long.MAX_VALUE;
        this.setPreserveGraph(false);
        this.setAllowEmpty(false);
        this.setLayouter(new GridLayouter((Layouter) null));
        this.setAdjusted(true);
        this.bounds = new app.graph.cluster.LabelStyle();
        this.setSpacing(25);
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long limit) {
        this.timeLimit = limit;
    }

    public boolean isCollectSet() {
        return this.collectSet;
    }

    public void setCollectSet(boolean set) {
        this.collectSet = set;
    }

    public boolean isTrackBounds() {
        return this.trackBounds;
    }

    public void setTrackBounds(boolean track) {
        this.trackBounds = track;
    }

    public boolean isOrthogonal() {
        return this.orthogonal;
    }

    public void setOrthogonal(boolean ortho) {
        this.orthogonal = ortho;
    }

    public boolean isPreserveOrder() {
        return this.preserveOrder;
    }

    public void setPreserveOrder(boolean preserve) {
        this.preserveOrder = preserve;
    }

    public void setSolver(RouteSolver s) {
        this.solver = s;
    }

    public app.graph.cluster.LabelStyle getBounds() {
        return this.bounds;
    }

    public void setBounds(app.graph.cluster.LabelStyle b) {
        this.bounds = b;
    }

    public int getSpacing() {
        return this.spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getAlgorithm() {
        return this.algorithm;
    }

    public void setAlgorithm(int algo) {
        this.algorithm = algo;
    }

    public boolean isStrict() {
        return this.strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** Same as {@link #setTimeLimit(long)}. */
    public void setMaxDuration(long duration) {
        this.setTimeLimit(duration);
    }

    /** Same as {@link #setBounds}: the default edge descriptor. */
    public void setResult(app.graph.cluster.LabelStyle result) {
        this.setBounds(result);
    }

    /** The routing grid: the spacing. */
    public int getGridSize() {
        return this.getSpacing();
    }

    public void setGridSize(int gridSize) {
        this.setSpacing(gridSize);
    }

    /** The optimization: the strict routing. */
    public void setOptimizationEnabled(boolean enabled) {
        this.setStrict(enabled);
    }

    /** The postprocessing: the reduction pass after routing ({@link #setDebugOutput}). */
    public void setPostprocessingEnabled(boolean enabled) {
        this.setDebugOutput(enabled);
    }

    /** Compacted: the direct subgraph algorithm (the default); otherwise the iterative one. */
    public boolean isCompacted() {
        return this.algorithm == SolverTask.ALGORITHM_DIRECT;
    }

    public void setCompacted(boolean compacted) {
        // Compacted maps to the direct solver constant, anything else to the iterative one.
        this.setAlgorithm(compacted ? SolverTask.ALGORITHM_DIRECT : SolverTask.ALGORITHM_ITERATIVE);
    }

    /** Kept for the group layout that passes it on; the run does not read it. */
    public boolean isStable() {
        return this.stable;
    }

    public void setStable(boolean stable) {
        this.stable = stable;
    }

    /** The group layout passes this on; this layout keeps nothing for it. */
    public void setAllowOverlap(boolean allowOverlap) {
    }

    /** The group layout passes this on; this layout keeps nothing for it. */
    public void setKeepSpacing(boolean keepSpacing) {
    }

    /** Same as {@link #layout(Graph)}. */
    public void apply(Graph g) {
        this.layout(g);
    }

    public boolean isDebugOutput() {
        return this.debugOutput;
    }

    public void setDebugOutput(boolean output) {
        this.debugOutput = output;
    }

    @Override
    protected void doLayout(Graph g) {
        this.graph = g;
        int[] flags = Diagram.flags();
        boolean strict = this.isStrict();
        boolean debug = this.isDebugOutput();
        boolean ortho = this.orthogonal;
        boolean preserve = this.preserveOrder;
        // a zero time limit, or a tight one on a large graph, switches the optional passes off
        if (this.timeLimit < Long.MAX_VALUE && (this.timeLimit == 0L || g.getNodeCount() > 1000 && this.timeLimit < 10000L)) {
            // Example: a limit of 5000 on 1500 nodes turns these off, while 5000 on 800 nodes, or
            // 20000 on any size, keeps them. Only the local copies change, so the fields stay as
            // they were set.
            strict = false;
            debug = false;
            ortho = false;
            preserve = false;
        }

        // These are filled before insertBendNodes replaces edges, so edgeSet keeps the original
        // edges that later identify each split.
        this.nodeList = new NodeList2();
        this.edgeSet = new ElementSet();
        this.nodeList.addAllFrom(g.nodes());
        this.edgeSet.addAll(java.util.Arrays.asList(g.getEdgeArray()));
        Reader modelReader = g.getData(LabelLayoutProcessor.modelKey);
        // Each edge gets copy() of its own descriptor or of the default bounds; the new map
        // replaces the model entry until the run ends.
        EdgeMap edgeBoundsMap = PropertyMaps.createSourceProperty();
        EdgeIterator edges = g.edges();

        while (true) {
            if (edges.hasNext()) {
                Edge edge = edges.currentEdge();
                app.graph.cluster.LabelStyle perEdge = this.resolveBounds(edge, modelReader);
                if (flags == null) {
                    break;
                }

                if (perEdge != null) {
                    edgeBoundsMap.set(edge, perEdge.copy());
                }

                edges.advance();
                if (flags != null) {
                    continue;
                }

                SlotNode.allocate(SlotNode.isDisabled());
            }

            // The model key now points at the per-run map; the old reader is put back after the
            // engine has run.
            g.put(LabelLayoutProcessor.modelKey, edgeBoundsMap);
            break;
        }

        EdgeMap edgeMap = g.getEdgeMap();
        Reader edgeLabelMap = g.getData(PathKind.edgeLabelLayoutKey);
        PortAligner portAligner = null;
        labels:
        {
            // Only with edge label data present: each edge's configuration array becomes a list
            // sorted by EdgeOrderComparator and stored in the graph's edge map, which
            // distributePorts later splits between the halves.
            if (edgeLabelMap != null) {
                portAligner = new PortAligner();
                portAligner.applyLabelDescriptors(g);
                EdgeIterator labelEdges = g.edges();
                do {
                    if (!labelEdges.hasNext()) {
                        break;
                    }

                    Edge e = labelEdges.currentEdge();
                    ContextConfig[] configs = (ContextConfig[]) edgeLabelMap.read(e);
                    if (flags == null) {
                        break labels;
                    }

                    if (configs != null) {
                        ArrayList list = toList(configs);
                        Sorting.sortListWith(list, new EdgeOrderComparator());
                        edgeMap.set(e, list);
                    }

                    labelEdges.advance();
                } while (flags != null);
            }

            // The solver must exist from here on, because minimum sizes, the context and the
            // splitting all read it.
            if (this.solver == null) {
                this.solver = Traversal.traverse(g);
            }
        }

        Reader sizeReader = g.getData(GroupingDataKeys.MINIMUM_NODE_SIZE_KEY);
        sizes:
        {
            // Only nodes that the solver knows, that are eligible and that the collision index
            // reports as group nodes can grow. Each dimension becomes the larger of current and
            // minimum; example: 40x10 with minimum 30x20 becomes 40x20.
            if (sizeReader != null) {
                CollisionIndex collision = new CollisionIndex(g);
                NodeIterator iter = g.nodes();
                while (iter.hasNext()) {
                    Node2 node = iter.current2();
                    ElementHandle candidate = this.solver.getNode(node);
                    if (flags == null) {
                        break sizes;
                    }

                    // enlarge eligible nodes to their minimum size
                    if (candidate != null && candidate.isEligible() && collision.isGroupNode(node)) {
                        NodeSize minimum = (NodeSize) sizeReader.read(node);
                        NodeSize size = g.getSize(node);
                        if (minimum != null) {
                            g.setSize(node, Math.max(size.width, minimum.width), Math.max(size.height, minimum.height));
                        }
                    }

                    iter.advance();
                    if (flags == null) {
                        break;
                    }
                }

                collision.dispose();
            }

            // The context is built after the size changes, so it sees the enlarged nodes.
            this.context = new GraphContext(g, this.solver);
        }

        EdgeIterator contextEdges = this.context.getGraph().edges();
        while (true) {
            if (contextEdges.hasNext()) {
                this.context.registerEdge(contextEdges.currentEdge());
                contextEdges.advance();
                if (flags == null) {
                    break;
                }

                if (flags != null) {
                    continue;
                }
            }

            // Splitting comes after the edges are registered because each split is stored in the
            // context with putChain.
            this.insertBendNodes(edgeMap, edgeBoundsMap);
            break;
        }

        EdgeIterator sequenceEdges = Sequence.of(this.context.getGraph(), this.context.getRoots()).iterator();
        while (true) {
            if (sequenceEdges.hasNext()) {
                this.context.addEdge(sequenceEdges.currentEdge());
                sequenceEdges.advance();
                if (flags == null) {
                    break;
                }

                if (flags != null) {
                    continue;
                }
            }

            EdgeReplacer.replaceEdges(this.context, edgeMap, edgeBoundsMap);
            this.context.hideGroups();
            break;
        }

        // With tracking off, resolved stays null: the sweep stage, task callback and spacer bounds
        // get null, the marker keeps no bounds, and the final apply and release are skipped.
        Point2 resolved = this.isTrackBounds() ? new Point2() : null;
        if (resolved != null) {
            resolved.setEdgeMap(edgeBoundsMap);
            resolved.collectFrom(g, new HashSet(this.edgeSet));
        }

        LayoutEngine engine = new LayoutEngine();
        engine.setSweepStage(resolved);
        engine.setSpacing(this.spacing);
        engine.setFallbackValue(this.bounds);
        engine.setRelaxed(false);
        engine.setCollectSet(this.isCollectSet());
        engine.setEdgeRegistry(this.context);
        engine.setTimeBudget(this.timeLimit);
        // The task works on the pre-split edge set and on strict and debug values that the time
        // rule may have reduced.
        SolverTask task = new SolverTask(this.context, this.edgeSet);
        task.setAlgorithm(this.algorithm);
        task.setCallback(resolved);
        task.setDebugOutput(debug);
        task.setStrict(strict);
        engine.setSolverTask(task);
        engine.setAutoLayout(false);
        engine.setChecker(new Checker(this.context, this.edgeSet));
        LabelCollector labelCollector = new LabelCollector();
        labelCollector.setPreserveOrder(preserve);
        labelCollector.setOrthogonal(ortho);
        engine.setOrthogonalMode(ortho);
        labelCollector.setContext(this.solver);
        labelCollector.setGraph(this.context);
        engine.setLabelCollector(labelCollector);
        PortSpacer spacer = new PortSpacer();
        spacer.setBounds(resolved);
        // This phase entry exists only while the engine runs; it is removed again below.
        g.put(LayoutPhase.PHASE_KEY, Accessors.constant(5));
        // Mode 2 for orthogonal runs and 3 otherwise, following the value that may have been
        // reduced.
        spacer.setMode(ortho ? 2 : 3);
        engine.setPortSpacer(spacer);
        // Debug mode depends only on whether node label data is present, and compact mode only on
        // whether edge label data is present.
        engine.setDebugEnabled(g.getData(PathKind.nodeLabelLayoutKey) != null);
        engine.setCompactMode(g.getData(PathKind.edgeLabelLayoutKey) != null);
        Marker marker = new Marker(edgeMap);
        engine.setMarker(marker);
        if (resolved != null) {
            marker.setBounds(resolved.getBounds());
        }

        engine.setConstraints((AbstractTreeLayout) null);
        engine.setPackingStage((Callback) null);
        engine.setHierarchyStage((Scheduler) null);
        engine.setUseSpacing(true);
        engine.setIncremental(false);
        engine.doLayout(g);

        // Helper nodes are found through the context chains, so they must be removed before
        // clearState and before the context is dropped.
        this.removeIntermediateNodes();
        this.context.clearState();
        (new PolylineSimplifier()).layout(g);
        // The model key goes back to the caller's reader, or is removed when there was none.
        if (modelReader != null) {
            g.put(LabelLayoutProcessor.modelKey, modelReader);
            if (flags == null) {
                g.remove(LabelLayoutProcessor.modelKey);
            }
        } else {
            g.remove(LabelLayoutProcessor.modelKey);
        }

        g.remove(LayoutPhase.PHASE_KEY);
        // The edge map read at the start is set back on the graph only when there was no edge
        // label data.
        if (edgeLabelMap == null) {
            g.setEdgeMap(edgeMap);
        }

        if (portAligner != null) {
            portAligner.revertLabelDescriptors(g);
        }

        if (resolved != null) {
            resolved.apply(g);
            resolved.release(g);
        }

        // Dropping the per-run state makes the next run build a fresh solver unless setSolver is
        // called again.
        this.solver = null;
        this.context = null;
        this.graph = null;
        this.edgeSet = null;
        this.nodeList = null;
    }

    /**
     * Copies the array into a new list of the same length, keeping the order.
     */
    private static ArrayList toList(Object[] array) {
        ArrayList result = new ArrayList(array.length);
        int[] flags = Diagram.flags();

        for (int i = 0; i < array.length; ++i) {
            if (flags == null) {
                return result;
            }

            result.add(array[i]);
            if (flags == null) {
                break;
            }
        }

        return result;
    }

    // removes the helper nodes that were inserted into split edges
    void removeIntermediateNodes() {
        int[] flags = Diagram.flags();
        EdgeIterator edges = this.edgeSet.newIterator();
        while (edges.hasNext()) {
            Edge edge = edges.currentEdge();
            ElementSet route = this.context.getChain(edge);
            if (route != null) {
                // The helper node is the target of the first edge in the chain; edges that were
                // not split have no chain and are skipped.
                Node2 bend = route.first().getTarget();
                this.graph.remove(bend);
            }

            edges.advance();
            if (flags == null) {
                break;
            }
        }
    }

    // routes each non-loop edge through a zero-size node attached to the group picked for its endpoints
    private void insertBendNodes(EdgeMap edgeMap, EdgeMap boundsMap) {
        EdgeIterator edges = this.graph.edges();
        int[] flags = Diagram.flags();
        edges.reset();

        while (edges.hasNext()) {
            Edge original = edges.currentEdge();
            split:
            {
                // Self-loops are never split.
                if (original.getSource() != original.getTarget()) {
                    ElementHandle sourceHandle = this.solver.getNode(original.getSource());
                    ElementHandle targetHandle = this.solver.getNode(original.getTarget());
                    // The handle that the selector returns decides whose parent group receives the
                    // helper node; if it returns neither handle, the edge is left as it is.
                    ElementHandle preferred = (ElementHandle) Selector.choose(sourceHandle, targetHandle);
                    if (preferred == sourceHandle) {
                        ElementHandle parent = sourceHandle.getParent();
                        Node2 bend = this.graph.createNode();
                        // Zero size keeps the helper from taking room; attachNode ties it to the
                        // group, and its result is stored as that group's route.
                        this.graph.setSize(bend, 0.0D, 0.0D);
                        parent.setRoute(this.solver.attachNode(parent, bend));
                        Edge first = this.graph.createEdge(original.getSource(), bend);
                        Edge second = this.graph.createEdge(bend, original.getTarget());
                        ElementSet pair = new ElementSet();
                        pair.append(first);
                        pair.append(second);
                        // Labels and bounds move to the two halves before the original is removed,
                        // since both steps read the original edge's entries.
                        this.distributePorts(original, pair, edgeMap, false);
                        this.balanceBounds(original, pair, boundsMap);
                        this.context.putChain(original, pair);
                        this.graph.removeEdge(original);
                        if (flags != null) {
                            // Leaving here skips the target branch, so an edge whose two handles
                            // are the same object is split only once.
                            break split;
                        }
                    }

                    if (preferred == targetHandle) {
                        ElementHandle parent = targetHandle.getParent();
                        Node2 bend = this.graph.createNode();
                        this.graph.setSize(bend, 0.0D, 0.0D);
                        parent.setRoute(this.solver.attachNode(parent, bend));
                        Edge first = this.graph.createEdge(original.getSource(), bend);
                        Edge second = this.graph.createEdge(bend, original.getTarget());
                        ElementSet pair = new ElementSet();
                        pair.append(first);
                        pair.append(second);
                        this.distributePorts(original, pair, edgeMap, false);
                        this.balanceBounds(original, pair, boundsMap);
                        this.context.putChain(original, pair);
                        this.graph.removeEdge(original);
                    }
                }
            }

            edges.advance();
            if (flags == null) {
                break;
            }
        }
    }

    /**
     * Splits the original edge's label configurations between the halves. With flag unset, inside
     * or source-side ones go to the first half and the rest to the second; with flag set, source-
     * or target-side ones go to the second and the rest to the first. Example (flag unset):
     * [inside, source, other] gives [inside, source] and [other]. Both halves receive a list,
     * possibly empty, and an edge without configurations leaves both halves unset.
     */
    private void distributePorts(Edge original, ElementSet pair, EdgeMap edgeMap, boolean flag) {
        int[] flags = Diagram.flags();
        ArrayList contexts = (ArrayList) edgeMap.read(original);
        if (contexts != null && !contexts.isEmpty()) {
            ArrayList first = new ArrayList();
            ArrayList second = new ArrayList();

            for (ContextConfig contextConfig : (ArrayList<ContextConfig>) contexts) {
                PathValue info = contextConfig.getInfo();
                if (flags == null) {
                    return;
                }

                sort:
                {
                    if (flag) {
                        if (info.isSourceSide() || info.isTargetSide()) {
                            second.add(contextConfig);
                            if (flags != null) {
                                break sort;
                            }
                        }

                        first.add(contextConfig);
                        if (flags != null) {
                            break sort;
                        }
                    }

                    if (!info.isInside() && !info.isSourceSide()) {
                        second.add(contextConfig);
                        if (flags == null) {
                            first.add(contextConfig);
                        }
                    } else {
                        first.add(contextConfig);
                    }
                }

                if (flags == null) {
                    break;
                }
            }

            edgeMap.set(pair.first(), first);
            edgeMap.set(pair.last(), second);
        }
    }

    /**
     * Returns the edge's descriptor under the model key when the reader exists and has one,
     * otherwise the layout's default bounds.
     */
    private app.graph.cluster.LabelStyle resolveBounds(Edge edge, Reader reader) {
        return reader != null && reader.read(edge) != null ? (app.graph.cluster.LabelStyle) reader.read(edge) : this.bounds;
    }

    /**
     * Spreads the original edge's descriptor over the chain: every edge gets at least its minY,
     * only the first keeps minX and only the last keeps maxX. Edges that already have a descriptor
     * take the maxima in place; the others get a copy with minX zeroed after the first edge and
     * maxX zeroed before the last. Example: minX 10 and maxX 20 over two new edges give (10, 0)
     * and (0, 20). Nothing happens when the original has no descriptor.
     */
    private void balanceBounds(Edge original, ElementSet pair, EdgeMap boundsMap) {
        int[] flags = Diagram.flags();
        app.graph.cluster.LabelStyle merged = (app.graph.cluster.LabelStyle) boundsMap.read(original);
        if (merged != null) {
            int index = 0;
            EdgeIterator iter = pair.newIterator();

            do {
                if (!iter.hasNext()) {
                    return;
                }

                Edge current = iter.currentEdge();
                app.graph.cluster.LabelStyle existing = (app.graph.cluster.LabelStyle) boundsMap.read(current);
                apply:
                {
                    if (existing != null) {
                        existing.setMinY(Math.max(existing.getMinY(), merged.getMinY()));
                        if (index == 0) {
                            existing.setMinX(Math.max(existing.getMinX(), merged.getMinX()));
                        }

                        if (index == pair.size() - 1) {
                            existing.setMaxX(Math.max(existing.getMaxX(), merged.getMaxX()));
                        }

                        if (flags != null) {
                            break apply;
                        }
                    }

                    app.graph.cluster.LabelStyle clone = merged.copy();
                    if (index > 0) {
                        clone.setMinX(0.0D);
                    }

                    if (index < pair.size() - 1) {
                        clone.setMaxX(0.0D);
                    }

                    boundsMap.set(current, clone);
                }

                iter.advance();
                index++;
            } while (flags != null);
        }
    }

    /**
     * Orders label configurations by rank: inside and not source-side first (0), source-side next
     * (1), the rest last (2); equal ranks compare as 0. Example: [other, source, inside] sorts to
     * [inside, source, other].
     */
    static class EdgeOrderComparator implements Comparator<Object> {
        private static final int RANK_NONE = 0;
        private static final int RANK_SOURCE = 1;
        private static final int RANK_OTHER = 2;

        EdgeOrderComparator() {
        }

        @Override
        public int compare(Object a, Object b) {
            ContextConfig configA = (ContextConfig) a;
            ContextConfig configB = (ContextConfig) b;
            PathValue infoA = configA.getInfo();
            PathValue infoB = configB.getInfo();
            int i1 = this.rank(infoA);
            int i2 = this.rank(infoB);
            if (i1 < i2) {
                return -1;
            } else if (i1 > i2) {
                return 1;
            } else {
                return 0;
            }
        }

        private int rank(PathValue info) {
            if (info.isSourceSide()) {
                return 1;
            } else {
                return !info.isInside() && !info.isSourceSide() ? 2 : 0;
            }
        }
    }

    /**
     * Applies label descriptors before the run and reverts them afterwards. A normalized
     * descriptor on the left side gets the PRIMARY style and is returned at once; otherwise an
     * adjustable one gets SECONDARY.
     */
    private static class PortAligner extends Block {
        PortAligner() {
        }

        @Override
        protected PathValue normalizeDescriptor(PathValue info) {
            int[] flags = Diagram.flags();
            info = super.normalizeDescriptor(info);
            if (info.isLeftSide()) {
                info.setStyle(LabelStyle.PRIMARY);
                if (flags != null) {
                    return info;
                }
            }

            if (info.isAdjustable()) {
                info.setStyle(LabelStyle.SECONDARY);
            }

            return info;
        }
    }
}
