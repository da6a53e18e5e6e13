package app.graph;

import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeType;
import app.layout.FilterMode;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides mappings from edges and nodes to style values.
 */
public class StyleProperties extends app.layout.Bindings {

    private CapacityMap<Node2, EdgeType> edgeStyles;
    private CapacityMap<Node2, Object> nodeStyles;

    /**
     * Returns the mapping for edge styles. The returned instance is created on
     * demand if it does not exist.
     *
     * @return the mapping for edge styles.
     */
    @Nonnull
    public final CapacityMap<Node2, EdgeType> getEdgeStyles() {
        CapacityMap<Node2, EdgeType> n = edgeStyles;
        if (n != null) {
            return n;
        }
        else {
            // The map is created on first access, so any later setter call changes this instance.
            edgeStyles = n = new CapacityMap<>(EdgeType.class);
        }
        return n;
    }

    /**
     * Sets an instance of mapping for edges to style values.
     *
     * @param edgeStyles an instance of mapping for edges to style values.
     */
    public final void setEdgeStyles(@Nonnull CapacityMap<Node2, EdgeType> edgeStyles) {
        this.edgeStyles = edgeStyles;
    }

    /**
     * Assign a mapping from edges to style values.
     *
     * @param function a function which computes the style per edge.
     */
    public final void setEdgeFunction(@Nullable Function<Node2, ? extends EdgeType> function) {
        // This unchecked cast is allowed because the map only reads values from the function and
        // never passes edge types back into it.
        getEdgeStyles().setFunction((Function<Node2, EdgeType>) function);
    }

    /**
     * Assign a mapping which provides per-edge style values.
     *
     * @param access a function which computes the style per edge.
     */
    public final void setEdgeAccess(@Nonnull KeyValueAccess<Node2, ? extends EdgeType> access) {
        // The same read-only widening applies here as in the function setter.
        getEdgeStyles().setMapper((KeyValueAccess<Node2, EdgeType>) access);
    }

    /**
     * Assign a default style value to use in case there is no specific value for an edge.
     *
     * @param value the default style value
     */
    public final void setEdgeDefault(@Nullable EdgeType value) {
        getEdgeStyles().setValue(value);
    }

    /**
     * Assign a mapping between edges and style values.
     *
     * @param map the mapping between edges and style values
     */
    public final void setEdgeMap(@Nullable Map<Node2, ? extends EdgeType> map) {
        // The map is only read, so treating it as a map of EdgeType does not store wrong types.
        getEdgeStyles().setMap((Map<Node2, EdgeType>) map);
    }

    /**
     * Returns the mapping for node styles. The returned instance is created on
     * demand if it does not exist.
     *
     * @return the mapping for node styles.
     */
    @Nonnull
    public final CapacityMap<Node2, Object> getNodeStyles() {
        CapacityMap<Node2, Object> n = nodeStyles;
        if (n != null) {
            return n;
        } else {
            nodeStyles = n = new CapacityMap<>(Object.class);
        }
        return n;
    }

    /**
     * Sets an instance of mapping for nodes to style values.
     *
     * @param nodeStyles an instance of mapping for nodes to style values.
     */
    public final void setNodeStyles(@Nonnull CapacityMap<Node2, Object> nodeStyles) {
        this.nodeStyles = nodeStyles;
    }

    /**
     * Assign a mapping from nodes to style values.
     *
     * @param function a function which computes the style per node.
     */
    public final void setNodeFunction(@Nullable Function<Node2, ? extends Object> function) {
        getNodeStyles().setFunction((Function<Node2, Object>) function);
    }

    /**
     * Assign a mapping which provides per-node style values.
     *
     * @param access a function which computes the style per node.
     */
    public final void setNodeAccess(@Nonnull KeyValueAccess<Node2, ? extends Object> access) {
        getNodeStyles().setMapper((KeyValueAccess<Node2, Object>) access);
    }

    /**
     * Assign a default style value to use in case there is no specific value
     * for a node.
     *
     * @param value the default style value
     */
    public final void setNodeDefault(@Nullable Object value) {
        getNodeStyles().setValue(value);
    }

    /**
     * Assign a mapping between nodes and style values.
     *
     * @param map the mapping between nodes and style values
     */
    public final void setNodeMap(@Nullable Map<Node2, ? extends Object> map) {
        getNodeStyles().setMap((Map<Node2, Object>) map);
    }

    @Deprecated
    @Override
    @Marker
    protected void configure(Output output, Layouter coreLayouter, NodeCopier nodeCopier) {
        // The fields are read directly, so a mapping that was never created or set is passed on as
        // null.
        bindMapping(output, EdgeType.KEY, edgeStyles);
        // The node styles are bound under the filter mode key, not under an edge type key.
        bindMapping(output, FilterMode.nodeTypeKey, nodeStyles);
    }
}
