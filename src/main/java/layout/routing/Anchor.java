package layout.routing;

import app.graph2.TypeKey;
import app.graph2.Cursor2;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.GraphSnapshot;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Rect;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.graph2.TypeKey2;
import app.graph2.TypedPropertyKey2;
import app.layout.AbstractLayout;
import app.layout.ContextConfig;
import app.layout.CrossingMinimizer;
import app.layout.Graph;
import app.layout.Analysis;
import app.layout.GroupMode;
import app.layout.HintKeys;
import app.layout.Keys;
import app.layout.LabelPlacementStage;
import app.layout.LayoutAlgorithm;
import app.layout.PathKind;
import app.layout.PortSide;
import app.layout.StackLayout;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hierarchic layout algorithm that configures a delegate {@link LayoutConstants} layouter
 * and runs it on the graph.
 */
public class Anchor extends AbstractLayout {

    /**
     * The inherited partitioning, placement, sequencing and layering stages are switched off; the
     * delegate layouter does that work.
     */
    public Anchor() {
        setPartitioningEnabled(false);
        setPlacementEnabled(false);
        setSequencingEnabled(false);
        setLayeringEnabled(false);

        incrementalMode = (byte) UpdateMode.FROM_SCRATCH.getValue();
        // Calling the getter creates the delegate here, because the label translator, from-scratch
        // sequencer and from-scratch layerer below are taken from it.
        LayoutConstants delegate = getHierarchicLayouter();

        labelLayoutTranslator = delegate.getLabelLayoutTranslator();
        fromScratchSequencer = delegate.getFromScratchSequencer();

        fromScratchLayerer = delegate.getFromScratchLayerer();


        // One grid stage instance is given both to the delegate as an option and to this
        // algorithm.
        final ITable gridStage = new ITable();
        delegate.setOption("HierarchicLayouter.PartitionGridLayoutStage.Instance", gridStage);
        // runs outside the orientation stage, whose end would write over the grid's extents
        setGridStage(gridStage);
        // partitionStage gets its owner later, in prepareGraph.
        partitionStage = new RoutingOptions();
        addStage(partitionStage);
        addStage(new PortConstraintPass());
        final StackLayout stackLayout = new StackLayout();
        // edges are not laid out by the core stack layout
        stackLayout.setLayoutEdges(false);
        // getMirrorMaskProvider reads the flow direction of this StackLayout while it is the core
        // algorithm.
        setCoreAlgorithm(stackLayout);
    }

    /**
     * Specifies the alignment policy for layered groups.
     */
    @Nonnull
    public GroupAlignment getGroupAlignment() {
        return GroupAlignment.fromValue(groupAlignment);
    }

    /**
     * Specifies the alignment policy for layered groups.
     */
    public void setGroupAlignment(@Nonnull GroupAlignment a) {
        // Only TOP, CENTER and BOTTOM are accepted. Any other value throws and leaves the current
        // alignment unchanged.
        switch (a) {
            case TOP:
            case CENTER:
            case BOTTOM:
                this.groupAlignment = (byte) a.getByteValue();
                break;
            default:
                throw new IllegalArgumentException("Invalid Group alignment policy: " + (byte) a.getByteValue());
        }
    }

    private byte groupAlignment = (byte) GroupAlignment.CENTER.getByteValue();

    /**
     * Determines whether compaction is enabled for the recursive group layerer.
     */
    public boolean isCompactionEnabled() {
        return compactionEnabled;
    }

    /**
     * Specifies whether compaction is enabled for the recursive group layerer.
     */
    public void setCompactionEnabled(boolean compactionEnabled) {
        this.compactionEnabled = compactionEnabled;
    }

    private boolean compactionEnabled = false;

    @Nonnull
    public PreRoutingResult getComponentArrangement() {
        return PreRoutingResult.fromValue(componentArrangement);
    }

    public void setComponentArrangement(@Nonnull PreRoutingResult a) {
        switch (a) {
            case COMPACT:
            case TOPMOST:
                componentArrangement = (byte) a.getByteValue();
                // The field is written first because setLayoutStrategy reads it to pick the
                // wrapper: SwappableLayerer for COMPACT, CoreWrapper otherwise. Re-setting the
                // current strategy rewraps the layerer to match the new arrangement.
                setLayoutStrategy(getLayoutStrategy());
                break;
            default:
                throw new IllegalArgumentException("Invalid component arrangement policy: " + (byte) a.getByteValue());
        }
    }

    private byte componentArrangement = (byte) PreRoutingResult.TOPMOST.getByteValue();

    /**
     * Gets the maximum duration for the layout calculation.
     */
    public long getMaximumDuration() {
        return maximumDuration;
    }

    public void setMaximumDuration(long maximumDuration) {
        // Zero is accepted. The default of Long.MAX_VALUE leaves the duration practically
        // unbounded.
        if (maximumDuration < 0) {
            throw new IllegalArgumentException("Negative maximum duration");
        }
        this.maximumDuration = maximumDuration;
    }

    private long maximumDuration = Long.MAX_VALUE;

    /**
     * Determines whether the recursive group layerer is enabled.
     */
    public boolean isRecursiveGroupLayeringEnabled() {
        return recursiveGroupLayeringEnabled;
    }

    /**
     * Specifies whether the recursive group layerer is enabled.
     */
    public void setRecursiveGroupLayeringEnabled(boolean recursiveGroupLayeringEnabled) {
        this.recursiveGroupLayeringEnabled = recursiveGroupLayeringEnabled;
    }

    private boolean recursiveGroupLayeringEnabled = true;

    /**
     * Specifies the spacing between components of the graph.
     */
    public double getComponentSpacing() {
        return componentSpacing;
    }

    /**
     * Specifies the spacing between components of the graph.
     */
    public void setComponentSpacing(double componentSpacing) {
        this.componentSpacing = componentSpacing;
    }

    private double componentSpacing = 0.0d;

    private LayoutConstants hierarchicLayouter;
    private EdgeVisitor fixedElementsLayerer;
    private Router fixedElementsSequencer;
    private EdgeVisitor fromScratchLayerer;
    private Router fromScratchSequencer;
    private byte incrementalMode;
    private Reader savedLayerHints;
    private Reader savedSequenceHints;
    private RouterSettings defaultEdgeDescriptor;
    private NodeParent defaultNodeDescriptor;
    private boolean layerOverlapForbidden = true;
    private final RoutingOptions partitionStage;

    @Nonnull
    protected EdgeList getDistanceCalculator() {
        // All spacing getters and setters of this class go through here. They throw
        // IllegalStateException unless the spacing phase is an EdgeList.
        final OrderingPhase s = getHierarchicLayouter().getSpacingPhase();
        if (s instanceof EdgeList) {
            return (EdgeList) s;
        }
        throw new IllegalStateException("Only supports this property if an instance of DefaultDrawingDistanceCalculator is used in HierarchicLayouter.");
    }

    /**
     * Creates the layouter instance that is used by this layout algorithm
     * to carry out the layout.
     */
    @Nonnull
    protected LayoutConstants createHierarchicLayouter() {
        return new LayoutConstants();
    }

    /**
     * Gets the layouter instance that is used by this layout algorithm for the actual layout task.
     */
    @Nonnull
    public LayoutConstants getHierarchicLayouter() {
        // Created once on first use and reused afterwards; subclasses choose the type via
        // createHierarchicLayouter.
        if (hierarchicLayouter == null) {
            hierarchicLayouter = createHierarchicLayouter();
        }
        return hierarchicLayouter;
    }

    /**
     * Determines the current layout algorithm used for layering.
     */
    @Nonnull
    public LayoutStrategy getLayoutStrategy() {
        // Wrappers are peeled in this order: CoreWrapper, then SwappableLayerer, then
        // CoreUnwrapper. The innermost layerer decides the result.
        Object toTest = getFromScratchLayerer();
        if (toTest instanceof CoreWrapper) {
            toTest = ((CoreWrapper) toTest).getLayerer();
        }
        if (toTest instanceof SwappableLayerer) {
            toTest = ((SwappableLayerer) toTest).getDelegate();
        }
        if (toTest instanceof CoreUnwrapper) {
            toTest = ((CoreUnwrapper) toTest).getCore();
        }
        // A FallbackLayerer whose policy is not listed below falls through to the remaining
        // checks.
        if (toTest instanceof FallbackLayerer) {
            final FallbackLayerer l = (FallbackLayerer) toTest;
            switch (l.getPolicy()) {
                case NO_RERANKING:
                    return LayoutStrategy.HIERARCHICAL_TOPMOST;
                case DOWN_SHIFT:
                    return LayoutStrategy.HIERARCHICAL_DOWNSHIFT;
                case TIGHT_TREE:
                    return LayoutStrategy.HIERARCHICAL_TIGHT_TREE;
            }
        }
        if (toTest instanceof HierarchyLayout) {
            return LayoutStrategy.HIERARCHICAL_OPTIMAL;
        }
        if (toTest instanceof TreeLayout) {
            return LayoutStrategy.FROM_SKETCH;
        }
        if (toTest instanceof Optimizer) {
            return LayoutStrategy.USER_DEFINED;
        }
        if (toTest instanceof CoreLayerer) {
            return LayoutStrategy.BFS;
        }
        // Any layerer not matched above yields UNKNOWN.
        return LayoutStrategy.UNKNOWN;
    }

    /**
     * Sets the algorithm to be used for layering.
     * This method installs a suitable layering algorithm based on the
     * given parameter.
     */
    public void setLayoutStrategy(@Nonnull LayoutStrategy s) {
        EdgeVisitor layerer;
        switch (s) {
            case HIERARCHICAL_OPTIMAL:
                layerer = new HierarchyLayout(null);
                break;
            case HIERARCHICAL_TOPMOST: {
                final FallbackLayerer f = new FallbackLayerer();
                f.setPolicy(RerankingMode.NO_RERANKING);
                layerer = f;
            }
            break;
            case HIERARCHICAL_DOWNSHIFT: {
                final FallbackLayerer f = new FallbackLayerer();
                f.setPolicy(RerankingMode.DOWN_SHIFT);
                layerer = f;
            }
            break;
            case HIERARCHICAL_TIGHT_TREE: {
                final FallbackLayerer f = new FallbackLayerer();
                f.setPolicy(RerankingMode.TIGHT_TREE);
                layerer = f;
            }
            break;
            case BFS: {
                layerer = new CoreLayerer();
                hierarchicLayouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges", Boolean.valueOf(false));
            }
            break;
            case FROM_SKETCH: {
                setFromScratchLayerer(new TreeLayout());
                setRecursiveGroupLayeringEnabled(false);
                // FROM_SKETCH and USER_DEFINED install the layerer unwrapped, turn recursive group
                // layering off, and ignore the component arrangement.
                return;
            }
            case USER_DEFINED: {
                setFromScratchLayerer(new Optimizer());
                setRecursiveGroupLayeringEnabled(false);
                return;
            }
            default:
                throw new IllegalArgumentException("Unknown strategy: " + (byte) s.getCode());
        }
        // COMPACT wraps the layerer in a SwappableLayerer, any other arrangement in a CoreWrapper.
        // getLayoutStrategy unwraps both.
        if (componentArrangement == (byte) PreRoutingResult.COMPACT.getByteValue()) {
            final SwappableLayerer swappableLayerer = new SwappableLayerer(layerer);
            setFromScratchLayerer(swappableLayerer);
        } else {
            final CoreWrapper decorator = new CoreWrapper(layerer);
            setFromScratchLayerer(decorator);
        }
    }


    /**
     * Follows the parent chain of the given edge and returns its topmost ancestor.
     *
     * @param e an edge
     * @param l the lookup that provides the parent of an edge
     * @return the topmost ancestor of e, or e itself if it has no parent
     */
    @Nonnull
    public static final Edge findTopmost(@Nonnull Edge e, @Nonnull Lookup l) {
        // The walk ends at an edge with no parent, or at an edge that is its own parent.
        Edge eTop = e, t = l.lookupAttr(eTop).getChild();
        while (t != null) {
            if (eTop == t) {
                break;
            }
            eTop = t;
            t = l.lookupAttr(eTop).getChild();
        }
        return eTop;
    }

    /**
     * Orders the layout nodes assigned via {@link #portAssignmentKey} by crossing minimization
     * and stores the resulting positions as their ranks.
     */
    private void assignPortIndices(final Graph g) {

        final Reader portAssignmentProvider = g.getProperty(portAssignmentKey);
        if (portAssignmentProvider != null) {
            final NodeMap sortData = g.createNodeMap();
            final GraphSnapshot layoutNodeToSortData = new GraphSnapshot();
            final Guard layoutNodes = new Guard();
            boolean needOrder = false;
            for (final NodeIterator it = g.nodeIterator(); it.hasMore(); it.advance()) {
                final Node2 n = it.current2();
                // Graph nodes without a layout node are skipped and get no sort data.
                final LayoutNode nl = (LayoutNode) portAssignmentProvider.read(n);
                if (nl == null) {
                    continue;
                }
                // All graph nodes that map to the same layout node share one NodePosition object.
                // The minimizer therefore moves them as one unit, and all of them end up with the
                // same rank.
                if (!layoutNodeToSortData.containsKey(nl)) {
                    // first node seen for this layout node
                    layoutNodes.add(nl);
                    final CrossingMinimizer.NodePosition nd = new CrossingMinimizer.NodePosition(0, !nl.isFixed());
                    sortData.set(n, nd);
                    layoutNodeToSortData.put(nl, nd);
                } else {
                    sortData.set(n, (CrossingMinimizer.NodePosition) layoutNodeToSortData.get(nl));
                }
                // Becomes true once any visited layout node is not fixed. If every layout node is
                // fixed, no crossing minimization runs and existing ranks stay untouched.
                needOrder |= !nl.isFixed() || needOrder;
            }
            if (needOrder) {
                // assign initial positions: non-fixed layout nodes first
                layoutNodes.sort(new Anchor.GroupFirstComparator());
                // Initial positions follow the sorted order, counting 0, 1, 2 and so on. For
                // example, with layout nodes A (fixed), B and C (not fixed), B gets 0, C gets 1
                // and A gets 2.
                int suc = 0;
                for (Cursor2 c = layoutNodes.cursor(); c.hasMore(); c.advance()) {
                    final CrossingMinimizer.NodePosition ni = (CrossingMinimizer.NodePosition) layoutNodeToSortData.get(c.current());
                    ni.setPosition(suc++);
                }
                CrossingMinimizer.minimize(g, sortData, 5, GroupMode.MIXED);
                // write back positions as ranks
                for (final NodeIterator nodeCursor = g.nodeIterator(); nodeCursor.hasMore(); nodeCursor.advance()) {
                    final Node2 n = nodeCursor.current2();
                    final LayoutNode nl = (LayoutNode) portAssignmentProvider.read(n);
                    if (nl == null) {
                        continue;
                    }
                    // A layout node reached through several graph nodes has its rank set once per
                    // graph node, each time to the same shared position.
                    nl.setRank(Integer.valueOf(((CrossingMinimizer.NodePosition) sortData.read(n)).getPosition()));
                }
            }
            // The sort data is released even when no ordering was needed.
            g.disposeNodeMap(sortData);
        }
    }

    @Override
    public void prepareGraph(@Nonnull Graph g) {
        // The owner is set before the inherited preparation runs, so the stage can reach this
        // instance during it.
        partitionStage.owner = this;
        // the grid stage measures the rows along x where the orientation stage turns the layout
        if (getPlacementStage() instanceof ITable) {
            ((ITable) getPlacementStage()).setHorizontal(getCoreAlgorithm() instanceof StackLayout
                    && ((StackLayout) getCoreAlgorithm()).isHorizontal());
        }
        super.prepareGraph(g);
    }

    /**
     * Lays out the specified graph. First, the delegate layouter is configured,
     * then it is run on the graph.
     */
    @Override
    public void doLayout(@Nonnull Graph graph) {
        // A null graph returns without any change.
        if (graph == null) {
            return;
        }

        assignPortIndices(graph);

        // prepare the layouter
        final LayoutConstants layouter = getHierarchicLayouter();
        configureLayouter(graph, layouter);

        final Reader edgeDescriptors = graph.getProperty(LayoutConstants.edgeDescriptorKey);
        // A map is returned only when some edge has a curved style; otherwise the original
        // provider is wrapped. The wrapper ensures every edge reads a descriptor, the default one
        // when none is set.
        final Reader mapper = collectEdgeDescriptors(graph, edgeDescriptors);

        // set the descriptor provider (falling back to the default descriptor)
        graph.setReader(
                LayoutConstants.edgeDescriptorKey,
                new DefaultingMapper(mapper != null ? mapper : edgeDescriptors, getDefaultEdgeDescriptor()));

        // set the NodeParent provider (falling back to the default NodeParent)
        final Reader nodeDescriptors = graph
                .getProperty(LayoutConstants.nodeDescriptorKey);
        // Same wrapping for nodes. A missing provider is allowed and yields the default descriptor
        // for every node.
        graph.setReader(
                LayoutConstants.nodeDescriptorKey,
                new DefaultingMapper(nodeDescriptors, getDefaultNodeDescriptor()));

        Reader optionalLayoutProvider = null;
        Reader alternativeGroupBoundsProvider = null;
        Reader alternativeEdgePathProvider = null;
        // Outside incremental mode, these three providers are removed for the run so the layouter
        // does not see them. They are put back afterwards only if they existed.
        if ((byte) getIncrementalMode().getValue() != (byte) UpdateMode.INCREMENTAL.getValue()) {
            // save and remove the previously set property providers
            optionalLayoutProvider = graph.getProperty(optionalLayoutKey);
            graph.removeReader(optionalLayoutKey);
            alternativeGroupBoundsProvider = graph.getProperty(alternativeGroupBoundsKey);
            graph.removeReader(alternativeGroupBoundsKey);
            alternativeEdgePathProvider = graph.getProperty(alternativeEdgePathKey);
            graph.removeReader(alternativeEdgePathKey);
        }

        // On any throwable, providers and layouter state are restored the same way as after a
        // normal run, and the exception is rethrown unchanged. The two restore blocks must stay in
        // step.
        try {
            // layout
            layouter.doLayout(graph);
        } catch (Throwable e) {
            //restore DataProviders
            graph.removeReader(LayoutConstants.edgeDescriptorKey);
            // The wrapping providers are removed first. The originals are set back only when they
            // were present, so a graph that had none ends with none.
            if (edgeDescriptors != null) {
                graph.setReader(
                        LayoutConstants.edgeDescriptorKey,
                        edgeDescriptors);
            }
            graph.removeReader(LayoutConstants.nodeDescriptorKey);
            if (nodeDescriptors != null) {
                graph.setReader(
                        LayoutConstants.nodeDescriptorKey,
                        nodeDescriptors);
            }
            if (optionalLayoutProvider != null) {
                graph.setReader(optionalLayoutKey, optionalLayoutProvider);
            }
            if (alternativeGroupBoundsProvider != null) {
                graph.setReader(alternativeGroupBoundsKey, alternativeGroupBoundsProvider);
            }
            if (alternativeEdgePathProvider != null) {
                graph.setReader(alternativeEdgePathKey, alternativeEdgePathProvider);
            }
            restoreLayouterState(graph, layouter);
            throw e;
        }

        //restore DataProviders
        graph.removeReader(LayoutConstants.edgeDescriptorKey);
        if (edgeDescriptors != null) {
            graph.setReader(
                    LayoutConstants.edgeDescriptorKey,
                    edgeDescriptors);
        }
        graph.removeReader(LayoutConstants.nodeDescriptorKey);
        if (nodeDescriptors != null) {
            graph.setReader(
                    LayoutConstants.nodeDescriptorKey,
                    nodeDescriptors);
        }
        if (optionalLayoutProvider != null) {
            graph.setReader(optionalLayoutKey, optionalLayoutProvider);
        }
        if (alternativeGroupBoundsProvider != null) {
            graph.setReader(alternativeGroupBoundsKey, alternativeGroupBoundsProvider);
        }
        if (alternativeEdgePathProvider != null) {
            graph.setReader(alternativeEdgePathKey, alternativeEdgePathProvider);
        }
        restoreLayouterState(graph, layouter);
    }

    /**
     * Builds an edge descriptor map if some edge uses a curved routing style;
     * returns <code>null</code> otherwise.
     */
    private Reader collectEdgeDescriptors(Graph graph, Reader descriptors) {
        boolean hasConcreteRoutingStyle = false;
        // The scan runs only if per-edge descriptors exist or the default style is curved.
        // Otherwise no edge can be curved, and null is returned at once.
        if (descriptors != null || hasCurvedEdgeStyle(getDefaultEdgeDescriptor().getRoutingStyle())) {
            EdgeMap result = Factory.createSourceProperty();
            for (final EdgeIterator eit = graph.edgeIterator(); eit.hasMore(); eit.advance()) {
                final Edge e = eit.currentEdge();
                RouterSettings d;
                // determine which descriptor to use....
                if (descriptors != null && ((RouterSettings) descriptors
                        .read(e)) != null) {
                    // A per-edge descriptor takes precedence; the default covers edges without
                    // one.
                    d = (RouterSettings) descriptors.read(e);
                } else {
                    d = getDefaultEdgeDescriptor();
                }
                // Curved edges get their routing style value in the map and all others the
                // descriptor itself, so the map holds both value types.
                if (hasCurvedEdgeStyle(d.getRoutingStyle())) {
                    hasConcreteRoutingStyle = true;
                    result.set(e, d.getRoutingStyleValue());
                } else {
                    result.set(e, d);
                }
            }

            // If no edge turned out curved, the filled map is discarded and null is returned, so
            // doLayout falls back to the original provider.
            if (hasConcreteRoutingStyle) {
                // we've found routing styles with curved style, so return
                // the edge descriptor map as data provider
                return result;
            }
        }
        return null;
    }

    private static boolean hasCurvedEdgeStyle(RoutingStyle routingStyle) {
        // True if any one of the five style parts is curved.
        return ((EdgeStyle.CURVED == routingStyle.getEdgeStyle()) ||
               (EdgeStyle.CURVED == routingStyle.getTargetStyle()) ||
               (EdgeStyle.CURVED == routingStyle.getSourcePortStyle()) ||
               (EdgeStyle.CURVED == routingStyle.getTargetPortStyle()) ||
               (EdgeStyle.CURVED == routingStyle.getMiddleStyle())
        );
    }

    @Nonnull
    protected PortSide getMirrorMaskProvider() {
        // Without a StackLayout core, the direction defaults to BOTTOM_TO_TOP.
        final LayoutAlgorithm cl = getCoreAlgorithm();
        if (cl instanceof StackLayout) {
            return ((StackLayout) cl).getFlowDirection();
        }
        return PortSide.BOTTOM_TO_TOP;
    }

    private boolean hasLabelBounds(Graph graph) {
        Reader reader = graph.getProperty(PathKind.edgeLabelLayoutKey);
        // Reads the field rather than isEdgeLabelingEnabled, and returns true at the first label
        // that has a preferred placement.
        if (reader != null && edgeLabelingEnabled) {
            for (EdgeIterator eit = graph.edgeIterator(); eit.hasMore(); eit.advance()) {
                final Edge e = eit.currentEdge();
                final ContextConfig[] paths = (ContextConfig[]) reader.read(e);
                if (paths != null) {
                    for (int i = 0; i < paths.length; i++) {
                        if (paths[i].getDescriptor() != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Configures the contained <tt>LayoutConstants</tt> for the layout.
     * <p>
     * May be overwritten to configure the layouter instance differently.
     *
     * @see LayoutConstants
     * @see #getHierarchicLayouter()
     */
    protected void configureLayouter(@Nonnull Graph graph, @Nonnull LayoutConstants layouter) {
        if (layouter.getPlacementPass() == null) {
            // Records that the placement pass belongs to this run, so restoreLayouterState removes
            // it again. A pass the caller installed beforehand is left in place.
            needRerouting = true;
            if (graph.getProperty(Keys.SOURCE_PORT_CONSTRAINT_KEY) != null
                    || graph.getProperty(Keys.TARGET_PORT_CONSTRAINT_KEY) != null
                    || graph.getProperty(Keys.SOURCE_PORT_KEY) != null
                    || graph.getProperty(Keys.TARGET_PORT_KEY) != null
                    || hasLabelBounds(graph)) {
                PortCandidateOptimizer opts = new PortCandidateOptimizer();
                opts.setDirection(getOrientation());
                opts.setOrdering(getMirrorMaskProvider());
                layouter.setPlacementPass(opts);
            }
        }
        layouter.setCoreLayouter(getCoreAlgorithm());

        // While grouping is on, the layer and sequence hints are taken off the graph for the run;
        // restoreLayouterState puts them back.
        if (automaticEdgeGroupingEnabled) {
            savedLayerHints = graph.getProperty(HintKeys.layerHintsKey);
            graph.removeReader(HintKeys.layerHintsKey);
            savedSequenceHints = graph.getProperty(HintKeys.sequenceHintsKey);
            graph.removeReader(HintKeys.sequenceHintsKey);
        }
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.layoutOrientation",
                getOrientation().getByteValue());
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.mirrorMask",
                getMirrorMaskProvider().getIndex());
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.automaticEdgeGroupingEnabled", isAutomaticEdgeGroupingEnabled());
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.backloopRoutingEnabled", isBackloopRoutingEnabled());
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.backloopRoutingForSelfloopsEnabled",
                isBackloopRoutingForSelfloopsEnabled());
        layouter.setMaximumDuration(getMaximumDuration());
        // getMinimumNodeToEdgeDistance goes through the distance calculator, so configuring throws
        // unless the spacing phase is an EdgeList.
        layouter.setOption("DefaultEdgeRouter.defaultMinLayerDistance", minimumLayerDistance);
        layouter.setOption("DefaultEdgeRouter.minimumNodeToEdgeDistance", getMinimumNodeToEdgeDistance());
        layouter.setOption("DefaultEdgeRouter.minimumEdgeDistance", getDefaultEdgeDescriptor().getMinDistance());
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.enabled", isRecursiveGroupLayeringEnabled());
        // Written only when no Boolean is present yet, so a value set directly on the layouter
        // takes precedence over this derived default.
        if (!(layouter.getOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.interEdgePromotionEnabled") instanceof Boolean)) {
            layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.interEdgePromotionEnabled", isRecursiveGroupLayeringEnabled());
        }
        // Same rule: the default of true applies only when no Boolean is already set.
        if (!(layouter.getOption("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges") instanceof Boolean)) {
            layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.considerGroupNodeEdges", true);
        }

        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.alignment", (byte) getGroupAlignment().getByteValue());
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.compactionEnabled", isCompactionEnabled());

        // The aspect-ratio layerer is used only for the COMPACT arrangement.
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.useAspectRatioLayerer", componentArrangement == (byte) PreRoutingResult.COMPACT.getByteValue());
        layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.layerOverlapAllowed", !isLayerOverlapForbidden());
        layouter.setOption("HierarchicLayouter.stopAfterLayering", isStopAfterLayering());
        layouter.setOption("HierarchicLayouter.stopAfterSequencing", isStopAfterSequencing());

        layouter.setOption("HierarchicLayouter.isIncrementalMode", (byte) getIncrementalMode().getValue());
        switch (getIncrementalMode()) {
            case INCREMENTAL:
                break;
            default: {
                final EdgeVisitor layerer = getFromScratchLayerer();
                // In from-scratch mode, the from-scratch layerer is wrapped in a
                // ConstraintIncrementalLayerer when the grid is unique, layer constraints are
                // present, or the directedness check above reports true. A layerer that already is
                // a ConstraintIncrementalLayerer is used as is, so it is never wrapped twice.
                final boolean useIncremental = Analysis.isUnique(graph)
                        || graph.getProperty(layerConstraintsMementoKey) != null;
                final boolean weighted = hasPositiveEdgeWeights(graph);
                if ((useIncremental || weighted)
                        && !(layerer instanceof ConstraintIncrementalLayerer)) {
                    final ConstraintIncrementalLayerer i = new ConstraintIncrementalLayerer(layerer);
                    // The wrapper is bypassed exactly when the directedness check reported true.
                    i.setBypassed(weighted);
                    layouter.setLayerer(i);
                } else {
                    layouter.setLayerer(layerer);
                }

                layouter.setSequencer(getFromScratchSequencer());
                layouter.setComponentSpacing(getComponentSpacing());
                // Returning here skips the fixed-elements layerer and sequencer below. Only
                // incremental mode installs those.
                return;
            }
        }

        // Only incremental mode reaches this point.
        final Router sequencer = getFromScratchSequencer();
        if (sequencer instanceof BarycenterOrdering) {
            final BarycenterOrdering es = (BarycenterOrdering) sequencer;
            layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.TranspositionEnabled", es
                    .isBalanced());
            layouter.setOption("y.layout.hierarchic.incremental.HierarchicLayouter.GroupTranspositionEnabled",
                    es.isTransposing());
        }
        layouter.setLayerer(getFixedElementsLayerer());
        layouter.setSequencer(getFixedElementsSequencer());
        layouter.setComponentSpacing(getComponentSpacing());
    }

    /**
     * Returns <code>true</code> if some edge has a non-positive directedness or one that differs
     * from the value of the first edge.
     */
    private static boolean hasPositiveEdgeWeights(Graph graph) {
        final Reader ew = graph.getProperty(edgeDirectednessKey);
        // Without a directedness provider, or on a graph with no edges, the result is false.
        if (ew != null && graph.getEdgeCount() != 0) {
            double mean = ew.getDouble(graph.firstEdge());
            for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance()) {
                final double w = ew.getDouble(it.currentEdge());
                final int sign = (w < 0) ? -1 : (w == 0) ? 0 : 1;
                // Compares against the first edge's value, not an average. Weights 2, 2, 2 give
                // false; 2, 3 give true at the second edge; any zero or negative weight gives
                // true.
                if (sign <= 0 || w != mean) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restores the state of the contained <tt>LayoutConstants</tt> and the graph after the layout.
     *
     * @see #getHierarchicLayouter()
     */
    protected void restoreLayouterState(@Nonnull Graph graph, @Nonnull LayoutConstants layouter) {
        // Only a placement pass installed by configureLayouter is removed.
        if (needRerouting) {
            layouter.setPlacementPass(null);
            needRerouting = false;
        }

        // Saved hints are cleared after being put back, so a later run does not restore them a
        // second time.
        if (savedLayerHints != null) {
            graph.setReader(HintKeys.layerHintsKey, savedLayerHints);
            savedLayerHints = null;
        }

        if (savedSequenceHints != null) {
            graph.setReader(HintKeys.sequenceHintsKey, savedSequenceHints);
            savedSequenceHints = null;
        }
    }

    private boolean needRerouting;

    /**
     * Returns the layer data provider of the delegate layouter.
     */
    @Nonnull
    public ObjectMapper getLayerDataProvider() {
        return getHierarchicLayouter().getLayerDataProvider();
    }

    /**
     * Returns the node layout of the delegate layouter for the given graph.
     */
    @Nonnull
    public EntryTable getNodeLayout(@Nullable Graph subset) {
        return getHierarchicLayouter().getNodeLayout(subset);
    }

    /**
     * Returns the label layout of the delegate layouter for the given graph.
     */
    @Nonnull
    public PathBuilder getLabelLayout(@Nullable app.graph2.Graph subset) {
        return getHierarchicLayouter().getLabelLayout(subset);
    }


    @Nonnull
    public EdgeVisitor getFromScratchLayerer() {
        return fromScratchLayerer;
    }

    public void setFromScratchLayerer(@Nonnull EdgeVisitor fromScratchLayerer) {
        if (fromScratchLayerer == null) {
            throw new IllegalArgumentException("From Scratch Layerer must not be null");
        }
        this.fromScratchLayerer = fromScratchLayerer;
    }

    @Nonnull
    public Router getFromScratchSequencer() {
        return fromScratchSequencer;
    }

    public void setFromScratchSequencer(@Nonnull Router fromScratchSequencer) {
        if (fromScratchSequencer == null) {
            throw new IllegalArgumentException("From Scratch Sequencer must not be null");
        }
        this.fromScratchSequencer = fromScratchSequencer;
    }

    @Nonnull
    public LayeredGraph getNodePlacer() {
        return getHierarchicLayouter().getNodePlacer();
    }

    public void setNodePlacer(@Nonnull LayeredGraph nodePlacer) {
        if (nodePlacer == null) {
            throw new IllegalArgumentException("NodePlacer must not be null");
        }
        getHierarchicLayouter().setNodePlacer(nodePlacer);
    }


    @Nonnull
    public EdgeVisitor getFixedElementsLayerer() {
        // A TreeLayout is created on first use and kept afterwards.
        if (fixedElementsLayerer == null) {
            fixedElementsLayerer = new TreeLayout();
        }
        return fixedElementsLayerer;
    }

    public void setFixedElementsLayerer(
            @Nonnull EdgeVisitor fixedElementsLayerer) {
        if (fixedElementsLayerer == null) {
            throw new IllegalArgumentException(
                    "Fixed Elements Layerer must not be null");
        }
        this.fixedElementsLayerer = fixedElementsLayerer;
    }

    @Nonnull
    public Router getFixedElementsSequencer() {
        // An EdgeRouter2 is created on first use and kept afterwards.
        if (fixedElementsSequencer == null) {
            fixedElementsSequencer = new EdgeRouter2();
        }
        return fixedElementsSequencer;
    }

    public void setFixedElementsSequencer(
            @Nonnull Router fixedElementsSequencer) {
        if (fixedElementsSequencer == null) {
            throw new IllegalArgumentException(
                    "Fixed Elements Sequencer must not be null");
        }
        this.fixedElementsSequencer = fixedElementsSequencer;
    }


    @Nonnull
    public UpdateMode getIncrementalMode() {
        return UpdateMode.fromValue(incrementalMode);
    }

    public void setIncrementalMode(@Nonnull UpdateMode incrementalMode) {
        // Only FROM_SCRATCH and INCREMENTAL are accepted.
        if (!((byte) incrementalMode.getValue() == (byte) UpdateMode.FROM_SCRATCH.getValue()
                || (byte) incrementalMode.getValue() == (byte) UpdateMode.INCREMENTAL.getValue())) {
            throw new IllegalArgumentException();
        }
        this.incrementalMode = (byte) incrementalMode.getValue();
    }

    /**
     * Creates the default edge descriptor for this layout algorithm.
     * Called by {@link #getDefaultEdgeDescriptor()} when no default descriptor is set.
     */
    @Nonnull
    protected RouterSettings createDefaultEdgeDescriptor() {
        return new RouterSettings();
    }

    /**
     * Gets the descriptor which is used if no descriptor is specified for an edge.
     */
    @Nonnull
    public RouterSettings getDefaultEdgeDescriptor() {
        // Created on first use through createDefaultEdgeDescriptor and kept afterwards.
        if (defaultEdgeDescriptor == null) {
            defaultEdgeDescriptor = createDefaultEdgeDescriptor();
        }
        return defaultEdgeDescriptor;
    }

    /**
     * Sets a default edge descriptor which is to be used if no descriptor
     * is specified for an edge.
     */
    public void setDefaultEdgeDescriptor(@Nonnull RouterSettings nd) {
        if (nd == null) {
            throw new IllegalArgumentException(
                    "Default descriptor must not be null");
        }
        this.defaultEdgeDescriptor = nd;
    }

    /**
     * Creates the default node descriptor for this layout algorithm.
     * Called by {@link #getDefaultNodeDescriptor()} when no default descriptor is set.
     */
    @Nonnull
    protected NodeParent createDefaultNodeDescriptor() {
        return new NodeParent();
    }

    /**
     * Gets the NodeParent which is used if no NodeParent is specified for a node.
     */
    @Nonnull
    public NodeParent getDefaultNodeDescriptor() {
        // Created on first use through createDefaultNodeDescriptor and kept afterwards.
        if (defaultNodeDescriptor == null) {
            defaultNodeDescriptor = createDefaultNodeDescriptor();
        }
        return defaultNodeDescriptor;
    }

    /**
     * Sets a default NodeParent which is to be used if no NodeParent
     * is specified for a node.
     */
    public void setDefaultNodeDescriptor(@Nonnull NodeParent nd) {
        if (nd == null) {
            throw new IllegalArgumentException(
                    "Default descriptor must not be null");
        }
        this.defaultNodeDescriptor = nd;
    }

    private boolean nodeLabelingEnabled = false;
    private boolean edgeLabelingEnabled = false;
    private LayoutAlgorithm labelLayoutTranslator;
    private double minimumLayerDistance = 20;
    private boolean stopAfterLayering = false;
    private boolean stopAfterSequencing = false;

    /**
     * Determines whether edge labels are placed by the label layout translator.
     */
    public boolean isEdgeLabelingEnabled() {
        // Returns false when labeling is not allowed at all. Throws if the flag is on but no
        // LabelPlacementStage is installed.
        if (!isLabelingAllowed()) {
            return false;
        }

        final LayoutAlgorithm algo = getLabelingAlgorithm();
        if (algo instanceof LabelPlacementStage) {
            final LabelPlacementStage labelLayoutTranslator = (LabelPlacementStage) algo;
            return labelLayoutTranslator.isPlaceNodeLabels() && labelLayoutTranslator.isUpdateNodeLabels();
        }

        if (!edgeLabelingEnabled) {
            return false;
        }
        throw new IllegalStateException("No LabelLayoutTranslator registered");
    }

    /**
     * Specifies whether edge labels are placed by the label layout translator.
     *
     * @see #isNodeLabelingEnabled()
     */
    public void setEdgeLabelingEnabled(final boolean value) {
        edgeLabelingEnabled = value;
        // Either flag installs the translator; with both off, labeling is switched off. The flag
        // is stored before the translator check.
        if (edgeLabelingEnabled || nodeLabelingEnabled) {
            setLabelingAlgorithm(labelLayoutTranslator);

            final LayoutAlgorithm algo = getLabelingAlgorithm();
            if (algo instanceof LabelPlacementStage) {
                final LabelPlacementStage labelLayoutTranslator = (LabelPlacementStage) algo;
                labelLayoutTranslator.setPlaceNodeLabels(edgeLabelingEnabled);
                labelLayoutTranslator.setUpdateNodeLabels(edgeLabelingEnabled);
                labelLayoutTranslator.setPlaceEdgeLabels(nodeLabelingEnabled);
                updateLabelingState(true);
            } else {
                throw new IllegalStateException("No LabelLayoutTranslator registered");
            }
        } else {
            updateLabelingState(false);
        }
    }

    /**
     * Determines whether node labels are placed by the label layout translator.
     *
     * @see #isEdgeLabelingEnabled()
     */
    public boolean isNodeLabelingEnabled() {
        if (!isLabelingAllowed()) {
            return false;
        }

        final LayoutAlgorithm algo = getLabelingAlgorithm();
        if (algo instanceof LabelPlacementStage) {
            final LabelPlacementStage labelLayoutTranslator = (LabelPlacementStage) algo;
            return labelLayoutTranslator.isPlaceEdgeLabels();
        }

        if (!nodeLabelingEnabled) {
            return false;
        }
        throw new IllegalStateException("No LabelLayoutTranslator registered");
    }

    /**
     * Specifies whether node labels are placed by the label layout translator.
     *
     * @see #isEdgeLabelingEnabled()
     */
    public void setNodeLabelingEnabled(final boolean value) {
        nodeLabelingEnabled = value;
        // Reapplies both flags through setEdgeLabelingEnabled.
        setEdgeLabelingEnabled(edgeLabelingEnabled);
    }

    /**
     * Determines the minimum distance between nodes of adjacent layers.
     * <p>
     * Default value is 20.0
     * </p>
     */
    public double getMinimumLayerDistance() {
        return minimumLayerDistance;
    }

    /**
     * Specifies the minimum distance between nodes of adjacent layers.
     * <p>
     * Default value is 20.0
     * </p>
     * @param value must be non-negative.
     */
    public void setMinimumLayerDistance(final double value) {
        // Zero is allowed.
        if (value < 0) {
            throw new IllegalArgumentException("Negative minimum layer distance: " + value);
        }
        minimumLayerDistance = value;
    }

    /**
     * Determines whether layout calculation terminates after the layering phase.
     */
    public boolean isStopAfterLayering() {
        return stopAfterLayering;
    }

    /**
     * Specifies whether layout calculation terminates after the layering phase.
     */
    public void setStopAfterLayering(final boolean value) {
        stopAfterLayering = value;
    }

    /**
     * Determines whether layout calculation terminates after the sequencing phase.
     */
    public boolean isStopAfterSequencing() {
        return stopAfterSequencing;
    }

    /**
     * Specifies whether layout calculation terminates after the sequencing phase.
     */
    public void setStopAfterSequencing(final boolean value) {
        stopAfterSequencing = value;
    }

    /**
     * Gets the minimum distance that is required between two nodes.
     */
    public double getMinimumNodeToNodeDistance() {
        return getDistanceCalculator().getMinimumNodeToNodeDistance();
    }

    /**
     * Sets the minimum distance that is required between two nodes.
     */
    public void setMinimumNodeToNodeDistance(double dist) {
        if (dist < 0) {
            throw new IllegalArgumentException(
                    "Negative minimum node-to-node distance: " + dist);
        }
        getDistanceCalculator().setMinimumNodeToNodeDistance(dist);
    }

    /**
     * Gets the minimum distance that is required between a node and an edge.
     */
    public double getMinimumNodeToEdgeDistance() {
        return getDistanceCalculator().getMinimumNodeToEdgeDistance();
    }

    /**
     * Sets the minimum distance that is required between a node and an edge.
     */
    public void setMinimumNodeToEdgeDistance(double dist) {
        if (dist < 0) {
            throw new IllegalArgumentException(
                    "Negative minimum node-to-edge distance: " + dist);
        }
        getDistanceCalculator().setMinimumNodeToEdgeDistance(dist);
    }

    /**
     * Gets the minimum distance that is required between two edges.
     */
    public double getMinimumEdgeToEdgeDistance() {
        return getDistanceCalculator().getMinimumEdgeToEdgeDistance();
    }

    /**
     * Sets the minimum distance that is required between two edges.
     */
    public void setMinimumEdgeToEdgeDistance(double dist) {
        if (dist < 0) {
            throw new IllegalArgumentException(
                    "Negative minimum edge-to-edge distance: " + dist);
        }
        getDistanceCalculator().setMinimumEdgeToEdgeDistance(dist);
    }

    /**
     * Gets whether or not node layers are forbidden to overlap.
     */
    public boolean isLayerOverlapForbidden() {
        return layerOverlapForbidden;
    }

    /**
     * Sets whether or not node layers are forbidden to overlap.
     */
    public void setLayerOverlapForbidden(boolean layerOverlapForbidden) {
        this.layerOverlapForbidden = layerOverlapForbidden;
    }

    /**
     * Determines whether or not automatic edge grouping is enabled.
     */
    public boolean isAutomaticEdgeGroupingEnabled() {
        return automaticEdgeGroupingEnabled;
    }

    /**
     * Specifies whether or not automatic edge grouping is enabled.
     */
    public void setAutomaticEdgeGroupingEnabled(boolean automaticEdgeGroupingEnabled) {
        this.automaticEdgeGroupingEnabled = automaticEdgeGroupingEnabled;
    }

    /**
     * Determines whether or not back loop routing is enabled.
     *
     * @see #isBackloopRoutingForSelfloopsEnabled()
     * @see #setBackloopRoutingForSelfloopsEnabled(boolean)
     */
    public boolean isBackloopRoutingEnabled() {
        return backloopRoutingEnabled;
    }

    /**
     * Specifies whether or not back loop routing is enabled.
     *
     * @see #setBackloopRoutingForSelfloopsEnabled(boolean)
     * @see #isBackloopRoutingForSelfloopsEnabled()
     */
    public void setBackloopRoutingEnabled(boolean backloopRoutingEnabled) {
        this.backloopRoutingEnabled = backloopRoutingEnabled;
    }

    /**
     * Determines whether or not back loop routing is applied to self loops.
     *
     * @see #isBackloopRoutingEnabled()
     * @see #setBackloopRoutingEnabled(boolean)
     */
    public boolean isBackloopRoutingForSelfloopsEnabled() {
        return backloopRoutingForSelfloopsEnabled;
    }

    /**
     * Specifies whether or not back loop routing is applied to self loops.
     *
     * @see #setBackloopRoutingEnabled(boolean)
     * @see #isBackloopRoutingEnabled()
     */
    public void setBackloopRoutingForSelfloopsEnabled(boolean backloopRoutingForSelfloopsEnabled) {
        this.backloopRoutingForSelfloopsEnabled = backloopRoutingForSelfloopsEnabled;
    }

    private boolean automaticEdgeGroupingEnabled = false;
    private boolean backloopRoutingEnabled = false;
    private boolean backloopRoutingForSelfloopsEnabled = false;

    /**
     * Returns whether or not the default edge descriptor uses orthogonal routing.
     */
    public boolean isOrthogonalEdgeRouting() {
        return (byte) getDefaultEdgeDescriptor().getRoutingStyle().getEdgeStyle().getValue() == (byte) EdgeStyle.ORTHOGONAL.getValue();
    }

    /**
     * Specifies whether the default edge descriptor uses orthogonal or polyline routing.
     */
    public void setOrthogonalEdgeRouting(boolean value) {
        // A fresh RoutingStyle replaces the default descriptor's current one, so any other style
        // settings on it are reset. Passing false selects POLYLINE.
        RoutingStyle rs = new RoutingStyle(EdgeStyle.ORTHOGONAL, false);
        rs.setEdgeStyle(EdgeStyle.fromValue((byte) (value ? EdgeStyle.ORTHOGONAL.getValue() : EdgeStyle.POLYLINE.getValue())));
        getDefaultEdgeDescriptor().setRoutingStyle(rs);
    }

    @Nonnull
    public static final Key<Double> edgeDirectednessKey = new Key<>(Double.class, Anchor.class, "HierarchicLayout", "EdgeDirectednessDpKey");

    @Nonnull
    public static final Key<Double> edgeCrossingCostKey = new Key<>(Double.class, Anchor.class, "HierarchicLayout", "EdgeCrossingCostDpKey");

    @Nonnull
    public static final TypeKey<Double> groupBorderCrossingCostKey = new TypeKey<>(Double.class, Anchor.class,
            "HierarchicLayout", "GroupBorderCrossingCostDpKey");

    @Nonnull
    public static final Key<Integer> criticalEdgePriorityKey = new Key<>(Integer.class, Anchor.class,
            "HierarchicLayout", "CriticalEdgePriorityDpKey");

    @Nonnull
    public static final Key<Double> edgeThicknessKey = new Key<>(Double.class, Anchor.class,
            "HierarchicLayout", "EdgeThicknessDpKey");

    @Nonnull
    public static final Key<BusOptions> busDescriptorKey = new Key<>(BusOptions.class, Anchor.class,
            "HierarchicLayout", "BusDescriptorDpKey");

    @Nonnull
    public static final TypedPropertyKey2<Object> optionalLayoutKey = LayoutConstants.optionalLayoutKey;

    @Nonnull
    public static final TypeKey<Integer> mirrorMaskKey = LayoutConstants.mirrorMaskKey;

    @Nonnull
    public static final TypeKey<Integer> portOrderKey = LayoutConstants.portOrderKey;

    /**
     * Maps a node to the layout node it belongs to.
     */
    @Nonnull
    public static final TypeKey<LayoutNode> portAssignmentKey = LayoutConstants.portAssignmentKey;

    @Nonnull
    public static final TypeKey<Rect> alternativeGroupBoundsKey = new TypeKey<>(Rect.class, Anchor.class,
            "HierarchicLayout", "AlternativeGroupBoundsDpKey");

    @Nonnull
    public static final Key<PointPath> alternativeEdgePathKey = new Key<>(
            PointPath.class, Anchor.class, "HierarchicLayout",
            "AlternativeEdgePathDpKey");

    @Nonnull
    public static final TypeKey<Boolean> folderNodesKey = new TypeKey<>(
            Boolean.class, Anchor.class, "HierarchicLayout",
            "FolderNodesDpKey");

    @Nonnull
    public static final TypeKey<LayoutOptions> subcomponentDescriptorKey =
            new TypeKey<>(
                    LayoutOptions.class, Anchor.class, "HierarchicLayout",
                    "SubcomponentDescriptorDpKey");

    @Nonnull
    public static final TypeKey<Boolean> uniformPortAssignmentGroupsKey =
            new TypeKey<>(Boolean.class, Anchor.class,
                    "HierarchicLayout", "UniformPortAssignmentGroupsDpKey");

    @Nonnull
    public static final TypeKey<Boolean> tabularGroupsKey = new TypeKey<>(
            Boolean.class, Anchor.class, "HierarchicLayout", "TabularGroupsDpKey");

    @Nonnull
    public static final TypeKey<Comparator<Object>> tabularGroupChildComparerKey = new TypeKey<>(
            (Class<Comparator<Object>>) (Class) Comparator.class, Anchor.class, "HierarchicLayout", "TabularGroupChildComparerDpKey");

    @Nonnull
    public static final TypeKey2<Object> sequenceConstraintsMementoKey = new TypeKey2<>(
            Object.class, Anchor.class, "HierarchicLayout",
            "SequenceConstraintsMementoDpKey");

    @Nonnull
    public static final TypeKey2<Object> layerConstraintsMementoKey = new TypeKey2<>(
            Object.class, Anchor.class, "HierarchicLayout",
            "LayerConstraintsMementoDpKey");

    /**
     * Orders non-fixed layout nodes before fixed ones.
     */
    private static class GroupFirstComparator implements Comparator<Object>, Sorting.NaturalMarker {

        @Override
        public int compare(Object owner1, Object owner2) {
            LayoutNode n1 = (LayoutNode) owner1;
            LayoutNode n2 = (LayoutNode) owner2;

            // Fixed nodes sort after non-fixed ones and tie among themselves. Two non-fixed nodes
            // fall back to LayoutNode's own order.
            if (n1.isFixed()) {
                if (n2.isFixed()) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                if (n2.isFixed()) {
                    return -1;
                } else {
                    return n1.compareTo(owner2);
                }
            }
        }
    }

    /**
     * Returns the value of the wrapped reader, or the default value if it has none.
     */
    private static final class DefaultingMapper extends DefaultReader {
        private final Reader reader;
        private final Object _default1;

        public DefaultingMapper(final Reader reader, final Object _default) {
            this.reader = reader;
            _default1 = _default;
        }

        @Override
        public Object read(Object arg) {
            // A null reader or a null value yields the default, which may itself be null.
            final Object result = (reader == null) ? null : reader.read(arg);
            return (result == null) ? _default1 : result;
        }
    }

}
