package app.layout;

import app.geometry.Dimension2;
import app.binding.GraphNode;
import app.binding.KeyValueAccess;
import app.graph2.NodeSize;
import app.util.Marker;
import app.util.Symbol;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configures the nodes and node sizes used by the {@link PlaceNodesAtBarycenterStage} layout stage.
 */
public class NodeSizeStage extends Bindings {

    /**
     * Both fields stay null until their getter or setter is called. configure reads the fields
     * directly, so it receives null if neither was touched.
     */
    private NodeSet<GraphNode> nodes;
    private CapacityMap<GraphNode, Dimension2> nodeSizes;
    /**
     * This symbol is used only as a tag. sizeAdapter converts sizes only when it is handed this
     * same instance, compared by reference.
     */
    static final Symbol toYDimensionKey = Symbol.intern("com.yworks.yfiles.layout.PlaceNodesAtBarycenterStageData#ToYDimension(com.yworks.yfiles.geometry.ISize)yWorks.Geometry.ISizeyWorks.Algorithms.Geometry.YDimension");

    /**
     * Gets the node set that selects the nodes to be processed by
     * the {@link PlaceNodesAtBarycenterStage} layout stage.
     * The set is created on first access.
     * @return the node set
     */
    @Nonnull
    public final NodeSet<GraphNode> getNodes() {
        // The set is created once and cached, so later calls return the same set.
        NodeSet<GraphNode> result;
        if (this.nodes != null) {
            result = this.nodes;
        } else {
            this.nodes = result = new NodeSet();
        }
        return result;
    }

    /**
     * Sets the node set that selects the nodes to be processed by
     * the {@link PlaceNodesAtBarycenterStage} layout stage.
     * @param value the node set
     */
    public final void setNodes(@Nonnull NodeSet<GraphNode> value) {
        this.nodes = value;
    }

    /**
     * Sets an object that maps nodes to boolean values (selected/unselected).
     * @param matcher the mapping
     */
    public final void setNodeFilter(@Nullable KeyValueAccess<GraphNode, Boolean> matcher) {
        // Each of these setters goes through getNodes(), so calling one creates the set if it does
        // not exist yet.
        this.getNodes().setMatcher(matcher);
    }

    /**
     * Sets a predicate to test which nodes are to be processed.
     * @param matcher the condition to evaluate for each node
     */
    public final void filterNodes(@Nullable Predicate<GraphNode> matcher) {
        this.getNodes().setPredicate(matcher);
    }

    /**
     * Sets the nodes to be processed.
     * @param props The nodes
     */
    public final void addNodes(@Nullable Iterable<GraphNode> props) {
        this.getNodes().setIterable(props);
    }

    /**
     * Sets an individual node to be processed.
     * @param prop The node
     */
    public final void addNode(@Nullable GraphNode prop) {
        this.getNodes().setItem(prop);
    }

    /**
     * Gets the object that manages the node sizes for the nodes
     * affected by the {@link PlaceNodesAtBarycenterStage} layout stage.
     * The map is created on first access.
     * @return the node size map
     */
    @Nonnull
    public final CapacityMap<GraphNode, Dimension2> getNodeSizes() {
        CapacityMap result;
        if (this.nodeSizes != null) {
            result = this.nodeSizes;
        } else {
            this.nodeSizes = result = new CapacityMap(Dimension2.class);
        }
        return result;
    }

    /**
     * Sets the object that manages the node sizes for the nodes
     * affected by the {@link PlaceNodesAtBarycenterStage} layout stage.
     * @param value the node size map
     */
    public final void setNodeSizeMap(@Nonnull CapacityMap<GraphNode, Dimension2> value) {
        this.nodeSizes = value;
    }

    /**
     * Sets the function that provides the size for each {@link GraphNode node}.
     * @param value the function to determine node size
     */
    public final void setSizeFunction(@Nullable Function<GraphNode, ? extends Dimension2> value) {
        // The raw cast lets a function with a wildcard result type be passed to the map's setter.
        this.getNodeSizes().setFunction((Function) value);
    }

    /**
     * Sets a key-value access that provides the size for each node.
     * @param value the key-value mapping
     */
    public final void setSizeAccess(@Nonnull KeyValueAccess<GraphNode, ? extends Dimension2> value) {
        this.getNodeSizes().setMapper((KeyValueAccess) value);
    }

    /**
     * Sets a single node size to be used for the affected nodes.
     * @param dim the dimension
     */
    public final void addSize(@Nullable Dimension2 dim) {
        this.getNodeSizes().setValue(dim);
    }

    /**
     * Sets a map that provides the size for each node.
     * @param value the map to use
     */
    public final void putSizes(@Nullable Map<GraphNode, ? extends Dimension2> value) {
        this.getNodeSizes().setMap((Map) value);
    }

    @Override
    @Deprecated
    @Marker
    protected void configure(Output binder, Layouter stage, NodeCopier ctx) {
        // The fields are passed as they are. A null means nothing was configured for that key.
        bindItems(binder, BarycenterPlacementStage.AFFECTED_NODES_KEY, this.nodes);
        bindMappedValues(binder, BarycenterPlacementStage.AFFECTED_NODES_SIZE_KEY, this.nodeSizes, NodeSizeStage.sizeAdapter(toYDimensionKey));
    }

    /**
     * The symbol is checked on every apply call, not when the function is created. Any other
     * symbol makes every conversion throw IllegalArgumentException.
     */
    static Function<Dimension2, NodeSize> sizeAdapter(final Symbol myToYDim) {
        return new Function<Dimension2, NodeSize>() {

            @Override
            public NodeSize apply(Dimension2 s) {
                // This is a reference comparison, so an equal but different Symbol instance would
                // not match.
                if (myToYDim == toYDimensionKey) {
                    return NodeSizeStage.toDimension(s);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    private static NodeSize toDimension(Dimension2 s) {
        // A null dimension becomes a null size. The width and height carry over.
        return s != null ? new NodeSize(s.getWidth(), s.getHeight()) : null;
    }

}
