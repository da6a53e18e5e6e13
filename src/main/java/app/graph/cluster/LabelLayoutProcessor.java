package app.graph.cluster;

import javax.annotation.Nonnull;

/**
 * Layout that runs labeling and self-loop handling around a RouteLayout engine, keeping its own
 * copies of settings the engine gets only when apply runs.
 */
class LabelLayoutProcessor extends app.layout.AbstractLayout {

    /**
     * These keys are the same objects as in OrthogonalLayout, so data registered under either
     * class's key is seen by both.
     */
    public static final app.graph2.Key<app.graph.cluster.LabelStyle> LABEL_STYLE_KEY = app.graph.cluster.OrthogonalLayout.EDGE_LAYOUT_DESCRIPTOR_DP_KEY;
    public static final app.graph2.Key<Double> SPACING_KEY = app.graph.cluster.OrthogonalLayout.SPACING_KEY;
    public static final app.graph2.Key<Double> WEIGHT_KEY = app.graph.cluster.OrthogonalLayout.WEIGHT_KEY;

    /** The edge data of the edges' layout descriptors, as {@link #LABEL_STYLE_KEY}. */
    public static final app.graph2.Key<app.graph.cluster.LabelStyle> modelKey = LABEL_STYLE_KEY;

    private app.graph.cluster.RouteLayout layoutEngine;
    /**
     * The two label flags are kept so the getters can throw if they were set but the labeling
     * stage is no longer a LabelPlacementStage.
     */
    private boolean labelVisible = false;
    private boolean labelTranslation = false;
    private app.layout.LayoutAlgorithm labelTranslator;
    private app.graph.cluster.LabelStyle layoutResult;
    private double quality;
    private boolean allowOverlap;
    private boolean keepSpacing = true;
    private long maxDuration = Long.MAX_VALUE;

    // Sets the default configuration for this layout.
    public LabelLayoutProcessor() {
        // The engine must exist first: the calls below, including setQuality, read from or write
        // to it.
        layoutEngine = new app.graph.cluster.RouteLayout();
        labelTranslator = new app.layout.LabelPlacementStage();
        setOrientationEnabled(false);
        setComponentLayoutEnabled(false);
        setPreprocessor(layoutEngine.getPreprocessor());
        setLayoutProvider(layoutEngine.getLayoutProvider());
        setDebugMode(layoutEngine.isDebugMode());
        // A quality of 1.0 enables both optimization and postprocessing on the engine.
        setQuality(1.0);
        app.layout.StackLayout section;
        section = new app.layout.StackLayout();
        setStackLayout(section);
        section.setActive(false);
    }

    // Return the maximal time for the layout process.
    public long getMaxDuration(){
        return maxDuration;
    }

    // Sets the maximal time for the layout process.
    public void setMaxDuration(long maxDuration){
        // Zero is accepted; only negative durations are rejected.
        if (maxDuration < 0) throw new IllegalArgumentException("Negative maximum duration");
        this.maxDuration = maxDuration;
    }

    // Return true if overlap of nodes is allowed.
    public boolean isAllowOverlap() {
        return allowOverlap;
    }

    // Allow the overlap of the nodes.
    public void setAllowOverlap(boolean allowOverlap) {
        this.allowOverlap = allowOverlap;
    }

    // Provides whether the layout should be as compacted as possible.
    public boolean isCompacted() {
        return layoutEngine.isCompacted();
    }

    // True for as compact as possible.
    public void setCompacted(boolean compacted) {
        layoutEngine.setCompacted(compacted);
    }

    // Return true if the stability feature is enabled.
    public boolean isStable() {
        return layoutEngine.isStable();
    }

    // True if the stability feature should be enabled.
    public void setStable(boolean stable) {
        layoutEngine.setStable(stable);
    }

    protected app.graph.cluster.LabelStyle createResult() {
        return new app.graph.cluster.LabelStyle();
    }

    public app.graph.cluster.LabelStyle getResult() {
        // Created lazily through the overridable createResult and reused until setResult replaces
        // it.
        if (layoutResult == null) {
            layoutResult = createResult();
        }
        return layoutResult;
    }

    public void setResult(app.graph.cluster.LabelStyle result) {
        if (result == null) {
            throw new IllegalArgumentException();
        }
        layoutResult = result;
    }

    // Returns whether label translation is enabled on the registered labeling stage.
    public boolean isLabelTranslation() {
        // Disabled labeling reports false even when the translation flag is set.
        if (!isLabelingAllowed()) {
            return false;
        }
        app.layout.LayoutAlgorithm algorithm;
        algorithm = getLabelingAlgorithm();
        if (algorithm instanceof app.layout.LabelPlacementStage) {
            return ((app.layout.LabelPlacementStage)algorithm).isTranslationEnabled();
        }
        if (labelTranslation){
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        } else {
            return false;
        }
    }

    // Switches label translation on or off.
    public void setLabelTranslation(boolean labelTranslation) {
        this.labelTranslation = labelTranslation;
        // Reapplies visibility so the labeling stage picks up the new translation flag.
        setLabelVisible(labelVisible);
    }

    // Returns whether labels should be drawn at all.
    // The labels are drawn iff the return value is true.
    public boolean isLabelVisible() {
        if (!isLabelingAllowed()) {
            return false;
        }

        app.layout.LayoutAlgorithm algorithm;
        algorithm = getLabelingAlgorithm();
        if (algorithm instanceof app.layout.LabelPlacementStage) {
            // Labels count as visible only when both node and edge labeling are on.
            if (!((app.layout.LabelPlacementStage)algorithm).isPlaceNodeLabels()) {
                return false;
            }
            if (!((app.layout.LabelPlacementStage)algorithm).isPlaceEdgeLabels()) {
                return false;
            }
            return true;
        }

        if (labelVisible){
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        } else {
            return false;
        }
    }

    // Switches whether labels should be drawn at all.
    // The labels are drawn iff this flag is true.
    public void setLabelVisible(boolean labelVisible) {
        this.labelVisible = labelVisible;
        // Translation alone keeps labeling enabled; node and edge labeling then follow
        // labelVisible, so both are off.
        if (this.labelVisible || labelTranslation) {
            // This always reinstalls the built-in stage, replacing any stage set through
            // setLabeling.
            setLabelingAlgorithm(labelTranslator);
            app.layout.LayoutAlgorithm algorithm;
            algorithm = getLabelingAlgorithm();
            if (algorithm instanceof app.layout.LabelPlacementStage) {
                ((app.layout.LabelPlacementStage)algorithm).setPlaceNodeLabels(this.labelVisible);
                ((app.layout.LabelPlacementStage)algorithm).setPlaceEdgeLabels(this.labelVisible);
                ((app.layout.LabelPlacementStage)algorithm).setTranslationEnabled(labelTranslation);
            }
            updateLabelingState(true);
        } else {
            updateLabelingState(false);
        }
    }

    /** Whether the edges keep their order round the nodes: the engine's preserve order. */
    public void setEdgeOrdering(boolean edgeOrdering) {
        layoutEngine.setPreserveOrder(edgeOrdering);
    }

    /** Whether edges are routed (the engine's orthogonal mode, spacing mode 2 rather than 3). */
    public void setEdgeRouting(boolean edgeRouting) {
        layoutEngine.setOrthogonal(edgeRouting);
    }

    /** Whether straight chains of edges are merged: the engine's collected set. */
    public void setStraightEdges(boolean straightEdges) {
        layoutEngine.setCollectSet(straightEdges);
    }

    /** Whether labels are laid out compactly: the engine tracks the labelled edges' bounds. */
    public void setLabelCompaction(boolean labelCompaction) {
        layoutEngine.setTrackBounds(labelCompaction);
    }

    public boolean isKeepSpacing() {
        return keepSpacing;
    }

    public void setKeepSpacing(boolean keepSpace) {
        keepSpacing = keepSpace;
    }

    // Returns the quality.
    // The quality is a number between 0 and 1 to indicate the quality of the
    // computed layout.
    public double getQuality() {
        return quality;
    }

    // Sets the quality of the layout to another value.
    // The quality is a number between 0 and 1 to indicate the quality of the
    // computed layout.
    public void setQuality(double quality) {
        if (quality < 0 || quality > 1) {
            throw new IllegalArgumentException(
                "Illegal value for quality value: " + quality);
        }
        // Thresholds: below 0.5 optimization is off, below 0.2 postprocessing is off too. For
        // example, 0.3 turns optimization off and keeps postprocessing on.
        layoutEngine.setOptimizationEnabled(!(quality < 0.5));
        layoutEngine.setPostprocessingEnabled(!(quality < 0.2));
        // An out-of-range value throws before the engine or this field is changed.
        this.quality = quality;
    }

    // Returns the current routing grid size.
    public int getGridSize() {
        return layoutEngine.getGridSize();
    }

    // Sets the routing grid size; it must be at least 1.
    public void setGridSize(int gridSize) {
        if (gridSize < 1) {
            throw new IllegalArgumentException(
                "Illegal value for grid size: " + gridSize);
        }
        layoutEngine.setGridSize(gridSize);
    }

    // Returns the currently used layout provider.
    @Override
    public app.layout.LayoutAlgorithm getLayoutProvider() {
        return super.getLayoutProvider();
    }

    // Sets the layout provider used by this layout.
    @Override
    public void setLayoutProvider(app.layout.LayoutAlgorithm layord) {
        super.setLayoutProvider(layord);
    }

    // Whether the layout should draw debug information.
    @Override
    public void setDebugMode(boolean debugMode) {
        super.setDebugMode(debugMode);
    }

    // Switches spacing for this engine on and off.
    @Override
    public void setSpacingEnabled(boolean enable) {
        super.setSpacingEnabled(enable);
    }

    @Override
    public void doLayout(app.layout.Graph graph) {
        // A single node without edges is only moved to the origin.
        if (graph.edgeCount() == 0 && graph.nodeCount() == 1) {
            // Returns before the engine runs.
            graph.setCenter(graph.nodes().node(), 0.0, 0.0);
            return;
        }

        // A graph with a single node is handed to the orthogonal layout.
        if (graph.nodeCount() == 1) {
            // A new engine is built on each call and gets only the settings below; quality and the
            // result object are not passed to it.
            app.graph.cluster.OrthogonalLayout engine;
            engine = new app.graph.cluster.OrthogonalLayout();
            engine.setLabelingEnabled(isLabelVisible());
            engine.setMaximumDuration(maxDuration);
            engine.setGridSize(getGridSize());
            engine.setStable(isStable());
            engine.setCompacted(isCompacted());
            engine.setAllowOverlap(isAllowOverlap());
            engine.setLabelPositioningEnabled(isLabelTranslation());
            engine.setKeepSpacing(isKeepSpacing());
            engine.layout(graph);
            return;
        }

        // These settings are only stored here by their setters, so they are copied to the engine
        // before every run.
        layoutEngine.setMaxDuration(maxDuration);
        layoutEngine.setResult(getResult());
        layoutEngine.setLayoutProvider(getLayoutProvider());
        layoutEngine.setAllowOverlap(isAllowOverlap());
        layoutEngine.setKeepSpacing(isKeepSpacing());
        layoutEngine.apply(graph);
    }

    @Override
    public void layout(@Nonnull app.layout.Graph graph) {
        app.graph2.ElementSet loopEdges = new app.graph2.ElementSet();
        boolean updateDistances = false;
        app.graph2.EdgeMap loopEdgeMarks = app.graph2.Factory.createSourceProperty();
        app.graph2.NodeGroup groups = new app.graph2.NodeGroup(graph);
        {
            // Only when the self-loop stage is off are loops collected here; otherwise loopEdges
            // stays empty and the method ends after the main layout.
            if (!isSelfLoopStageEnabled()) {
                // Self-loops at nodes of the collision index are handled here after the main layout.
                app.layout.CollisionIndex collision = new app.layout.CollisionIndex(graph);
                for (app.graph2.EdgeIterator iter = graph.edges(); iter.hasCurrent(); iter.next()) {
                    app.graph2.Edge edge = iter.currentEdge();
                    if (edge.isSelfLoop() && collision.isGroupNode(edge.target())) {
                        loopEdges.add(edge);
                        loopEdgeMarks.setBoolean(edge, true);
                        groups.deleteEdge(edge);
                    }
                }
                collision.dispose();
            }
            // Grid size and label awareness are pushed only to a provider that is a NodeStyleKey.
            updateDistances = getLayoutProvider() instanceof app.layout.NodeStyleKey;
        }
        if (updateDistances) {
            app.layout.NodeStyleKey dpKey = (app.layout.NodeStyleKey)getLayoutProvider();
            dpKey.setHorizontalGrid(getGridSize());
            dpKey.setVerticalGrid(getGridSize());
            // Labels count if either translation or visibility is on.
            boolean labels = isLabelTranslation() || isLabelVisible();
            dpKey.setLabelAware(labels);
        }
        super.layout(graph);
        if (!loopEdges.isEmpty()) {
            // The groups are released after the main layout and before the loops are restyled.
            groups.flushPending();
            // Any provider already under this key is saved and put back after the styler, so the
            // caller's registration survives.
            app.graph2.Reader oldMarks = graph.getDataProvider(app.layout.EdgeStyler.KEEP_SELF_LOOP_LAYOUT);
            graph.addDataProvider(app.layout.EdgeStyler.KEEP_SELF_LOOP_LAYOUT, loopEdgeMarks);
            app.layout.EdgeStyler styler = new app.layout.EdgeStyler((app.layout.Layouter) null);
            styler.layout(graph);
            graph.removeDataProvider(app.layout.EdgeStyler.KEEP_SELF_LOOP_LAYOUT);
            if (oldMarks != null) {
                graph.addDataProvider(app.layout.EdgeStyler.KEEP_SELF_LOOP_LAYOUT, oldMarks);
            }
        }
        else {
            // With no collected loops there is nothing to restyle or relabel.
            return;
        }

        {
            // Labels are placed again only when a LabelPlacementStage is doing edge labeling.
            if (!isLabelingAllowed()) {return;}
            if (!(getLabelingAlgorithm() instanceof app.layout.LabelPlacementStage)) {return;}
            if (!((app.layout.LabelPlacementStage)getLabelingAlgorithm()).isPlaceEdgeLabels()) {return;}
        }

        // Collects the span providers of every restyled loop into the set passed as the last
        // argument of place.
        app.graph2.Guard forbidden = new app.graph2.Guard();

        for(app.graph2.EdgeIterator iter = loopEdges.newIterator(); iter.hasCurrent(); iter.next()){
            app.layout.SpanProvider[] spanProviders = graph.getPorts((Object) iter.currentEdge());

            for (int i = 0; i < spanProviders.length; ++i){
                forbidden.add(spanProviders[i]);
            }
        }

        app.filter.PlacementOptions options = new app.filter.PlacementOptions();
        options.setTimeLimit(0L);

        options.place(graph, new app.graph2.Guard(), forbidden);
    }

}
