package app.layout;

import app.graph2.Key;

import javax.annotation.Nonnull;

/**
 * Defines data keys used in the layout algorithms.
 */
public final class FilterMode {
    /**
     * These keys are separate objects from ReverseEdgesStage.affectedEdgesKey, even where the name
     * strings match.
     */
    @Nonnull
    public static final Key<Object> nodeIdKey = new Key<>(Object.class, FilterMode.class, "LayoutKeys", "NodeIdDpKey");
    /**
     * A Data Provider key that provides an arbitrary object for each edge of the graph.
     */
    @Nonnull
    public static final Key<Object> edgeIdKey = new Key<>(Object.class, FilterMode.class, "LayoutKeys", "EdgeIdDpKey");
    /**
     * A Data Provider key which marks the affected nodes.
     */
    @Nonnull
    public static final Key<Boolean> affectedNodesKey = new Key<>(Boolean.class, FilterMode.class, "LayoutKeys", "AffectedNodesDpKey");
    /**
     * A Data Provider key which marks the affected edges.
     */
    @Nonnull
    public static final Key<Boolean> affectedEdgesKey = new Key<>(Boolean.class, FilterMode.class, "LayoutKeys", "AffectedEdgesDpKey");
    @Nonnull
    public static final Key<Object> nodeTypeKey = new Key<>(Object.class, FilterMode.class, "LayoutKeys", "NodeTypeDpKey");

    /**
     * This class only holds constants and is never instantiated.
     */
    private FilterMode() {
    }

}
