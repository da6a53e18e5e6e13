/*
 * Collects the inputs a layout reads from its output bindings: which nodes are affected, their
 * positions, a per-node style, per-edge bundle options, shared layout options and a per-node
 * depth. Every holder except positions is created lazily by its getter on first use. The filter,
 * function, mapping, map and constant setters all go through that getter, so they never meet a
 * null holder. configure then binds each holder to its key on the Output. It reads the fields
 * directly, so a holder that was never requested or set reaches the bind calls as null.
 */
package app.curve;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.graph2.TypeKey;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.graph2.Edge;
import app.layout.EdgeType;
import app.layout.EntryList;
import app.layout.FilterMode;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.LayoutFlags;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GraphStyle extends Bindings
{
    /**
     * Created on demand with the affectedNodesKey flag, the same key that configure binds it
     * under.
     */
    private EntryList<Node2> nodes;
    private KeyValueAccess<Node2, Geometry.Route> nodePositions;
    private CapacityMap<Node2, EdgeType> nodeStyles;
    private CachedState layoutOptions;
    private CapacityMap<Component2, LayoutFlags> edgeOptions;
    private CapacityMap<Node2, Integer> nodeDepths;
    
    /**
     * Returns the list it was given, so the flag can be set inside the assignment in getNodes.
     */
    private static EntryList<Node2> withFlag(final EntryList<Node2> ka, final TypeKey<Boolean> da) {
        ka.setFlag(da);
        return ka;
    }
    
    @Nonnull
    public final EntryList<Node2> getNodes() {
        if (this.nodes != null) {
            return this.nodes;
        }
        return this.nodes = withFlag(new EntryList<Node2>(), FilterMode.affectedNodesKey);
    }
    
    /**
     * Replaces the whole list, so a matcher, predicate, iterable or item set earlier through the
     * helpers below is dropped along with the old list.
     */
    public final void setNodes(@Nonnull final EntryList<Node2> nodes) {
        this.nodes = nodes;
    }
    
    /**
     * This method and the three after it delegate to getNodes(), so they work on a fresh flagged
     * list when none exists yet.
     */
    public final void setNodeFilter(@Nullable final KeyValueAccess<Node2, Boolean> b) {
        this.getNodes().setMatcher(b);
    }
    
    public final void setNodePredicate(@Nullable final Predicate<Node2> predicate) {
        this.getNodes().setPredicate(predicate);
    }
    
    public final void setNodeIterable(@Nullable final Iterable<Node2> iterable) {
        this.getNodes().setIterable(iterable);
    }
    
    /**
     * Hands the single node to setItem on the list, creating the list first if needed.
     */
    public final void addNode(@Nullable final Node2 node2) {
        this.getNodes().setItem(node2);
    }
    
    @Nullable
    public final KeyValueAccess<Node2, Geometry.Route> getNodePositions() {
        return this.nodePositions;
    }
    
    public final void setNodePositions(@Nullable final KeyValueAccess<Node2, Geometry.Route> nodePositions) {
        this.nodePositions = nodePositions;
    }
    
    @Nonnull
    public final CapacityMap<Node2, EdgeType> getNodeStyles() {
        if (this.nodeStyles != null) {
            return this.nodeStyles;
        }
        return this.nodeStyles = new CapacityMap<Node2, EdgeType>(EdgeType.class);
    }
    
    public final void setNodeStyles(@Nonnull final CapacityMap<Node2, EdgeType> nodeStyles) {
        this.nodeStyles = nodeStyles;
    }
    
    public final void setNodeStyleFunction(@Nullable final Function<Node2, ? extends EdgeType> function) {
        // The cast drops the wildcard, so a function that produces any EdgeType subtype fits the
        // map's Function<Node2, EdgeType> slot.
        this.getNodeStyles().setFunction((Function<Node2, EdgeType>)function);
    }
    
    public final void setNodeStyleMapping(@Nonnull final KeyValueAccess<Node2, ? extends EdgeType> xb) {
        this.getNodeStyles().setMapper((KeyValueAccess<Node2, EdgeType>)xb);
    }
    
    public final void setNodeStyle(@Nullable final EdgeType edgeType) {
        this.getNodeStyles().setValue(edgeType);
    }
    
    public final void setNodeStyleMap(@Nullable final Map<Node2, ? extends EdgeType> map) {
        this.getNodeStyles().setMap((Map<Node2, EdgeType>)map);
    }
    
    /**
     * A missing instance, including one cleared by setLayoutOptions(null), is replaced on this
     * call by a fresh CachedState.
     */
    @Nullable
    public final CachedState getLayoutOptions() {
        if (this.layoutOptions != null) {
            return this.layoutOptions;
        }
        return this.layoutOptions = new CachedState();
    }
    
    public final void setLayoutOptions(@Nullable final CachedState layoutOptions) {
        this.layoutOptions = layoutOptions;
    }
    
    /**
     * Edge options map each edge component to LayoutFlags and are bound under the edge bundle
     * descriptor key.
     */
    @Nonnull
    public final CapacityMap<Component2, LayoutFlags> getEdgeOptions() {
        if (this.edgeOptions != null) {
            return this.edgeOptions;
        }
        return this.edgeOptions = new CapacityMap<Component2, LayoutFlags>(LayoutFlags.class);
    }
    
    public final void setEdgeOptions(@Nonnull final CapacityMap<Component2, LayoutFlags> edgeOptions) {
        this.edgeOptions = edgeOptions;
    }
    
    public final void setEdgeOptionFunction(@Nullable final Function<Component2, ? extends LayoutFlags> function) {
        this.getEdgeOptions().setFunction((Function<Component2, LayoutFlags>)function);
    }
    
    public final void setEdgeOptionMapping(@Nonnull final KeyValueAccess<Component2, ? extends LayoutFlags> xb) {
        this.getEdgeOptions().setMapper((KeyValueAccess<Component2, LayoutFlags>)xb);
    }
    
    public final void addEdgeOption(@Nullable final LayoutFlags layoutFlags) {
        this.getEdgeOptions().setValue(layoutFlags);
    }
    
    public final void setEdgeOptionMap(@Nullable final Map<Component2, ? extends LayoutFlags> map) {
        this.getEdgeOptions().setMap((Map<Component2, LayoutFlags>)map);
    }
    
    /**
     * Depth values are Integers keyed by node and are bound under Geometry.NODE_DEPTH_KEY.
     */
    @Nonnull
    public final CapacityMap<Node2, Integer> getNodeDepths() {
        if (this.nodeDepths != null) {
            return this.nodeDepths;
        }
        return this.nodeDepths = new CapacityMap<Node2, Integer>(Integer.class);
    }
    
    public final void setNodeDepths(@Nonnull final CapacityMap<Node2, Integer> nodeDepths) {
        this.nodeDepths = nodeDepths;
    }
    
    public final void setNodeDepthFunction(@Nullable final Function<Node2, Integer> function) {
        this.getNodeDepths().setFunction(function);
    }
    
    public final void setNodeDepthMapping(@Nonnull final KeyValueAccess<Node2, Integer> xb) {
        this.getNodeDepths().setMapper(xb);
    }
    
    /**
     * The int is boxed to Integer to match the map's value type.
     */
    public final void setDefaultNodeDepth(final int i) {
        this.getNodeDepths().setValue(i);
    }
    
    public final void setNodeDepthMap(@Nullable final Map<Node2, Integer> map) {
        this.getNodeDepths().setMap(map);
    }
    
    /**
     * Binds each holder under its key in this order: affected nodes, positions, styles, edge
     * bundle descriptors, layout options, depths. Only the positions are read through their
     * getter.
     */
    @Deprecated
    @Marker
    @Override
    protected void configure(final Output output, final Layouter layouter, final NodeCopier nodeCopier) {
        this.bindWithDefault(output, FilterMode.affectedNodesKey, this.nodes);
        this.bindStore(output, Geometry.NODE_POSITION_KEY, this.getNodePositions());
        this.bindMapping(output, EdgeType.KEY, this.nodeStyles);
        this.bindMapping(output, Keys.EDGE_BUNDLE_DESCRIPTOR_KEY, this.edgeOptions);
        this.bindValue(output, CachedState.KEY, this.layoutOptions);
        this.bindMapping(output, Geometry.NODE_DEPTH_KEY, this.nodeDepths);
    }
}
