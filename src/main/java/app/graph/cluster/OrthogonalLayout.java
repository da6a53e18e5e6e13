package app.graph.cluster;

import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.layout.AbstractLayout;
import app.layout.Graph2;
import app.layout.GridLayouter;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.LabelPlacementStage;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.NodeStyleKey;
import app.layout.PathKind;
import app.layout.PolylineSimplifier;
import app.util.Stream2;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Orthogonal layout algorithm. Depending on the graph and the settings it configures
 * the orthogonal layout stages or delegates to a dedicated layout.
 */
public class OrthogonalLayout extends AbstractLayout {

    /** Node data provider key marking the nodes that are laid out incrementally. */
    @Nonnull
    private static final Key<Object> INCREMENTAL_NODES_DP_KEY = new Key<>(Object.class, OrthogonalLayout.class, "OrthogonalLayout", "IncrementalNodesDpKey");

    /** Edge data provider key marking the edges that are laid out incrementally. */
    @Nonnull
    private static final Key<Object> INCREMENTAL_EDGE_DP_KEY = new Key<>(Object.class, OrthogonalLayout.class, "OrthogonalLayout", "IncrementalEdgeDpKey");

    /** Edge data provider key for individual edge layout descriptors. */
    @Nonnull
    public static final Key<LabelStyle> EDGE_LAYOUT_DESCRIPTOR_DP_KEY =
            new Key<>(LabelStyle.class, OrthogonalLayout.class, "OrthogonalLayout", "EdgeLayoutDescriptorDpKey");

    /** Edge data provider key specifying whether an edge is directed. */
    @Nonnull
    public static final Key<Boolean> DIRECTED_EDGE_DP_KEY =
            new Key<>(Boolean.class, OrthogonalLayout.class, "OrthogonalLayout", "DirectedEdgeDpKey");

    /** Edge data provider key specifying the directedness of an edge. */
    @Nonnull
    public static final Key<Double> EDGE_DIRECTEDNESS_DP_KEY =
            new Key<>(Double.class, OrthogonalLayout.class, "OrthogonalLayout", "EdgeDirectednessDpKey");

    /** Edge data provider key specifying the crossing costs of an edge. */
    @Nonnull
    public static final Key<Double> EDGE_CROSSING_COST_DP_KEY =
            new Key<>(Double.class, OrthogonalLayout.class, "OrthogonalLayout", "EdgeCrossingCostDpKey");

    /** Edge data provider key specifying the bend costs of an edge. */
    @Nonnull
    public static final Key<Double> EDGE_BEND_COST_DP_KEY =
            new Key<>(Double.class, OrthogonalLayout.class, "OrthogonalLayout", "EdgeBendCostDpKey");

    /** Edge data the group layout ({@link LabelLayoutProcessor}) shares under this key. */
    @Nonnull
    public static final Key<Double> SPACING_KEY =
            new Key<>(Double.class, OrthogonalLayout.class, "OrthogonalLayout", "SpacingDpKey");

    /** Edge data the group layout ({@link LabelLayoutProcessor}) shares under this key. */
    @Nonnull
    public static final Key<Double> WEIGHT_KEY =
            new Key<>(Double.class, OrthogonalLayout.class, "OrthogonalLayout", "WeightDpKey");

    /** The layout style. */
    private LayoutStyle layoutStyle = LayoutStyle.NORMAL;
    /** Reset whenever the layout style is set. */
    private boolean layoutStyleChanging;
    /** The grid size. */
    private int gridSize = 25;
    /** Whether the edge routing option is used. */
    private boolean edgeRouting = true;
    /** Whether compaction is used. */
    private boolean compaction = true;
    /** Whether bend reduction is used. */
    private boolean bendReduction = true;
    /** Whether the graph is laid out incrementally. */
    private boolean incremental = false;
    /** Whether edges may be reversed. */
    private boolean reversedEdges = false;
    /** Whether a predefined edge order is preserved. */
    private boolean preserveEdgeOrder = false;
    /** Whether labels are laid out compactly. */
    private boolean labelCompaction = true;
    /** Style of tree placement. */
    private byte treeStyle = (byte) Alignment.NONE.getCode();
    /** Minimum size of a subtree. */
    private int minSubtreeSize = 3;
    /** Orientation for placing trees. */
    private byte layoutOrientation = (byte) Direction.AUTO_DETECT.getCode();
    /** Style option for chains. */
    private byte chainStyle = (byte) EdgeStyle.NONE.getCode();
    /** Minimum number of nodes of a chain. */
    private int chainSize = 4;
    /** Style option for cycles. */
    private byte cycleStyle = (byte) Source.NONE.getCode();
    /** Minimum size of a cycle. */
    private int minCycleSize = 4;
    /** Whether port constraints are considered. */
    private boolean portConstraints;
    /** Whether straight edges are preferred. */
    private boolean straightEdges = true;
    /** Whether node labels are placed. */
    private boolean labelingEnabled = false;
    /** Whether edge labels are placed. */
    private boolean labelPositioningEnabled = false;
    /** The label layout used when labeling is enabled. */
    private LayoutAlgorithm labelLayoutTranslator;
    /** The edge layout descriptor used for edges without an own descriptor. */
    private LabelStyle defaultEdgeLayoutDescriptor;
    /** Whether edge ordering is performed. */
    private boolean edgeOrdering;
    /** Maximum duration of the layout process. */
    private long maximumDuration = Long.MAX_VALUE;

    /** Gets the maximum duration the layouter may use. */
    public long getMaximumDuration() {
        return maximumDuration;
    }

    /** Sets the maximum duration the layouter may use. */
    public void setMaximumDuration(final long maxDuration) {
        // Zero is allowed and, in doLayout, turns off the optional routing steps. Negative values
        // are rejected.
        if (maxDuration >= 0) {
            this.maximumDuration = maxDuration;
        } else {
            throw new IllegalArgumentException("Negative maximum duration");
        }
    }

    /**
     * Whether a predefined edge order is preserved. The default value is <code>false</code>.
     */
    public boolean isPreserveEdgeOrder() {
        return this.preserveEdgeOrder;
    }

    /** Sets whether a predefined edge order is preserved. */
    public void setPreserveEdgeOrder(final boolean preserveEdgeOrder) {
        this.preserveEdgeOrder = preserveEdgeOrder;
    }

    /**
     * The style used for laying out trees.
     */
    @Nonnull
    public Alignment getTreeStyle() {
        return Alignment.fromCode(treeStyle);
    }

    /**
     * Sets the style used for laying out trees.
     * The default option is <code>Alignment.NONE</code>.
     */
    public void setTreeStyle(@Nonnull final Alignment treeLayoutStyle) {
        // The accepted tree styles are NONE, DEFAULT, INTEGRATED, COMPACT and ASPECT_RATIO. The
        // value is stored as its byte code and decoded again by getTreeStyle.
        if ((byte) treeLayoutStyle.getCode() != (byte) Alignment.NONE.getCode() && (byte) treeLayoutStyle.getCode() != (byte) Alignment.DEFAULT.getCode()) {
            if ((byte) treeLayoutStyle.getCode() != (byte) Alignment.INTEGRATED.getCode() && (byte) treeLayoutStyle.getCode() != (byte) Alignment.COMPACT.getCode() &&
                    (byte) treeLayoutStyle.getCode() != (byte) Alignment.ASPECT_RATIO.getCode()) {
                throw new IllegalArgumentException("Unknown tree style specified");
            }
        }
        treeStyle = (byte) treeLayoutStyle.getCode();
    }

    /**
     * Minimum subtree size.
     */
    public int getMinSubtreeSize() {
        return minSubtreeSize;
    }

    /**
     * Sets the minimum subtree size; must be at least 3.
     */
    public void setMinSubtreeSize(final int minSubtreeSize) {
        if (minSubtreeSize < 3) {
            throw new IllegalArgumentException("Minimum subtree size must be at least 3");
        }
        this.minSubtreeSize = minSubtreeSize;
    }

    /**
     * The orientation of tree layouts.
     */
    @Nonnull
    public Direction getLayoutOrientation() {
        return Direction.fromCode(layoutOrientation);
    }

    /**
     * Sets the orientation of tree layouts.
     *
     * @param treeLayoutOrientation The new orientation. Default is {@link Direction#AUTO_DETECT}.
     * @throws IllegalArgumentException if the <code>treeLayoutOrientation</code> is not one of
     *                                  {@link Direction#TOP_TO_BOTTOM}, {@link Direction#BOTTOM_TO_TOP},
     *                                  {@link Direction#LEFT_TO_RIGHT}, {@link Direction#RIGHT_TO_LEFT}, or
     *                                  {@link Direction#AUTO_DETECT}.
     */
    public void setLayoutOrientation(@Nonnull final Direction treeLayoutOrientation) {
        // The value is stored as a byte code. AUTO_DETECT leaves the tree orientation uncombined
        // in createEdgeLayout.
        if ((byte) treeLayoutOrientation.getCode() != (byte) Direction.TOP_TO_BOTTOM.getCode() &&
                (byte) treeLayoutOrientation.getCode() != (byte) Direction.BOTTOM_TO_TOP.getCode() &&
                (byte) treeLayoutOrientation.getCode() != (byte) Direction.LEFT_TO_RIGHT.getCode() &&
                (byte) treeLayoutOrientation.getCode() != (byte) Direction.RIGHT_TO_LEFT.getCode() &&
                (byte) treeLayoutOrientation.getCode() != (byte) Direction.AUTO_DETECT.getCode()) {
            throw new IllegalArgumentException("Illegal tree layout orientation.");
        }
        layoutOrientation = (byte) treeLayoutOrientation.getCode();
    }

    /** The option for laying out chains of nodes. */
    @Nonnull
    public EdgeStyle getChainStyle() {
        return EdgeStyle.fromCode(chainStyle);
    }

    /** Sets the option for laying out chains of nodes. */
    public void setChainStyle(@Nonnull final EdgeStyle chainLayoutStyle) {
        // The accepted chain styles are STRAIGHT, the two wrapped styles and NONE. NONE disables
        // the chain packing stage in doLayout.
        if ((byte) chainLayoutStyle.getCode() != (byte) EdgeStyle.STRAIGHT.getCode() &&
                (byte) chainLayoutStyle.getCode() != (byte) EdgeStyle.WRAPPED_WITH_NODES_AT_TURNS.getCode() &&
                (byte) chainLayoutStyle.getCode() != (byte) EdgeStyle.WRAPPED_WITH_BENDS_AT_TURNS.getCode() &&
                (byte) chainLayoutStyle.getCode() != (byte) EdgeStyle.NONE.getCode()) {
            throw new IllegalArgumentException("Unknown chain style");
        }
        chainStyle = (byte) chainLayoutStyle.getCode();
    }

    /**
     * Minimum number of nodes of a chain.
     */
    public int getChainSize() {
        return chainSize;
    }

    /**
     * Sets the minimum number of nodes of a chain; must be at least 2.
     */
    public void setChainSize(final int chainSize) {
        if (chainSize < 2) {
            throw new IllegalArgumentException("Chain size (number of nodes) must at least be 2");
        }
        this.chainSize = chainSize;
    }

    /**
     * The option for laying out cycles.
     */
    @Nonnull
    public Source getCycleStyle() {
        return Source.fromCode(cycleStyle);
    }

    /**
     * Sets the option for laying out cycles.
     */
    public void setCycleStyle(@Nonnull final Source cycleLayoutStyle) {
        // NONE disables the cycle stage in doLayout.
        if ((byte) cycleLayoutStyle.getCode() != (byte) Source.NONE.getCode() &&
                (byte) cycleLayoutStyle.getCode() != (byte) Source.CIRCULAR_WITH_BENDS_AT_CORNERS.getCode() &&
                (byte) cycleLayoutStyle.getCode() != (byte) Source.CIRCULAR_WITH_NODES_AT_CORNERS.getCode()) {
            throw new IllegalArgumentException("Unknown cycle style specified");
        }
        cycleStyle = (byte) cycleLayoutStyle.getCode();
    }

    /**
     * Minimum size of a cycle.
     */
    public int getMinCycleSize() {
        return minCycleSize;
    }

    /**
     * Sets the minimum size of a cycle; must be at least 4.
     */
    public void setMinCycleSize(final int minCycleSize) {
        if (minCycleSize < 4) {
            throw new IllegalArgumentException("Minimum cycle size must be at least 4");
        }
        this.minCycleSize = minCycleSize;
    }

    /**
     * Whether or not labels should be laid out more compactly.
     */
    public boolean isLabelCompaction() {
        return labelCompaction;
    }

    /**
     * Whether or not labels should be laid out more compactly.
     */
    public void setLabelCompaction(final boolean labelCompaction) {
        this.labelCompaction = labelCompaction;
    }

    /**
     * Creates the default edge layout descriptor to be used.
     * See {@link #getDefaultEdgeLayoutDescriptor()}
     * @return a new edge layout descriptor
     */
    @Nonnull
    protected LabelStyle createDefaultEdgeLayoutDescriptor() {
        return new LabelStyle();
    }

    /**
     * The default layout descriptor for edges; created on first access.
     */
    @Nonnull
    public LabelStyle getDefaultEdgeLayoutDescriptor() {
        // The descriptor is created lazily through the overridable factory and then kept until it
        // is replaced by the setter.
        if (defaultEdgeLayoutDescriptor == null) {
            defaultEdgeLayoutDescriptor = createDefaultEdgeLayoutDescriptor();
        }

        return defaultEdgeLayoutDescriptor;
    }

    /**
     * Sets the default layout descriptor for edges; must not be null.
     */
    public void setDefaultEdgeLayoutDescriptor(@Nonnull final LabelStyle defaultEdgeLayoutDescriptor) {
        // The annotation is not enforced at runtime, so null is rejected explicitly.
        if (defaultEdgeLayoutDescriptor == null) {
            throw new IllegalArgumentException("Default edge layout descriptor of orthogonal layout must not be null!");
        }

        this.defaultEdgeLayoutDescriptor = defaultEdgeLayoutDescriptor;
    }

    /**
     * Whether edge labels are placed by the label layout.
     *
     * @throws IllegalStateException if the option is set but no label placement stage is registered
     */
    public boolean isLabelPositioningEnabled() {
        // Once a label layout is installed, the result comes from that stage's own flag and not
        // from the field. An exception is thrown only if the field is set while the installed
        // label layout is not a LabelPlacementStage.
        if (!isLabelingAllowed()) {
            return false;
        }

        final LayoutAlgorithm labelLayout = getLabelingAlgorithm();
        if (labelLayout instanceof LabelPlacementStage) {
            return ((LabelPlacementStage) labelLayout).isPlaceEdgeLabels();
        } else if (labelPositioningEnabled) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        return false;
    }

    /**
     * Sets whether edge labels are placed and updates the label layout.
     */
    public void setLabelPositioningEnabled(final boolean labelPositioningEnabled) {
        // The field is stored first, because setLabelingEnabled reads it to set the stage's
        // edge-label flag.
        this.labelPositioningEnabled = labelPositioningEnabled;
        // apply setting
        setLabelingEnabled(labelingEnabled);
    }

    /**
     * Whether node labels are placed and updated by the label layout.
     *
     * @throws IllegalStateException if the option is set but no label placement stage is registered
     */
    public boolean isLabelingEnabled() {
        if (!isLabelingAllowed()) {
            return false;
        }

        final LayoutAlgorithm labelLayout = getLabelingAlgorithm();
        if (labelLayout instanceof LabelPlacementStage) {
            // Node labeling counts as enabled only when the stage both places and updates node
            // labels. setLabelingEnabled always sets the two together.
            if (!((LabelPlacementStage) labelLayout).isPlaceNodeLabels()) {
                return false;
            }
            if (!((LabelPlacementStage) labelLayout).isUpdateNodeLabels()) {
                return false;
            }
            return true;
        }
        if (labelingEnabled) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        return false;
    }

    /** Sets whether node labels are placed and configures the label layout accordingly. */
    public void setLabelingEnabled(final boolean labelingEnabled) {
        this.labelingEnabled = labelingEnabled;
        // The translator is installed whenever either node or edge labeling is requested. Turning
        // both off only disables the label layout and leaves the stage installed.
        if (labelingEnabled || labelPositioningEnabled) {
            setLabelingAlgorithm(labelLayoutTranslator);
            final LayoutAlgorithm labelLayout = getLabelingAlgorithm();
            if (labelLayout instanceof LabelPlacementStage) {
                ((LabelPlacementStage) labelLayout).setPlaceNodeLabels(labelingEnabled);
                ((LabelPlacementStage) labelLayout).setUpdateNodeLabels(labelingEnabled);
                ((LabelPlacementStage) labelLayout).setPlaceEdgeLabels(labelPositioningEnabled);
                updateLabelingState(true);
            } else {
                // This throws if the label layout in effect after installation is not a
                // LabelPlacementStage.
                throw new IllegalStateException("No LabelLayoutTranslator registered");
            }
        } else {
            updateLabelingState(false);
        }
    }

    /**
     * Creates a new instance with the default settings.
     */
    public OrthogonalLayout() {
        // The translator must exist before any labeling setter runs, because setLabelingEnabled
        // installs it.
        labelLayoutTranslator = new LabelPlacementStage();

        setCompacting(false);
        setHidingEnabled(false);
        setGroupingEnabled(false);

        // The selection stage is configured only if it is a Graph2. Any other stage is
        // left as is.
        LayoutAlgorithm selectionStage = getSelectionStage();
        if (selectionStage instanceof Graph2) {
            ((Graph2) selectionStage).setTracking(false);
            ((Graph2) selectionStage).setLimitToSelection(true);
        }

        NodeStyleKey componentLayout = new NodeStyleKey((Layouter) null);
        // Components are stacked in their given order without sorting.
        componentLayout.setSorting(false);
        setComponentLayout(componentLayout);
    }

    /**
     * Whether bend reduction is used.
     */
    public boolean isBendReduction() {
        return bendReduction;
    }

    /**
     * Sets whether bend reduction is used.
     */
    public void setBendReduction(final boolean b) {
        bendReduction = b;
    }

    /**
     * Indicates whether to perform an edge ordering or not.
     */
    public boolean isEdgeOrdering() {
        return edgeOrdering;
    }

    /**
     * Indicates whether to perform an edge ordering or not.
     */
    public void setEdgeOrdering(final boolean b) {
        edgeOrdering = b;
    }

    /**
     * Whether edges may be reversed.
     */
    public boolean isReversedEdges() {
        return reversedEdges;
    }

    /**
     * Sets whether edges may be reversed.
     */
    public void setReversedEdges(final boolean reversedEdges) {
        this.reversedEdges = reversedEdges;
    }

    /**
     * Whether compaction is used.
     */
    public boolean isCompaction() {
        return compaction;
    }

    /**
     * Sets whether compaction is used.
     */
    public void setCompaction(final boolean b) {
        compaction = b;
    }

    /**
     * Indicates whether to prefer straight edges whenever possible.
     */
    public boolean isStraightEdges() {
        return straightEdges;
    }

    /**
     * Indicates whether to prefer straight edges whenever possible.
     */
    public void setStraightEdges(final boolean b) {
        straightEdges = b;
    }

    /**
     * The grid size. The default is 25.
     */
    public int getGridSize() {
        return gridSize;
    }

    /**
     * Sets the grid size; must be at least 1.
     */
    public void setGridSize(final int gridSize) {
        if (gridSize < 1) {
            throw new IllegalArgumentException("Illegal value for grid size: " + gridSize);
        }
        this.gridSize = gridSize;
    }

    /**
     * The layout style.
     */
    @Nonnull
    public LayoutStyle getLayoutStyle() {
        return layoutStyle;
    }

    /**
     * Sets the layout style.
     *
     * @param layoutStyle one of the LayoutStyle constants.
     */
    public void setLayoutStyle(@Nonnull final LayoutStyle layoutStyle) {
        // The flag is cleared before validation, so it is reset even when the style is rejected.
        layoutStyleChanging = false;
        // Only the six listed styles are accepted. Codes are compared as bytes.
        if (layoutStyle.getCode() != (byte) LayoutStyle.NORMAL.getCode() &&
                layoutStyle.getCode() != (byte) LayoutStyle.UNIFORM.getCode() &&
                layoutStyle.getCode() != (byte) LayoutStyle.BOX.getCode() &&
                layoutStyle.getCode() != (byte) LayoutStyle.MIXED.getCode() &&
                layoutStyle.getCode() != (byte) LayoutStyle.FIXED_MIXED.getCode() &&
                layoutStyle.getCode() != (byte) LayoutStyle.FIXED_BOX.getCode()) {
            throw new IllegalArgumentException("Illegal value for layout style: " + layoutStyle.getCode());
        }
        this.layoutStyle = layoutStyle;
    }

    /** Same as {@link #setCompaction(boolean)}. */
    public void setCompacted(final boolean compacted) {
        setCompaction(compacted);
    }

    /** The group layout passes this on; this layout keeps nothing for it. */
    public void setStable(final boolean stable) {
    }

    /** The group layout passes this on; this layout keeps nothing for it. */
    public void setAllowOverlap(final boolean allowOverlap) {
    }

    /** The group layout passes this on; this layout keeps nothing for it. */
    public void setKeepSpacing(final boolean keepSpacing) {
    }

    /**
     * Whether the edge routing option is used.
     */
    public boolean isEdgeRouting() {
        return edgeRouting;
    }

    /**
     * Sets whether the edge routing option is used.
     */
    public void setEdgeRouting(final boolean edgeRouting) {
        this.edgeRouting = edgeRouting;
    }

    /**
     * Whether the graph is laid out incrementally.
     */
    public boolean isIncremental() {
        return incremental;
    }

    /**
     * Sets whether the graph is laid out incrementally.
     */
    public void setIncremental(final boolean incremental) {
        this.incremental = incremental;
    }

    /**
     * Sets whether components are packaged; delegates to the base layout.
     */
    @Override
    public void setPackaging(final boolean packaging) {
        super.setPackaging(packaging);
    }

    /**
     * Sets whether components are compacted; delegates to the base layout.
     */
    @Override
    public void setCompacting(final boolean compacting) {
        super.setCompacting(compacting);
    }

    /**
     * Sets whether components are shrunk; delegates to the base layout.
     */
    @Override
    public void setShrinking(final boolean shrinking) {
        super.setShrinking(shrinking);
    }

    /**
     * Chooses a layout for the graph depending on its group nodes and edge data and applies it.
     *
     * @see #EDGE_LAYOUT_DESCRIPTOR_DP_KEY
     */
    @Override
    public void doLayout(@Nonnull final Graph graph) {
        // An edge counts as marked only when its mark reads true. A missing provider means there
        // are no marked edges.
        final boolean hasMarkedEdges;
        final Reader markedEdges = graph.getDataProvider(ElementUtil.MARKED_EDGE_KEY);
        hasMarkedEdges = markedEdges != null && Stream2.any(Stream2.where(graph.getEdges(), new Function<Edge, Boolean>() {
            @Override
            public Boolean apply(final Edge edge) {
                return markedEdges.getBool(edge);
            }
        }));

        final boolean hasGroups;
        final Reader groupNodes = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
        // A group is present only when a node's group flag reads true. A missing provider means
        // there are no groups.
        hasGroups = groupNodes != null && Stream2.any(Stream2.where(graph.getNodes(), new Function<Node2, Boolean>() {
            @Override
            public Boolean apply(final Node2 node) {
                return groupNodes.getBool(node);
            }
        }));
        // Group handling needs at least two nodes. A graph whose only node is a group node falls
        // through to the branches below.
        if (hasGroups && graph.nodeCount() > 1) {
            // graphs with group nodes are handled by a dedicated layout
            final LabelLayoutProcessor processor = new LabelLayoutProcessor();

            processor.setEdgeOrdering(isEdgeOrdering());
            processor.setLabelTranslation(isLabelPositioningEnabled());
            processor.setEdgeRouting(isEdgeRouting());
            processor.setGridSize(getGridSize());
            processor.setLabelVisible(isLabelingEnabled());
            processor.setResult(getDefaultEdgeLayoutDescriptor());
            processor.setStraightEdges(isStraightEdges());
            // Compaction maps to quality 1, otherwise 0.4.
            processor.setQuality(isCompaction() ? 1 : .4);
            processor.setLabelCompaction(isLabelCompaction());

            processor.setMaxDuration(getMaximumDuration());

            processor.doLayout(graph);
        } else if (!hasMarkedEdges && !hasEdgeKeys(graph)) {
            // copy the edge layout descriptors into a temporary map
            final Reader descriptorProvider = graph.getDataProvider(OrthogonalLayout.EDGE_LAYOUT_DESCRIPTOR_DP_KEY);
            final EdgeMap descriptorMap = graph.createEdgeMap();
            graph.addDataProvider(OrthogonalLayout.EDGE_LAYOUT_DESCRIPTOR_DP_KEY, descriptorMap);
            // With no provider registered, the temporary map stays at its defaults for every edge.
            if (descriptorProvider != null) {
                final EdgeIterator edges = graph.edgeIterator();
                while (edges.ok()) {
                    descriptorMap.set(edges.edge(), descriptorProvider.get(edges.edge()));
                    edges.next();
                }
            }

            // init layout engine
            final boolean ortho = layoutStyle == LayoutStyle.NORMAL || layoutStyle == LayoutStyle.UNIFORM;
            final LayoutEngine engine = new LayoutEngine();
            engine.setSpacing(gridSize);
            engine.setTimeBudget(maximumDuration);
            engine.setEdgeOrdering(isEdgeOrdering());
            engine.setFallbackValue(getDefaultEdgeLayoutDescriptor());
            // A predefined edge order is kept only for orthogonal, non-incremental runs, even if
            // preserveEdgeOrder is set.
            engine.setPreserveEdgeOrder(ortho && preserveEdgeOrder && !incremental);

            boolean useEdgeRouting = edgeRouting;
            boolean useBendReduction = bendReduction;
            boolean useCompaction = compaction;
            boolean useEdgeStraighteningRouter = straightEdges;
            // a zero time budget, or a short one on a large graph, turns the optional steps off
            if (maximumDuration < Long.MAX_VALUE && (maximumDuration == 0 || graph.edgeCount() > 1000)) {
                // Only budgets below 10000 switch the steps off. For example, 5000 with 1500 edges
                // turns off routing, bend reduction, compaction and straightening, while 5000 with
                // 800 edges or 20000 with 1500 edges keeps them. A budget of 0 always turns them
                // off, since 0 is below 10000.
                if (maximumDuration < 10000) {
                    useEdgeRouting = false;
                    useBendReduction = false;
                    useCompaction = false;
                    useEdgeStraighteningRouter = false;
                }
            }
            // Chain packing runs only in orthogonal, non-incremental mode with a chain style other
            // than NONE. Otherwise the stage is explicitly set to null.
            if (ortho && !incremental && getChainStyle() != EdgeStyle.NONE) {
                final Callback packingStage = new Callback(getChainStyle(), getChainSize());
                packingStage.setDescriptorMap(descriptorMap);
                packingStage.setCycleStyle(getCycleStyle());
                packingStage.setMinCycleSize(getMinCycleSize());
                engine.setPackingStage(packingStage);
            } else {
                engine.setPackingStage((Callback) null);
            }

            if (ortho && !incremental && (byte) getTreeStyle().getCode() != (byte) Alignment.NONE.getCode()) {
                // The packing stage must already be set on the engine above, because the tree
                // layout is created with engine.getPackingStage() and links back to it.
                final AbstractTreeLayout treeLayout = createEdgeLayout(getComponentLayout(), engine.getPackingStage());
                treeLayout.setDescriptorMap(descriptorMap);
                engine.setConstraints(treeLayout);
            } else {
                engine.setConstraints((AbstractTreeLayout) null);
            }
            // The cycle stage follows the same rule as chain packing, keyed on the cycle style.
            if (ortho && !incremental && (byte) getCycleStyle().getCode() != (byte) Source.NONE.getCode()) {
                engine.setHierarchyStage(new Scheduler(getCycleStyle(), getMinCycleSize()));
            } else {
                engine.setHierarchyStage((Scheduler) null);
            }

            Point2 orderStage = null;
            // The order stage is prepared on the graph before the layout runs. Its finish and
            // cleanUp calls below must follow the layout, and it feeds the edge list, the router
            // and the layout phase.
            if (ortho && !incremental && isLabelCompaction()) {
                orderStage = new Point2();
                orderStage.setDescriptorMap(descriptorMap);
                orderStage.prepare(graph);
                engine.setSweepStage(orderStage);
            }

            if (ortho) {
                final EdgeList edgeList = new EdgeList();
                if (orderStage != null) {
                    edgeList.setOrder(orderStage.getOrder());
                }
                engine.setEdgeList(edgeList);
            }

            EdgeMap incrementalEdges = null;
            NodeMap incrementalNodes = null;
            final RoutingOptions routingOptions;
            // Incremental runs use a router fed with the incremental marks. Other runs use an
            // optimizer instead.
            if (incremental) {
                incrementalEdges = graph.createEdgeMap();
                incrementalNodes = graph.createNodeMap();
                copyEdgeDpValues(graph, incrementalNodes, incrementalEdges);
                final EdgeRouter3 router = new EdgeRouter3();
                router.setIncrementalEdges(incrementalEdges);
                router.setIncrementalNodes(incrementalNodes);
                routingOptions = router;
                if (ortho) {
                    router.setOrthogonal(true);
                } else {
                    router.setOrthogonal(false);
                }
            } else {
                final Optimizer optimizer = new Optimizer();
                // Edge direction is kept exactly when edges may not be reversed.
                optimizer.setIterationLimit(-1);
                optimizer.setKeepDirection(!reversedEdges);
                optimizer.setBendReduction(useBendReduction);
                optimizer.setCompaction(useCompaction);
                optimizer.setReversedEdges(reversedEdges);
                routingOptions = optimizer;
            }

            final Routable2 routable;
            if (ortho) {
                if (incremental) {
                    final LayoutOptimizer layoutOptimizer = new LayoutOptimizer();
                    layoutOptimizer.setIncrementalEdges(incrementalEdges);
                    routable = layoutOptimizer;
                } else {
                    final EdgeRouter7 router = new EdgeRouter7();
                    router.setOrderStage(orderStage);
                    router.setPreserveEdgeOrder(preserveEdgeOrder);
                    router.setRefine(useEdgeStraighteningRouter);
                    router.setFastPath(useEdgeRouting);
                    routable = router;
                }
            } else {
                final LabelAssigner assigner = new LabelAssigner();
                assigner.setStraightEdges(useEdgeStraighteningRouter);
                routable = assigner;
            }

            final LoopLayout layout;
            if (ortho) {
                final LayoutPhase phase = new LayoutPhase();
                phase.setPreserveEdgeOrder(preserveEdgeOrder);
                // The constant spacing is registered only for orthogonal runs and removed again
                // after the layout.
                graph.addDataProvider(LayoutPhase.SPACING_KEY, Accessors.constant(Integer.valueOf(5)));
                // Style code 0 is for NORMAL and 1 for UNIFORM. The default case cannot occur,
                // because this branch runs only when ortho is true.
                switch (layoutStyle) {
                    case NORMAL:
                        phase.setStyle((short) 0);
                        break;
                    case UNIFORM:
                        phase.setStyle((short) 1);
                        break;
                    default:
                        break;
                }
                // This comes after the switch so that style 3 overrides the NORMAL or UNIFORM
                // code.
                if (portConstraints) {
                    phase.setStyle((short) 3);
                    phase.setSegmentBuilder(new SegmentBuilder());
                }
                phase.setOrderStage(orderStage);
                phase.setAlignment((short) 2);
                phase.setBendReduction(useBendReduction);
                // Phase level 2 is used with edge routing and level 3 without it. The box and line
                // layouts below follow the same rule.
                if (useEdgeRouting) {
                    phase.setLevel(2);
                } else {
                    phase.setLevel(3);
                }
                layout = phase;
            } else {
                // A non-orthogonal run uses a box layout for BOX and MIXED, and a line layout for
                // FIXED_BOX and FIXED_MIXED.
                if (getLayoutStyle() == LayoutStyle.BOX || getLayoutStyle() == LayoutStyle.MIXED) {
                    final BoxLayout boxLayout = new BoxLayout();
                    boxLayout.setStyle((short) 0);
                    if (useEdgeRouting) {
                        boxLayout.setLevel(2);
                    } else {
                        boxLayout.setLevel(3);
                    }
                    boxLayout.setAlignment((short) 0);
                    layout = boxLayout;
                } else if (getLayoutStyle() == LayoutStyle.FIXED_BOX || getLayoutStyle() == LayoutStyle.FIXED_MIXED) {
                    final LineLayout lineLayout = new LineLayout();
                    lineLayout.setStyle((short) 0);
                    if (useEdgeRouting) {
                        lineLayout.setLevel(2);
                    } else {
                        lineLayout.setLevel(3);
                    }
                    layout = lineLayout;
                } else {
                    layout = null;
                }
            }

            final Router lineSegment;
            // The line segment stage uses style 1 for MIXED, 0 for BOX, 2 for FIXED_MIXED and 3
            // for FIXED_BOX. NORMAL and UNIFORM get none.
            if (getLayoutStyle() == LayoutStyle.BOX || getLayoutStyle() == LayoutStyle.MIXED) {
                final LayoutEngine2 mixedLayout = new LayoutEngine2();
                if (getLayoutStyle() == LayoutStyle.MIXED) {
                    mixedLayout.setMode((short) 1);
                } else {
                    mixedLayout.setMode((short) 0);
                }
                lineSegment = mixedLayout;
            } else if (layoutStyle == LayoutStyle.FIXED_BOX || layoutStyle == LayoutStyle.FIXED_MIXED) {
                final NodeSplitter splitter = new NodeSplitter();
                if (getLayoutStyle() == LayoutStyle.FIXED_MIXED) {
                    splitter.setMode((short) 2);
                } else {
                    splitter.setMode((short) 3);
                }
                lineSegment = splitter;
            } else {
                lineSegment = null;
            }

            engine.setInitialPhase(routingOptions);
            engine.setMainPhase(routable);
            engine.setFinalPhase(layout);
            engine.setPostProcessor(lineSegment);

            // Orthogonal mode is switched off only for non-orthogonal styles. Otherwise the engine
            // keeps its own setting.
            if (!ortho) {
                engine.setOrthogonalMode(false);
            }

            final boolean hasPaths;
            // Paths are enabled only in orthogonal mode. Path grouping additionally requires
            // NORMAL style.
            hasPaths = ortho && graph.getDataProvider(PathKind.PATH_KEY) != null;
            engine.setPathsEnabled(hasPaths);
            engine.setPathGrouping(graph.getDataProvider(PathKind.PATH_GROUP_KEY) != null && layoutStyle == LayoutStyle.NORMAL);

            // All stages and options must be set on the engine before it is initialized.
            engine.initialize();

            // apply layout
            engine.doLayout(graph);

            // The incremental maps exist only when incremental is set, so they are disposed only
            // then.
            if (incremental) {
                graph.disposeEdgeMap(incrementalEdges);
                graph.disposeNodeMap(incrementalNodes);
            }

            // clear the temporary stuff
            if (ortho) {
                graph.removeDataProvider(LayoutPhase.SPACING_KEY);
            }

            // Polylines are simplified on the final result, after the temporary spacing provider
            // has been removed.
            new PolylineSimplifier().layout(graph);

            if (orderStage != null) {
                orderStage.finish(graph);
                orderStage.cleanUp(graph);
            }

            // restore the original edge layout descriptors
            if (descriptorProvider != null) {
                graph.addDataProvider(OrthogonalLayout.EDGE_LAYOUT_DESCRIPTOR_DP_KEY, descriptorProvider);
            } else {
                graph.removeDataProvider(OrthogonalLayout.EDGE_LAYOUT_DESCRIPTOR_DP_KEY);
            }
            graph.disposeEdgeMap(descriptorMap);
        } else {
            // marked edges or edge hints are handled by an alternative layout
            final ElementUtil alternativeLayout = new ElementUtil();
            alternativeLayout.setEdgeOrdering(isEdgeOrdering());
            alternativeLayout.setLabelPositioningEnabled(isLabelPositioningEnabled());
            alternativeLayout.setEdgeRouting(isEdgeRouting());
            alternativeLayout.setGridSize(getGridSize());
            alternativeLayout.setLabelingEnabled(isLabelingEnabled());
            alternativeLayout.setIncremental(isIncremental());
            alternativeLayout.setDefaultEdgeLayoutDescriptor(getDefaultEdgeLayoutDescriptor());
            alternativeLayout.setStraightEdges(isStraightEdges());

            alternativeLayout.setTreeStyle(getTreeStyle());
            alternativeLayout.setLayoutOrientation(getLayoutOrientation());
            alternativeLayout.setMinSubtreeSize(getMinSubtreeSize());
            alternativeLayout.setChainStyle(getChainStyle());
            alternativeLayout.setChainSize(getChainSize());
            alternativeLayout.setCycleStyle(getCycleStyle());
            alternativeLayout.setMinCycleSize(getMinCycleSize());

            alternativeLayout.setLabelCompaction(isLabelCompaction());
            alternativeLayout.setMaximumDuration(getMaximumDuration());

            alternativeLayout.doLayout(graph);
        }
    }

    /**
     * Runs the layout; if the graph contains group nodes, the grouping stages are replaced
     * for the run and restored afterwards.
     */
    @Override
    public void layout(@Nonnull final Graph graph) {
        final boolean hasGroups;
        final Reader groupNodes = graph.getDataProvider(GroupingDataKeys.GROUP_KEY);
        hasGroups = groupNodes != null && Stream2.any(Stream2.where(graph.getNodes(), new Function<Node2, Boolean>() {
            @Override
            public Boolean apply(final Node2 node) {
                return groupNodes.getBool(node);
            }
        }));

        // remember the current settings
        final boolean packaged = isGroupingEnabled();
        // The current grouping settings are saved so that they can be restored after a run that
        // contains group nodes.
        final LayoutAlgorithm oldLayoutAlgorithm = getGroupStage();
        final LayoutAlgorithm oldPlacementStage = getPlacementStage();

        if (hasGroups) {
            setGroupingEnabled(true);
            // For graphs with groups, the group stage and the placement stage are swapped out only
            // for the duration of this run.
            setGroupStage(new CostPass(isLabelingEnabled()));

            final GridLayouter layouter = new GridLayouter((Layouter) null);
            setPlacementStage(layouter);
        }

        // modify NodeStyleKey settings to fit grid size
        if (getPlacementStage() instanceof NodeStyleKey) {
            final NodeStyleKey placer = (NodeStyleKey) getPlacementStage();
            placer.setGridSpacing(getGridSize());
            placer.setOffset(0.0);
        }
        super.layout(graph);
        // Only the settings that were replaced for groups are restored.
        if (hasGroups) {
            // restore old values
            setPlacementStage(oldPlacementStage);
            setGroupingEnabled(packaged);
            setGroupStage(oldLayoutAlgorithm);
        }
    }

    /**
     * Creates the tree layout algorithm based on the current settings.
     * @param componentLayout the component layout of this algorithm
     * @param packingStage the packing stage of the layout engine, may be null
     */
    private AbstractTreeLayout createEdgeLayout(final LayoutAlgorithm componentLayout, final Callback packingStage) {
        // combine the tree orientation with the base orientation
        AbstractTreeLayout tCore;
        // AUTO_DETECT is passed through unchanged. Any other orientation is interpreted relative
        // to the base orientation.
        byte layoutStyleDirTree = (byte) getLayoutOrientation().getCode();

        if ((byte) getLayoutOrientation().getCode() != (byte) Direction.AUTO_DETECT.getCode()) {
            layoutStyleDirTree = combineOrientation((byte) getOrientation().getCode(), (byte) getLayoutOrientation().getCode());
        }

        // create suitable tree layout
        if ((byte) getTreeStyle().getCode() == (byte) Alignment.INTEGRATED.getCode()) {
            // With INTEGRATED style and AUTO_DETECT, the tree core is built top to bottom.
            final byte treeDirection = layoutStyleDirTree == (byte) Direction.AUTO_DETECT.getCode()
                    ? (byte) Direction.TOP_TO_BOTTOM.getCode()
                    : layoutStyleDirTree;
            tCore = new Bounds2(treeDirection, packingStage);
            // The chain packing stage is linked back to the integrated tree layout when one
            // exists.
            if (packingStage != null) {
                packingStage.setTreeLayout((Bounds2) tCore);
            }
        } else {
            boolean compactArrangement = false;
            // A compact arrangement is derived only from a NodeStyleKey component layout and is
            // false otherwise.
            if (componentLayout instanceof NodeStyleKey) {
                compactArrangement = ((NodeStyleKey) componentLayout).isCompactArrangement(((NodeStyleKey) componentLayout).getArrangement());
            }
            tCore = new TreeLayoutAlgorithm(isLabelPositioningEnabled(), isLabelingEnabled(), gridSize,
                    (byte) getOrientation().getCode(), compactArrangement, null, packingStage, true);
        }
        tCore.setSpacing(layoutStyleDirTree);
        tCore.setAlignment(getTreeStyle());
        tCore.setMinSubtreeSize(getMinSubtreeSize());
        tCore.setEdgeStyle(getChainStyle());
        tCore.setNodeGap(getChainSize());
        // Snap labels are copied only from a LabelPlacementStage. Otherwise the tree layout keeps
        // its own setting.
        if (getLabelingAlgorithm() instanceof LabelPlacementStage) {
            tCore.setSnapLabels(((LabelPlacementStage) getLabelingAlgorithm()).isSnapLabels());
        }
        tCore.setLabelStyle(getDefaultEdgeLayoutDescriptor());

        return tCore;
    }

    /**
     * Combines the base layout orientation and the tree direction into one tree direction.
     *
     * @param layoutStyle the base orientation of the layout
     * @param treeDirection the direction of the tree relative to the base orientation
     */
    private static byte combineOrientation(final byte layoutStyle, final byte treeDirection) {
        // Maps a tree direction given relative to the base orientation onto an absolute direction.
        // Examples: base TOP_TO_BOTTOM returns the tree direction unchanged, base BOTTOM_TO_TOP
        // with TOP_TO_BOTTOM gives BOTTOM_TO_TOP, and base LEFT_TO_RIGHT with TOP_TO_BOTTOM gives
        // RIGHT_TO_LEFT.
        if (layoutStyle == (byte) Direction.TOP_TO_BOTTOM.getCode()) {
            if (treeDirection == (byte) Direction.TOP_TO_BOTTOM.getCode()) {
                return (byte) Direction.TOP_TO_BOTTOM.getCode();
            } else if (treeDirection == (byte) Direction.BOTTOM_TO_TOP.getCode()) {
                return (byte) Direction.BOTTOM_TO_TOP.getCode();
            } else if (treeDirection == (byte) Direction.LEFT_TO_RIGHT.getCode()) {
                return (byte) Direction.LEFT_TO_RIGHT.getCode();
            } else {
                return (byte) Direction.RIGHT_TO_LEFT.getCode();
            }
        } else if (layoutStyle == (byte) Direction.BOTTOM_TO_TOP.getCode()) {
            if (treeDirection == (byte) Direction.TOP_TO_BOTTOM.getCode()) {
                return (byte) Direction.BOTTOM_TO_TOP.getCode();
            } else if (treeDirection == (byte) Direction.BOTTOM_TO_TOP.getCode()) {
                return (byte) Direction.TOP_TO_BOTTOM.getCode();
            } else if (treeDirection == (byte) Direction.LEFT_TO_RIGHT.getCode()) {
                return (byte) Direction.LEFT_TO_RIGHT.getCode();
            } else {
                return (byte) Direction.RIGHT_TO_LEFT.getCode();
            }
        } else if (layoutStyle == (byte) Direction.LEFT_TO_RIGHT.getCode()) {
            if (treeDirection == (byte) Direction.TOP_TO_BOTTOM.getCode()) {
                return (byte) Direction.RIGHT_TO_LEFT.getCode();
            } else if (treeDirection == (byte) Direction.BOTTOM_TO_TOP.getCode()) {
                return (byte) Direction.LEFT_TO_RIGHT.getCode();
            } else if (treeDirection == (byte) Direction.LEFT_TO_RIGHT.getCode()) {
                return (byte) Direction.TOP_TO_BOTTOM.getCode();
            } else {
                return (byte) Direction.BOTTOM_TO_TOP.getCode();
            }
        } else {
            if (treeDirection == (byte) Direction.TOP_TO_BOTTOM.getCode()) {
                return (byte) Direction.LEFT_TO_RIGHT.getCode();
            } else if (treeDirection == (byte) Direction.BOTTOM_TO_TOP.getCode()) {
                return (byte) Direction.RIGHT_TO_LEFT.getCode();
            } else if (treeDirection == (byte) Direction.LEFT_TO_RIGHT.getCode()) {
                return (byte) Direction.BOTTOM_TO_TOP.getCode();
            } else {
                return (byte) Direction.TOP_TO_BOTTOM.getCode();
            }
        }
    }

    /**
     * Copies the incremental edge and node marks of the graph into the given maps.
     *
     * @param graph the graph holding the data providers
     * @param nodeMarks the map receiving the node marks
     * @param edgeMarks the map receiving the edge marks
     */
    private void copyEdgeDpValues(final Graph graph, final NodeMap nodeMarks, final EdgeMap edgeMarks) {
        final Reader edgeProvider = graph.getDataProvider(INCREMENTAL_EDGE_DP_KEY);
        Reader provider = edgeProvider;
        // Marks are copied only from providers that are registered. Without a provider, the target
        // map keeps its defaults.
        if (edgeProvider != null) {
            final EdgeIterator edges = graph.edgeIterator();
            while (edges.ok()) {
                final Edge edge = edges.edge();
                edgeMarks.setBool(edge, provider.getBool(edge));
                edges.next();
            }
        }
        provider = graph.getDataProvider(INCREMENTAL_NODES_DP_KEY);
        if (provider != null) {
            final NodeIterator nodes = graph.nodeIterator();
            while (nodes.ok()) {
                final Node2 node = nodes.node();
                nodeMarks.setBool(node, provider.getBool(node));
                nodes.next();
            }
        }
    }

    /**
     * Checks whether any edge has a value for one of the edge hint keys.
     *
     * @param graph the graph holding the data providers
     */
    private boolean hasEdgeKeys(final Graph graph) {
        // An edge counts as hinted when its hint value is non-null. Source hints are checked
        // first, and a hit there skips the check of target hints.
        final Reader sourceHints = graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        if (sourceHints != null && Stream2.any(Stream2.where(graph.getEdges(), new Function<Edge, Boolean>() {
            @Override
            public Boolean apply(final Edge edge) {
                return sourceHints.get(edge) != null;
            }
        }))) {
            return true;
        }

        final Reader targetHints = graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
        return targetHints != null && Stream2.any(Stream2.where(graph.getEdges(), new Function<Edge, Boolean>() {
            @Override
            public Boolean apply(final Edge edge) {
                return targetHints.get(edge) != null;
            }
        }));
    }
}
