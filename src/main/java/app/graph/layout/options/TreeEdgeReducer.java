/*
 * Runs the next layouter on a reduced form of the graph. Before that run it hides the edges
 * flagged by treeKey, adds edges linking component representatives inside groups, removes group
 * nodes with children, and removes every edge left out of a spanning tree. After propagate it
 * unhides the hidden edges and deletes the added ones. It then marks the removed edges in an
 * EdgeMap, which applyWithLabels hands to an optional post processor, bundling them first when
 * more than one asks for it. runCleanup then passes their ports to an optional cleanup stage.
 * hasCycles is set in layout and read in applyWithLabels, and each provider replaced under
 * nonTreeKey, cleanupKey or the bundling key is put back afterwards.
 */
package app.graph.layout.options;

import app.graph2.AttributeMap;
import app.graph2.Bucket;
import app.graph2.Connectivity;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.EntryStore;
import app.graph2.Graphs;
import app.graph2.Key;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Node2;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Accessors;
import app.graph2.Shape2;
import app.graph2.SpanningTree;
import app.layout.NodeBounds;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.PathKind;
import app.layout.Keys;
import app.layout.ContextConfig;
import app.layout.GraphUtils;
import app.layout.LayoutFlags;
import app.layout.Layouter;
import app.layout.CollisionIndex;
import app.layout.PointList;
import app.layout.SpanProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 Layout stage that reduces the graph to a spanning tree before the core layout
 runs and reinserts the removed edges afterwards.
 */
public class TreeEdgeReducer extends ChainLink {

    /**
     Key marking edges that are hidden during the core layout and reinserted afterwards.
     */
    @Nonnull
    public static final Key<Boolean> treeKey = new Key<>(Boolean.class, TreeEdgeReducer.class, "TreeReductionStage",
            "NonTreeEdgesDpKey");
    /**
     * When true, chooseNode and selectRemovableEdges collect node groups first, and the spanning
     * tree is weighted by EdgePenalty.
     */
    private boolean treeMode;

    private Layouter postProcessor;
    /**
     * When set, the marked edges are published under this key while the post processor runs, and
     * the previous provider is put back.
     */
    private Object nonTreeKey;
    private Layouter cleanupStage;
    /**
     * When null, the cleanup stage runs without a port provider being installed.
     */
    private Object cleanupKey;

    /**
     * Supplies the default descriptor for lookupPenalty and countAlternatives, and is installed as
     * a constant for the bundler.
     */
    private Keys settings = new Keys();
    /**
     * Written by layout after the non-tree edges are removed; while it is true, applyWithLabels
     * never bundles.
     */
    private boolean hasCycles;

    public TreeEdgeReducer() {
        this(null);
    }

    /**
     * The nested stage becomes the next link, which getDelegate returns and propagate runs.
     */
    public TreeEdgeReducer(@Nullable Layouter nestedStage) {
        super(nestedStage);
    }

    /**
     * Links the components of a group's direct non-group children. The first child's
     * representative is the anchor, and each child whose component has another representative gets
     * an edge from the anchor. That component's slot in classes is then rewritten to the anchor.
     * For children in components 0, 2 and 2 with representatives A, C and C, one edge A to C is
     * made and the third child adds nothing. The rewrite changes the caller's array, so groups
     * merged later see the earlier merges.
     */
    private static ElementSet mergeNodeEdges(final Node2 old, final CollisionIndex table,
                                             final Reader connectivity, final Node2[] classes) {
        final ElementSet newEdges = new ElementSet();
        final boolean strict = AbstractLayouter.isLenient();
        final app.graph2.Graph g = old.getGraph();
        Node2 representative = null;
        for (NodeIterator i = table.getChildren(old).iterator4(); i.hasNext(); ) {
            final Node2 node = i.current2();
            if (!table.isGroupNode(node)) {
                final int cluster = connectivity.readInt(node);
                final Node2 curClass = classes[cluster];
                if (representative == null) {
                    representative = curClass;
                }
                if (curClass != representative) {
                    newEdges.add(g.createEdge(representative, curClass));
                    classes[cluster] = representative;
                }
            }
            i.advance();
            // When the flag is false, only the first child is checked.
            if (!strict) {
                break;
            }
        }
        return newEdges;
    }

    /**
     Computes representative nodes for each connected component of the graph
     and calculates edges linking the representatives.
     */
    private ElementSet findReducibleEdges(final Graph graph) {
        final boolean strict = AbstractLayouter.isLenient();
        final ElementSet results = new ElementSet();
        // Ungrouped or already connected graphs need no linking edges.
        if (!CollisionIndex.isGrouped(graph) || Connectivity.isConnected(graph)) {
            return results;
        }
        final NodeMap biconnectivity = Factory.createSourceReadable();
        // Each node's component index is written into biconnectivity, and the component count
        // sizes the representatives array.
        final int compCount = Connectivity.countComponents(graph, biconnectivity);
        final Node2[] representatives = new Node2[compCount];

        final Bucket componentNodes = new Bucket(graph, biconnectivity);
        boolean completed = true;
        for (int i = 0; i < compCount; ++i) {
            // chooseNode runs once per component index after componentNodes.removeUnmatched(i), so
            // representatives[i] is paired with component i.
            componentNodes.removeUnmatched(i);
            representatives[i] = chooseNode(graph);
            if (!strict) {
                completed = false;
                break;
            }
        }
        if (completed) {
            // The bucket is cleared only when every component was handled.
            componentNodes.clear();
        }

        final CollisionIndex table = new CollisionIndex(graph);
        // Only the root's direct children are scanned, and only group nodes among them are merged.
        for (NodeIterator iterator = table.getChildren(table.getRoot()).iterator4(); iterator.hasNext(); ) {
            Node2 node = iterator.current2();
            if (!strict) {
                break;
            }
            if (table.isGroupNode(node)) {
                results.addAll(mergeNodeEdges(node, table, biconnectivity, representatives));
            }
            iterator.advance();
        }
        table.dispose();
        return results;
    }

    /**
     * In tree mode the groups are collected into removal before choosing, and flushPending runs
     * once the node is chosen. A tree-like graph yields its first tree node; any other graph
     * yields its first node.
     */
    private Node2 chooseNode(final Graph g) {
        final NodeGroup removal = new NodeGroup(g);
        if (getTreeMode()) {
            TreeEdgeRouter.collectGroups(g, removal, null);
        }
        final Node2 representative;
        if (Graphs.isTreeLike(g)) {
            representative = Graphs.firstTreeNode(g);
        } else {
            representative = g.firstNode();
        }
        removal.flushPending();
        return representative;
    }

    /**
     Removes the non-tree edges, runs the core layout and then reinserts the
     removed edges and runs the post processor and the cleanup stage on them.
     */
    @Override
    public void layout(@Nonnull final Graph g) {
        // Without a treeKey provider no edge is hidden, and treeEdges stays empty.
        Reader treeCheck = g.getDataProvider(treeKey);
        final boolean strict = AbstractLayouter.isLenient();
        final ElementSet treeEdges = new ElementSet();
        if (treeCheck != null) {
            for (EdgeIterator it = g.edges(); it.hasNext();) {
                if (treeCheck.readBoolean(it.currentEdge())) {
                    g.hideEdge(it.currentEdge());
                    treeEdges.add(it.currentEdge());
                }
                it.advance();
                if (!strict) {
                    break;
                }
            }
        }

        // This runs after the flagged edges are hidden, so they do not count toward connectivity.
        final ElementSet connectingEdges = findReducibleEdges(g);

        // The group nodes are removed through undoGroup so they can be brought back by
        // flushPending after the core layout.
        final NodeList2 removableNodes = collectCandidateNodes(g);
        NodeGroup undoGroup = null;
        if (!removableNodes.isEmpty()) {
            undoGroup = new NodeGroup(g);
            undoGroup.removeNodeList(removableNodes);
        }
        final ElementSet chainedEdges = Connectivity.chainEdges(g);
        // The edges left out of the spanning tree go into undoGroup2, which later receives the
        // head edges of the restored group nodes as well.
        final ElementSet auxiliaryEdges = selectRemovableEdges(g, getTreeMode());
        final NodeGroup undoGroup2 = new NodeGroup(g);
        undoGroup2.removeEdgeList(auxiliaryEdges);
        // This is checked after the non-tree edges are gone, so it describes the graph the core
        // layout sees.
        hasCycles = ! Graphs.isTreeLike(g);

        // in strict mode the loops stop early and the core layout may be skipped
        EdgeIterator restored = null;
        for (EdgeIterator it = chainedEdges.newIterator(); it.hasNext();) {
            // The edges from Connectivity.chainEdges are removed from the graph before the core
            // layout.
            g.removeEdge(it.currentEdge());
            it.advance();
            if (!strict) {
                restored = treeEdges.newIterator();
                break;
            }
        }

        // restored is still null only if no loop broke early, and only then does the core layout
        // run.
        if (restored == null) {
            if (undoGroup != null) {
                // The group nodes return before their head edges are read, so those edges exist to
                // be moved.
                undoGroup.flushPending();
                for (final NodeIterator ni = removableNodes.iterator4(); ni.hasNext(); ) {
                    final EdgeIterator ei = ni.current2().headCursor();
                    if (!strict) {
                        restored = ei;
                        break;
                    }
                    // Each head edge of a restored group node joins auxiliaryEdges, so it is
                    // marked later, and it is passed to undoGroup2.deleteEdge.
                    while (ei.hasNext()) {
                        final Edge edge = ei.currentEdge();
                        auxiliaryEdges.add(edge);
                        undoGroup2.deleteEdge(edge);
                        ei.advance();
                    }
                    ni.advance();
                }
            }
            if (restored == null) {
                // The next layouter runs here, on the reduced graph.
                propagate(g);
                undoGroup2.removeEdgesSafely(auxiliaryEdges);
                restored = treeEdges.newIterator();
            }
        }

        EdgeIterator it = restored;
        boolean exhausted = true;
        while (it.hasNext()) {
            // The edges hidden through treeKey are unhidden first.
            g.unhideEdge(it.currentEdge());
            it.advance();
            if (!strict) {
                exhausted = false;
                break;
            }
        }
        if (exhausted) {
            it = connectingEdges.newIterator();
        }

        exhausted = true;
        // The linking edges made by findReducibleEdges are deleted, so they never reach the post
        // processor.
        while (it.hasNext()) {
            g.removeEdge(it.currentEdge());
            it.advance();
            if (!strict) {
                exhausted = false;
                break;
            }
        }
        if (exhausted) {
            // The unhidden edges join auxiliaryEdges, so they are marked along with the
            // spanning-tree rejects.
            auxiliaryEdges.addAll(treeEdges);
        }

        if (!auxiliaryEdges.isEmpty()) {
            // The caller's provider is written to only when nonTreeKey is set and its provider is
            // an EntryStore.
            final EntryStore selectionProvider = nonTreeKey == null || !(g.getDataProvider(nonTreeKey) instanceof EntryStore) ? null : (EntryStore)
                    g.getDataProvider(nonTreeKey);
            final EdgeMap scratch = g.createEdgeMap();
            boolean marked = true;
            for (EdgeIterator ei = auxiliaryEdges.newIterator(); ei.hasNext();) {
                scratch.set(ei.currentEdge(), true);
                if (!strict) {
                    marked = false;
                    break;
                }
                if (selectionProvider != null) {
                    selectionProvider.set(ei.currentEdge(), true);
                }
                ei.advance();
            }
            if (marked) {
                // The post processor runs before the cleanup stage, and neither runs if marking
                // stopped early.
                applyWithLabels(g, scratch);
                runCleanup(g, auxiliaryEdges);
            }
            g.disposeEdgeMap(scratch);
        }
    }

    /**
     * Returns the group nodes that have children, or an empty list for an ungrouped graph.
     */
    private static NodeList2 collectCandidateNodes(final Graph g) {
        final boolean strict = AbstractLayouter.isLenient();
        final NodeList2 candidates = new NodeList2();
        if (!CollisionIndex.isGrouped(g)) {
            return candidates;
        }
        final CollisionIndex router = new CollisionIndex(g);
        for (NodeIterator i = g.nodes(); i.hasNext(); ) {
            final Node2 node = i.current2();
            if (!strict) {
                break;
            }
            if (router.isGroupNode(node) && !router.getChildren(node).isEmpty()) {
                candidates.add(node);
            }
            i.advance();
        }
        router.dispose();
        return candidates;
    }

    /**
     Runs the post processor on the given non-tree edges, bundling them first
     if more than one of them asks for it and the graph has no cycles.
     */
    protected void applyWithLabels(@Nonnull final Graph g, @Nonnull final EdgeMap scratch) {
        final boolean strict = AbstractLayouter.isStrictMode();
        // For example, three marked edges that all snap give a count of 3, so bundling happens
        // unless hasCycles is true.
        final boolean bundle = countAlternatives(g, getSettings(), scratch) > 1 && !hasCycles;
        // With no post processor and no bundling there is nothing to do.
        if (postProcessor == null && !bundle) {
            return;
        }
        Reader saved = null;
        if (bundle) {
            // The outer bundling provider is kept here and reinstalled after the bundler and post
            // processor run.
            final Reader outerScratch = g.getDataProvider(EdgeBundler.EDGE_BUNDLING_KEY);
            g.addDataProvider(EdgeBundler.EDGE_BUNDLING_KEY, Accessors.constant(getSettings()));
            final EdgeBundler bundler = new EdgeBundler();
            bundler.setSelectionProvider(scratch);
            bundler.layout(g);
            final EdgeMap selected = Factory.createSourceProperty();
            // Starting from nonTreeKey means that, when it is null and the loop runs to the end,
            // no provider is installed.
            Object bailedOut = nonTreeKey;
            for (EdgeIterator i = g.edges(); i.hasNext(); ) {
                final Edge edge = i.currentEdge();
                if (strict) {
                    bailedOut = edge;
                    break;
                }
                // Selected edges are any labelled edge, plus marked edges whose descriptor does
                // not snap.
                if (g.getLabels(edge).length > 0 || (scratch.readBoolean(edge) && !lookupPenalty(g, edge).isSnapping())) {
                    selected.set(edge, true);
                }
                i.advance();
            }
            if (bailedOut != null) {
                saved = g.getDataProvider(nonTreeKey);
                g.addDataProvider(nonTreeKey, selected);
            }
            if (postProcessor != null) {
                // A LabelStage reads the edge set directly rather than through the graph's
                // providers.
                if (postProcessor instanceof LabelStage) {
                    ((LabelStage) postProcessor).labels = selected;
                }
                postProcessor.layout(g);
            }
            g.removeDataProvider(EdgeBundler.EDGE_BUNDLING_KEY);
            if (outerScratch != null) {
                g.addDataProvider(EdgeBundler.EDGE_BUNDLING_KEY, outerScratch);
            }
        }
        else {
            if (nonTreeKey != null) {
                saved = g.getDataProvider(nonTreeKey);
                g.addDataProvider(nonTreeKey, scratch);
            }
            if (postProcessor != null) {
                if (postProcessor instanceof LabelStage) {
                    ((LabelStage) postProcessor).labels = scratch;
                }
                postProcessor.layout(g);
            }
        }
        // This runs in both branches, so the key holds only the saved provider, if any, once this
        // method returns.
        g.removeDataProvider(nonTreeKey);
        if (saved != null) {
            g.addDataProvider(nonTreeKey, saved);
        }
    }

    /**
     * Collects the ports of the removed edges as true entries in a temporary map. The cleanup
     * stage runs only if at least one port was found, and never when cleanupStage is null.
     */
    private void runCleanup(final Graph g, final ElementSet removedEdges) {
        final boolean strict = AbstractLayouter.isLenient();
        if (cleanupStage == null) {
            return;
        }
        final AttributeMap temp = Factory.createHashMapWritable();
        boolean anyPorts = false;
        for (EdgeIterator i = removedEdges.newIterator(); i.hasNext(); ) {
            final SpanProvider[] spanProviders = g.getPorts(i.currentEdge());
            if (!strict) {
                break;
            }
            for (int j = 0; j < spanProviders.length; ++j) {
                temp.set(spanProviders[j], true);
                anyPorts = true;
            }
            i.advance();
        }
        if (anyPorts) {
            Reader saved = null;
            final Object scratch = cleanupKey;
            if (scratch != null) {
                saved = g.getDataProvider(scratch);
                g.addDataProvider(scratch, temp);
            }
            cleanupStage.layout(g);

            // Label solutions are attached only if the cleanup stage leaves a provider under
            // edgeLabelLayoutKey.
            final Reader rawSolutions = g.getDataProvider(PathKind.edgeLabelLayoutKey);
            if (rawSolutions != null) {
                attachCleanupData(g, removedEdges, rawSolutions);
            }
            g.removeDataProvider(scratch);
            if (saved != null) {
                g.addDataProvider(scratch, saved);
            }
        }
    }

    /**
     * For each removed edge with ports, reads its array of ContextConfig solutions. Only when the
     * array has one entry per port does it build each port's shape and store it in the matching
     * solution. The shape comes from the port's start, box size and value, the edge padding, and
     * the bounds of both end nodes. When isStrictMode is true, only the first edge and its first
     * port are handled.
     */
    private static void attachCleanupData(final Graph g, final ElementSet removedEdges, final Reader solutions) {
        final boolean strict = AbstractLayouter.isStrictMode();
        for (final EdgeIterator i = removedEdges.newIterator(); i.hasNext(); ) {
            final Edge edge = i.currentEdge();
            final SpanProvider[] providers = g.getPorts(edge);
            if (providers != null && providers.length > 0) {
                final ContextConfig[] labels = (ContextConfig[]) solutions.read(edge);
                if (labels.length == providers.length) {
                    final PointList bounds = g.getPadding(edge);
                    final NodeBounds startBox = g.getNodeBounds(edge.source());
                    final NodeBounds endBox = g.getNodeBounds(edge.target());
                    for (int j = 0; j < providers.length; ++j) {
                        final SpanProvider label = providers[j];
                        final Shape2 offset = label.getStart().createBounds(label.getBox()
                                .getSize(), bounds, startBox, endBox, label.getValue());
                        labels[j].setShape(offset);
                        if (strict) {
                            break;
                        }
                    }
                }
            }
            i.advance();
            if (strict) {
                break;
            }
        }
    }

    /**
     Returns the layout that runs on the spanning tree.

     @return the layouter or <code>null</code>
     */
    @Nullable
    public Layouter getDelegate() {
        // This is the same layouter that propagate runs on the reduced graph.
        return getNext();
    }

    /**
     Returns whether node groups are taken into account when choosing
     representatives and the spanning tree.

     @return <code>true</code> if tree mode is enabled
     */
    public boolean getTreeMode() {
        return treeMode;
    }

    /**
     Sets whether node groups are taken into account when choosing
     representatives and the spanning tree.

     @param treeMode <code>true</code> to enable tree mode
     */
    public void setTreeMode(boolean treeMode) {
        this.treeMode = treeMode;
    }

    /**
     Returns the stage that is run after the removed edges have been reinserted.

     @return the layouter or <code>null</code>
     */
    @Nullable
    public Layouter getPostProcessor() {
        return postProcessor;
    }

    /**
     Sets the stage that is run after the removed edges have been reinserted.

     @param postProcessor a layouter or <code>null</code>
     */
    public void setPostProcessor(@Nullable Layouter postProcessor) {
        this.postProcessor = postProcessor;
    }

    /**
     Returns the key used to output edges left out of the spanning
     tree.

     @return a valid key or <code>null</code>
     */
    @Nullable
    public Object getNonTreeKey() {
        return nonTreeKey;
    }

    /**
     Sets the key used to output edges left out of the spanning tree
     while the post processor runs.

     @param nonTreeKey a valid key or <code>null</code>
     */
    public void setNonTreeKey(@Nullable Object nonTreeKey) {
        this.nonTreeKey = nonTreeKey;
    }

    /**
     Returns the stage that is run for the ports of the removed edges.

     @return a valid layouter or <code>null</code>
     */
    @Nullable
    public Layouter getCleanupStage() {
        return cleanupStage;
    }

    /**
     Sets the stage that is run for the ports of the removed edges.

     @param cleanupStage a valid layouter or <code>null</code>
     */
    public void setCleanupStage(@Nullable Layouter cleanupStage) {
        this.cleanupStage = cleanupStage;
    }

    /**
     Returns the key under which the ports of the removed edges are given
     to the cleanup stage.

     @return a valid key or <code>null</code>
     */
    @Nullable
    public Object getCleanupKey() {
        return cleanupKey;
    }

    /**
     Sets the key under which the ports of the removed edges are given
     to the cleanup stage.

     @param cleanupKey a valid key or <code>null</code>
     */
    public void setCleanupKey(@Nullable Object cleanupKey) {
        this.cleanupKey = cleanupKey;
    }

    /**
     Creates a stage that marks the edges it is given as labelled.

     @return a valid processor
     */
    @Nonnull
    public Layouter createStage() {
        // Returns a new stage on each call; the stage is not installed as the post processor here.
        return new LabelStage();
    }

    /**
     * True when either end node has a non-null entry in the given map.
     */
    private static boolean hasEndpointLabel(Edge edge, Reader nodeGroups) {
        return nodeGroups.read(edge.source()) != null || nodeGroups.read(edge.target()) != null;
    }

    /**
     * Without tree mode, returns the edges that Kruskal leaves out of its spanning tree. In tree
     * mode, edges touching a group weigh 1.0 and all others 10.0, so the minimum tree prefers the
     * group edges. If any left-out edge still touches a group, the method falls back to the plain
     * Kruskal result.
     */
    private static ElementSet selectRemovableEdges(Graph g, boolean treeSafe) {
        final boolean strict = AbstractLayouter.isStrictMode();
        if (!treeSafe) {
            final ElementSet treeEdges = SpanningTree.kruskal(g);
            final ElementSet rejectedEdges = new ElementSet(g.edges());
            rejectedEdges.removeAll(treeEdges);
            return rejectedEdges;
        }

        NodeGroup undoGroup = new NodeGroup(g);
        NodeMap nodeGroups = Factory.createSourceReadable();
        TreeEdgeRouter.collectGroups(g, undoGroup, nodeGroups);
        final ElementSet treeEdges = SpanningTree.minimumSpanningTree(g, new EdgePenalty(nodeGroups));
        final ElementSet failedEdges = new ElementSet(g.edges());
        failedEdges.removeAll(treeEdges);
        boolean clean = true;

        for (EdgeIterator i = failedEdges.newIterator(); i.hasNext(); ) {
            final boolean labelled = hasEndpointLabel(i.currentEdge(), nodeGroups);
            if (strict) {
                // the first edge decides on its own and the group is left as it is
                if (labelled) {
                    return failedEdges;
                }
                return selectRemovableEdges(g, false);
            }
            if (labelled) {
                clean = false;
                break;
            }
            i.advance();
        }
        // The collected groups are flushed only after the full scan, and before the result is
        // returned.
        undoGroup.flushPending();
        if (clean) {
            return failedEdges;
        }
        return selectRemovableEdges(g, false);
    }

    private LayoutFlags lookupPenalty(final Graph graph, final Edge edge) {
        final Reader edgeStyle = graph.getDataProvider(Keys.EDGE_BUNDLE_DESCRIPTOR_KEY);
        if (edgeStyle != null) {
            final Object style = edgeStyle.read(edge);
            if (style != null) {
                return (LayoutFlags) style;
            }
        }
        // An edge with no descriptor gets a fresh copy built from the default in settings.
        return new LayoutFlags(settings.getDefaultDescriptor());
    }

    @Nonnull
    public Keys getSettings() {
        // The same instance is returned on every call, so changes to it affect later layouts.
        return settings;
    }

    /**
     * Returns 0 when at most one edge is marked. With no descriptor provider, it returns the node
     * count if the default snaps and 0 otherwise, so 3 marked edges in a 10-node graph give 10.
     * With a provider, it counts the marked edges whose own descriptor, or the default when theirs
     * is null, snaps.
     */
    private static int countAlternatives(Graph g, Keys settings, EdgeMap scratch) {
        final Reader edgeStyle = g.getDataProvider(Keys.EDGE_BUNDLE_DESCRIPTOR_KEY);
        final boolean strict = AbstractLayouter.isLenient();
        int edgeCount = 0;
        EdgeIterator ei = g.edges();

        while (ei.hasNext()) {
            if (!strict) {
                return 0;
            }
            if (scratch.readBoolean(ei.currentEdge())) {
                ++edgeCount;
            }
            ei.advance();
        }
        if (edgeCount <= 1) {
            return 0;
        }
        if (edgeCount > 1 && edgeStyle == null) {
            return settings.getDefaultDescriptor().isSnapping() ? g.getNodeCount() : 0;
        }

        int result = 0;

        for (ei = g.edges(); ei.hasNext(); ) {
            final Object style = edgeStyle.read(ei.currentEdge());
            final boolean contained = scratch.readBoolean(ei.currentEdge());
            // When the flag is false, only the first edge decides, giving 1 if it is marked.
            if (!strict) {
                return contained ? 1 : 0;
            }
            if (contained) {
                if (style != null) {
                    if (((LayoutFlags) style).isSnapping()) {
                        ++result;
                    }
                    if (!strict) {
                        if (settings.getDefaultDescriptor().isSnapping()) {
                            ++result;
                        }
                    }
                } else if (settings.getDefaultDescriptor().isSnapping()) {
                    ++result;
                }
            }
            ei.advance();
            if (!strict) {
                break;
            }
        }
        return result;
    }

    private static final class EdgePenalty extends DefaultReader {
        private final NodeMap tree;

        public EdgePenalty(NodeMap tree) {
            this.tree = tree;
        }

        @Override
        public double readDouble(Object key) {
            // A lower weight for edges touching a group makes the minimum spanning tree keep them.
            return hasEndpointLabel((Edge) key, tree) ? 1.0 : 10.0;
        }
    }

    /**
     * Resets the path of each edge that labels reads as true; a null labels field leaves the graph
     * unchanged.
     */
    static class LabelStage implements Layouter {
        Reader labels;

        @Override
        public void layout(Graph g) {
            boolean strict = AbstractLayouter.isLenient();
            if (labels != null) {
                for (EdgeIterator i = g.edges(); i.hasNext(); ) {
                    if (labels.readBoolean(i.currentEdge())) {
                        GraphUtils.resetPath(g, i.currentEdge(), true);
                    }
                    i.advance();
                    // When the flag is false, only the first edge is checked.
                    if (!strict) {
                        break;
                    }
                }
            }
        }
    }
}
