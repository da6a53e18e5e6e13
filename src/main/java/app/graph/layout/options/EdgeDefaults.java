package app.graph.layout.options;

import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bindings that deliver three node mappings to the layout through the keys of {@link TreeLayout}.
 */
public class EdgeDefaults extends Bindings {

    /**
     * Bound to TreeLayout.subtreeAspectRatioKey; labels and placements go to rootPlacementKey and
     * routingPolicyKey.
     */
    private CapacityMap<Node2, Double> weights;
    private CapacityMap<Node2, LabelPosition> labels;
    private CapacityMap<Node2, Orientation2> placements;

    /**
     * Returns the mapping bound to {@link TreeLayout#subtreeAspectRatioKey}, creating it on first use.
     *
     * @return the mapping
     */
    @Nonnull
    public final CapacityMap<Node2, Double> getWeights() {
        if (weights != null) {
            return weights;
        }
        weights = new CapacityMap<>(Double.class);
        return weights;
    }

    /**
     * Replaces the mapping bound to {@link TreeLayout#subtreeAspectRatioKey}.
     *
     * @param weights the mapping
     */
    public final void setWeights(@Nonnull CapacityMap<Node2, Double> weights) {
        this.weights = weights;
    }

    /**
     * Sets a function that provides the weight values.
     */
    public final void putWeightFunction(@Nullable Function<Node2, Double> function) {
        // The put and setDefault methods go through the getter, so they create the mapping if
        // needed. They change the current mapping only, so a later setWeights discards what they
        // configured.
        getWeights().setFunction(function);
    }

    /**
     * Sets an accessor that provides the weight values.
     */
    public final void putWeightMapper(@Nonnull KeyValueAccess<Node2, Double> mapper) {
        getWeights().setMapper(mapper);
    }

    /**
     * Sets the default weight value.
     */
    public final void setDefaultWeight(@Nullable Double value) {
        getWeights().setValue(value);
    }

    /**
     * Sets a map that provides the weight values.
     *
     * @param aspectRatios the mapping
     */
    public final void putWeights(@Nullable final Map<Node2, Double> aspectRatios) {
        getWeights().setMap(aspectRatios);
    }

    /**
     * Returns the mapping bound to {@link TreeLayout#rootPlacementKey}, creating it on first use.
     *
     * @return a non-<code>null</code> map of nodes to label positions
     */
    @Nonnull
    public final CapacityMap<Node2, LabelPosition> getLabels() {
        if (labels != null) {
            return labels;
        }
        labels = new CapacityMap<>(LabelPosition.class);
        return labels;
    }

    /**
     * Replaces the mapping bound to {@link TreeLayout#rootPlacementKey}.
     *
     * @param labels a non-<code>null</code> map of nodes to label positions
     */
    public final void setLabels(@Nonnull CapacityMap<Node2, LabelPosition> labels) {
        this.labels = labels;
    }

    /**
     * Sets a function that provides the label positions.
     */
    public final void putLabelFunction(@Nullable Function<Node2, ? extends LabelPosition> value) {
        // The unchecked cast lets a function of a LabelPosition subtype be stored, since its
        // results are still LabelPosition values.
        getLabels().setFunction((Function<Node2, LabelPosition>) value);
    }

    /**
     * Sets an accessor that provides the label positions.
     */
    public final void putLabelMapper(@Nonnull KeyValueAccess<Node2, ? extends LabelPosition> styles) {
        getLabels().setMapper((KeyValueAccess<Node2, LabelPosition>) styles);
    }

    /**
     * Sets the default label position.
     */
    public final void setDefaultLabel(@Nullable LabelPosition policy) {
        getLabels().setValue(policy);
    }

    /**
     * Sets a map that provides the label positions.
     *
     * @param styles a mapping from nodes to <code>LabelPosition</code> values
     */
    public final void putLabels(@Nullable Map<Node2, ? extends LabelPosition> styles) {
        getLabels().setMap((Map<Node2, LabelPosition>) styles);
    }

    /**
     * Returns the mapping bound to {@link TreeLayout#routingPolicyKey}, creating it on first use.
     *
     * @return a non-<code>null</code> map of nodes to placements
     */
    @Nonnull
    public final CapacityMap<Node2, Orientation2> getPlacements() {
        if (placements != null) {
            return placements;
        }
        placements = new CapacityMap<>(Orientation2.class);
        return placements;
    }

    /**
     * Replaces the mapping bound to {@link TreeLayout#routingPolicyKey}.
     *
     * @param labels a non-<code>null</code> map of nodes to placements
     */
    public final void setPlacements(@Nonnull CapacityMap<Node2, Orientation2> labels) {
        this.placements = labels;
    }

    /**
     * Sets a function that provides the placements.
     */
    public final void putPlacementFunction(@Nullable Function<Node2, ? extends Orientation2> functor) {
        getPlacements().setFunction((Function<Node2, Orientation2>) functor);
    }

    /**
     * Sets an accessor that provides the placements.
     */
    public final void putPlacementMapper(@Nonnull KeyValueAccess<Node2, ? extends Orientation2> mapper) {
        getPlacements().setMapper((KeyValueAccess<Node2, Orientation2>) mapper);
    }

    /**
     * Sets the default placement.
     */
    public final void setDefaultPlacement(@Nullable Orientation2 policy) {
        getPlacements().setValue(policy);
    }

    /**
     * Sets a map that provides the placements.
     *
     * @param policies a mapping from nodes to <code>Orientation2</code> values
     */
    public final void putPlacements(final @Nullable Map<Node2, ? extends Orientation2> policies) {
        getPlacements().setMap((Map<Node2, Orientation2>) policies);
    }

    /**
     * @see Bindings#configure(Output, Layouter, NodeCopier)
     */
    @Override
    @Deprecated
    @Marker
    protected void configure(Output configuration, Layouter receiver, NodeCopier cloner) {
        // The fields are read here, not the getters, so no mapping is created during
        // configuration.
        bindMapping(configuration, TreeLayout.subtreeAspectRatioKey, weights);
        bindMapping(configuration, TreeLayout.rootPlacementKey, labels);
        bindMapping(configuration, TreeLayout.routingPolicyKey, placements);
    }
}
