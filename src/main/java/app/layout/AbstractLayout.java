package app.layout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the layouts that run their core work inside a chain of stages. From the outside in, the
 * chain is: the labeling stage, the partitioning (component) stage, the placement (group node
 * hiding) stage, the sequencing (self-loop) stage, the layering (parallel edge) stage, the
 * orientation stage (the core algorithm), the stages added with addStage in the order they were
 * added, and then doLayout. A stage runs only when it is set and enabled. The selection stage
 * runs just inside the labeling stage, the grid (placement) stage just outside the partitioning
 * stage (so each level it lays out is split into components), the group stage just inside it.
 */
public abstract class AbstractLayout implements Layouter
{
    /**
     * Index 0 is the outermost of the added stages; addStage and prependStage rely on this order.
     */
    private final List<LayoutAlgorithm> stages = new ArrayList<>();

    private LayoutAlgorithm labelingAlgorithm;
    /**
     * Labeling alone starts switched off. The other flags start on, but their stages stay null, so
     * none runs until a stage is set.
     */
    private boolean labelingEnabled;
    private LayoutAlgorithm partitioningAlgorithm;
    private boolean partitioningEnabled = true;
    private LayoutAlgorithm placementAlgorithm;
    private boolean placementEnabled = true;
    private LayoutAlgorithm sequencingAlgorithm;
    private boolean sequencingEnabled = true;
    private LayoutAlgorithm layeringAlgorithm;
    private boolean layeringEnabled = true;
    private LayoutAlgorithm selectionStage;
    private LayoutAlgorithm gridStage;
    private boolean gridStageEnabled = true;
    private LayoutAlgorithm groupStage;
    private boolean groupingEnabled = true;
    /**
     * A StackLayout by default, so getOrientation and setOrientation work without setup.
     */
    private LayoutAlgorithm coreAlgorithm = new StackLayout();
    private boolean orientationEnabled = true;
    private boolean debugMode;

    /**
     * The core work of the layout, run innermost in the chain.
     */
    protected abstract void doLayout(@Nonnull Graph graph);

    /**
     * Runs before the chain is built, so subclasses can set up their stages for this graph.
     */
    protected void prepareGraph(@Nonnull Graph graph)
    {
    }

    /**
     * Runs after the chain has finished, also when it threw.
     */
    protected void restoreGraph(@Nonnull Graph graph)
    {
    }

    @Override
    public void layout(@Nonnull Graph graph)
    {
        // Called outside the try: if it throws, restoreGraph is not called.
        prepareGraph(graph);
        try
        {
            // The innermost link; every stage wraps it, directly or through others.
            Layouter chain = new Layouter()
            {
                @Override
                public void layout(@Nonnull Graph g)
                {
                    doLayout(g);
                }
            };
            // Wrapped from the last added to the first, so the first added ends outermost among
            // them.
            for (int i = stages.size() - 1; i >= 0; i--)
            {
                chain = wrap(stages.get(i), chain);
            }
            // Each wrap puts its stage outside everything wrapped before, so these lines go from
            // innermost to outermost; reordering them changes the nesting. A false flag or a null
            // stage leaves the chain unchanged.
            chain = wrap(orientationEnabled ? coreAlgorithm : null, chain);
            chain = wrap(layeringEnabled ? layeringAlgorithm : null, chain);
            chain = wrap(sequencingEnabled ? sequencingAlgorithm : null, chain);
            chain = wrap(placementEnabled ? placementAlgorithm : null, chain);
            chain = wrap(groupingEnabled ? groupStage : null, chain);
            chain = wrap(partitioningEnabled ? partitioningAlgorithm : null, chain);
            chain = wrap(gridStageEnabled ? gridStage : null, chain);
            // The selection stage has no flag; it runs whenever it is set.
            chain = wrap(selectionStage, chain);
            chain = wrap(labelingEnabled ? labelingAlgorithm : null, chain);
            // Starts at the outermost link, which reaches the inner ones through the parents set
            // by wrap.
            chain.layout(graph);
        }
        finally
        {
            restoreGraph(graph);
        }
    }

    private static Layouter wrap(@Nullable LayoutAlgorithm stage, @Nonnull Layouter inner)
    {
        if (stage == null)
        {
            return inner;
        }
        // Set again on every layout call, so a stage points at the chain most recently built
        // around it.
        stage.setParent(inner);
        return stage;
    }

    /**
     * Appends a stage; it runs inside the stages added before it.
     */
    public void addStage(@Nonnull LayoutAlgorithm stage)
    {
        stages.add(stage);
    }

    /**
     * Inserts a stage in front of the others, so it runs outside them.
     */
    public void prependStage(@Nonnull LayoutAlgorithm stage)
    {
        stages.add(0, stage);
    }

    public void removeStage(@Nonnull LayoutAlgorithm stage)
    {
        // Removes only the first entry equal to stage; a stage added twice stays in once.
        stages.remove(stage);
    }

    /**
     * The orientation of the layout: that of the core algorithm when it is a StackLayout,
     * otherwise top to bottom.
     */
    @Nonnull
    public Direction getOrientation()
    {
        // A null or other core algorithm gives top to bottom.
        if (coreAlgorithm instanceof StackLayout)
        {
            return ((StackLayout) coreAlgorithm).getOrientation();
        }
        return Direction.TOP_TO_BOTTOM;
    }

    /**
     * Sets the orientation of the core algorithm; it must be a StackLayout.
     */
    public void setOrientation(@Nonnull Direction orientation)
    {
        // Also throws when the core algorithm is null.
        if (!(coreAlgorithm instanceof StackLayout))
        {
            throw new IllegalStateException("The core algorithm is no StackLayout");
        }
        ((StackLayout) coreAlgorithm).setOrientation(orientation);
    }

    @Nullable
    public LayoutAlgorithm getCoreAlgorithm()
    {
        return coreAlgorithm;
    }

    public void setCoreAlgorithm(@Nullable LayoutAlgorithm coreAlgorithm)
    {
        // null drops the orientation stage from the chain, the same as switching it off.
        this.coreAlgorithm = coreAlgorithm;
    }

    public boolean isOrientationEnabled()
    {
        return orientationEnabled;
    }

    public void setOrientationEnabled(boolean enabled)
    {
        this.orientationEnabled = enabled;
    }

    @Nullable
    public LayoutAlgorithm getLabelingAlgorithm()
    {
        return labelingAlgorithm;
    }

    public void setLabelingAlgorithm(@Nullable LayoutAlgorithm labelingAlgorithm)
    {
        this.labelingAlgorithm = labelingAlgorithm;
    }

    /**
     * Whether the labeling stage runs; it is off until switched on.
     */
    public boolean isLabelingAllowed()
    {
        return labelingEnabled;
    }

    public void updateLabelingState(boolean enabled)
    {
        this.labelingEnabled = enabled;
    }

    @Nullable
    public LayoutAlgorithm getPartitioningAlgorithm()
    {
        return partitioningAlgorithm;
    }

    public void setPartitioningAlgorithm(@Nullable LayoutAlgorithm algorithm)
    {
        this.partitioningAlgorithm = algorithm;
    }

    public boolean isPartitioningEnabled()
    {
        return partitioningEnabled;
    }

    public void setPartitioningEnabled(boolean enabled)
    {
        this.partitioningEnabled = enabled;
    }

    @Nullable
    public LayoutAlgorithm getPlacementAlgorithm()
    {
        return placementAlgorithm;
    }

    public void setPlacementAlgorithm(@Nullable LayoutAlgorithm algorithm)
    {
        this.placementAlgorithm = algorithm;
    }

    public boolean isPlacementEnabled()
    {
        return placementEnabled;
    }

    public void setPlacementEnabled(boolean enabled)
    {
        this.placementEnabled = enabled;
    }

    @Nullable
    public LayoutAlgorithm getSequencingAlgorithm()
    {
        return sequencingAlgorithm;
    }

    public void setSequencingAlgorithm(@Nullable LayoutAlgorithm algorithm)
    {
        this.sequencingAlgorithm = algorithm;
    }

    public boolean isSequencingEnabled()
    {
        return sequencingEnabled;
    }

    public void setSequencingEnabled(boolean enabled)
    {
        this.sequencingEnabled = enabled;
    }

    @Nullable
    public LayoutAlgorithm getLayeringAlgorithm()
    {
        return layeringAlgorithm;
    }

    public void setLayeringAlgorithm(@Nullable LayoutAlgorithm algorithm)
    {
        this.layeringAlgorithm = algorithm;
    }

    public boolean isLayeringEnabled()
    {
        return layeringEnabled;
    }

    public void setLayeringEnabled(boolean enabled)
    {
        this.layeringEnabled = enabled;
    }

    /** A flag the layouts keep for their callers; the base itself does not read it. */
    public boolean isDebugMode()
    {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode)
    {
        this.debugMode = debugMode;
    }

    /** The layouts pass this on; nothing reads it, so the base keeps nothing. */
    public void setAnimated(boolean animated)
    {
    }

    /** The layouts pass this on; nothing reads it, so the base keeps nothing. */
    public void setIntegratedLayout(boolean integratedLayout)
    {
    }

    /** The layouts pass this on; nothing reads it, so the base keeps nothing. */
    public void setPreserveGraph(boolean preserveGraph)
    {
    }

    /** The layouts pass this on; nothing reads it, so the base keeps nothing. */
    public void setAllowEmpty(boolean allowEmpty)
    {
    }

    /** Same as {@link #setGroupStage}. */
    public void setLayouter(@Nullable LayoutAlgorithm layouter)
    {
        setGroupStage(layouter);
    }

    /** Same as {@link #setGroupingEnabled}. */
    public void setAdjusted(boolean adjusted)
    {
        setGroupingEnabled(adjusted);
    }

    /** The stage that runs before the core: the selection stage. */
    @Nullable
    public LayoutAlgorithm getPreprocessor()
    {
        // Only the labeling stage wraps the selection stage, so it runs outside all other stages.
        return getSelectionStage();
    }

    public void setPreprocessor(@Nullable LayoutAlgorithm preprocessor)
    {
        setSelectionStage(preprocessor);
    }
    /** Switches the labeling stage on or off (as {@link #updateLabelingState}). */
    public void setLabelingEnabled(boolean enabled)
    {
        updateLabelingState(enabled);
    }

    /** The component stage: the partitioning stage. */
    @Nullable
    public LayoutAlgorithm getComponentLayout()
    {
        return getPartitioningAlgorithm();
    }

    public void setComponentLayout(@Nullable LayoutAlgorithm componentLayout)
    {
        setPartitioningAlgorithm(componentLayout);
    }

    public void setComponentsEnabled(boolean enabled)
    {
        // setComponentLayoutEnabled and setPackaging write this same flag.
        setPartitioningEnabled(enabled);
    }

    /** Switches the group node hiding (placement) stage on or off. */
    public void setHidingEnabled(boolean enabled)
    {
        setPlacementEnabled(enabled);
    }

    /** Switches the self-loop (sequencing) stage on or off. */
    public void setSelfLoopsEnabled(boolean enabled)
    {
        setSequencingEnabled(enabled);
    }

    /** The stage that limits the layout to a selection of the graph; none until set. */
    @Nullable
    public LayoutAlgorithm getSelectionStage()
    {
        return selectionStage;
    }

    public void setSelectionStage(@Nullable LayoutAlgorithm stage)
    {
        this.selectionStage = stage;
    }

    /** The stage that places the laid out graph on the grid; none until set. */
    @Nullable
    public LayoutAlgorithm getPlacementStage()
    {
        return gridStage;
    }

    public void setPlacementStage(@Nullable LayoutAlgorithm stage)
    {
        this.gridStage = stage;
    }

    /** Same as {@link #setPlacementStage}. */
    public void setGridStage(@Nullable LayoutAlgorithm stage)
    {
        setPlacementStage(stage);
    }

    public void setGridStageEnabled(boolean enabled)
    {
        // setShrinking and setSpacingEnabled write this same flag.
        this.gridStageEnabled = enabled;
    }

    /** The stage that handles group nodes; none until set. */
    @Nullable
    public LayoutAlgorithm getGroupStage()
    {
        return groupStage;
    }

    public void setGroupStage(@Nullable LayoutAlgorithm stage)
    {
        this.groupStage = stage;
    }

    public boolean isGroupingEnabled()
    {
        return groupingEnabled;
    }

    public void setGroupingEnabled(boolean enabled)
    {
        this.groupingEnabled = enabled;
    }

    /** Whether components are packed side by side: the partitioning (component) stage. */
    public void setPackaging(boolean packaging)
    {
        setPartitioningEnabled(packaging);
    }

    /** Whether parallel edges are compacted into one while the core runs: the layering (parallel edge) stage. */
    public void setCompacting(boolean compacting)
    {
        setLayeringEnabled(compacting);
    }

    /** Whether the drawing is placed on the grid: the grid (placement) stage. */
    public void setShrinking(boolean shrinking)
    {
        setGridStageEnabled(shrinking);
    }
    /** Same as {@link #setComponentsEnabled}. */
    public void setComponentLayoutEnabled(boolean enabled)
    {
        setPartitioningEnabled(enabled);
    }

    /** The layout that places the components: the partitioning stage. */
    @Nullable
    public LayoutAlgorithm getLayoutProvider()
    {
        return getPartitioningAlgorithm();
    }

    public void setLayoutProvider(@Nullable LayoutAlgorithm provider)
    {
        setPartitioningAlgorithm(provider);
    }

    /** Whether the self-loop (sequencing) stage runs. */
    public boolean isSelfLoopStageEnabled()
    {
        return isSequencingEnabled();
    }

    /** Sets the orientation stage (the core algorithm). */
    public void setStackLayout(@Nullable StackLayout stackLayout)
    {
        // Passing null removes the core algorithm, after which setOrientation throws.
        setCoreAlgorithm(stackLayout);
    }

    /** Same as {@link #setShrinking}: the grid (placement) stage. */
    public void setSpacingEnabled(boolean enabled)
    {
        setGridStageEnabled(enabled);
    }
}
