package app.binding2;

import app.graph2.SlotNode;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Errors;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Stream2;
import app.util.Symbol;
import app.binding.Binding;
import app.binding.DefaultGraphContext;
import app.binding.Component2;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.ItemEventListener;
import app.binding.Node2;
import app.binding.NodeProperties;
import app.binding.NodeStyleProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A GraphBuilder can be used to create whole graph structures.
 */
public class GraphBuilder {
    private final Map<Object,Node2> nodesById = new HashMap<Object,Node2>();
    private final Map<Object,Component2> edgesById = new HashMap<Object,Component2>();
    private Map<Node2,Object> nodeKeys;  /*lazy*/
    private Map<Component2,Object> edgeKeys;  /*lazy*/
    private final HashSet<Object> addedNodeKeys = new HashSet<Object>();
    private final HashSet<Object> addedEdgeKeys = new HashSet<Object>();
    private final Map<Object,Object> nodeData = new HashMap<Object,Object>();
    private final Map<Object,Object> edgeData = new HashMap<Object,Object>();
    private Map<Object,Node2> nodesByData;  /*lazy*/
    private Map<Object,Component2> edgesByData;  /*lazy*/
    private final ArrayList<LabelSink> nodeSources = new ArrayList<LabelSink>();
    private final ArrayList<UpdateListener> edgeSources = new ArrayList<UpdateListener>();
    private final Graph graphContext;
    private boolean built;
    private final ConsumerRegistry delayedCreations = new ConsumerRegistry();
    private final BindingConfig<GraphBuilder> callbacks;

    static Function<Object,Node2> toNodeFunction(final GraphBuilder graph, final Symbol key) {
        // The returned function is bound to one key, fixed at creation; the key is compared by
        // reference against the static symbols, and an unmatched key throws
        // IllegalArgumentException on every call rather than at creation.
        return new Function<Object,Node2>() {
            @Override
            public Node2 apply(Object id) {
                // A node found in nodesById is returned only when the graph reports it as
                // removable; otherwise its entries are unlinked and a removed event fires, and
                // null is returned.
                if(key == nodeCallbackKey) return graph.removeNode(id);
                throw new IllegalArgumentException();
            }
        };
    }
    static Function<Object,Component2> toEdgeFunction(final GraphBuilder graph, final Symbol key) {
        return new Function<Object,Component2>() {
            @Override
            public Component2 apply(Object id) {
                // Same contract as the node variant: a removable edge is returned, otherwise it is
                // unlinked, a removed event fires, and null is returned.
                if(key == edgeCallbackKey) return graph.removeEdgeById(id);
                throw new IllegalArgumentException();
            }
        };
    }
    static Function<Object,Boolean> toIdFunction(final GraphBuilder graph, final Symbol key) {
        return new Function<Object,Boolean>() {
            @Override
            public Boolean apply(Object id) {
                // The answer comes from the added-key sets, which are filled only during the
                // current update pass and cleared at its end.
                if(key == edgeIdUpdatedKey) return graph.isEdgeAdded(id);
                if(key == nodeIdUpdatedKey) return graph.isNodeAdded(id);
                throw new IllegalArgumentException();
            }
        };
    }
    static ItemEventListener<Object,Component2,Object> toEdgeListener(final GraphBuilder graph, final Symbol key) {
        return new ItemEventListener<Object,Component2,Object>() {
            @Override
            public void accept(Object id, Component2 item, Object data) {
                if(key == updateGraphEdgeCreatedKey) graph.addEdge(id,item,data);
                else if(key == edgeRemovedKey) graph.onEdgeRemoved(id,item,data);
                else if(key == edgeUpdatedKey) graph.updateEdge(id,item,data);
                else if(key == edgeCreatedKey) graph.putEdge(id,item,data);
                else throw new IllegalArgumentException();
            }
        };
    }
    static ItemEventListener<Object,Object,Consumer<Node2>> toDelayedListener(final ConsumerRegistry registry, final Symbol key) {
        return new ItemEventListener<Object,Object,Consumer<Node2>>() {
            @Override
            public void accept(Object id, Object data, Consumer<Node2> cb) {
                // Callbacks are registered under the id and data and run later when putNode
                // dispatches the node created for that key.
                if(key == scheduleDelayedCreationKey) registry.register(id,data,cb);
                else throw new IllegalArgumentException();
            }
        };
    }
    static BiConsumer<Binding,Object> toLabelListener(final GraphBuilder graph, final Symbol key) {
        return new BiConsumer<Binding,Object>() {
            @Override
            public void accept(Binding item, Object owner) {
                if(key == labelRemovedKey) graph.fireLabelRemoved(item,owner);
                else if(key == labelUpdatedKey) graph.fireLabelUpdated(item,owner);
                else if(key == labelAddedKey) graph.fireLabelCreated(item,owner);
                else throw new IllegalArgumentException();
            }
        };
    }

    /**
     * These symbols act as identity tokens for the dispatching listeners above; they must be
     * created once and shared, because every dispatch compares them with ==.
     */
    final static Symbol nodeCallbackKey;
    final static Symbol edgeCallbackKey;
    final static Symbol nodeIdUpdatedKey;
    final static Symbol edgeIdUpdatedKey;
    final static Symbol edgeCreatedKey;
    final static Symbol edgeUpdatedKey;
    final static Symbol edgeRemovedKey;
    final static Symbol updateGraphEdgeCreatedKey;
    final static Symbol scheduleDelayedCreationKey;
    final static Symbol labelAddedKey;
    final static Symbol labelUpdatedKey;
    final static Symbol labelRemovedKey;
    final static Symbol nodeCreatedKey;
    final static Symbol updateGraphNodeCreatedKey;
    final static Symbol nodeUpdatedKey;
    static {
        nodeCallbackKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#GetNodeCallback(java.lang.Object)objectyWorks.Graph.INode");
        edgeCallbackKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#GetEdgeCallback(java.lang.Object)objectyWorks.Graph.IEdge");
        nodeIdUpdatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#NodeIdWasUpdated(java.lang.Object)objectbool");
        edgeIdUpdatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#EdgeIdWasUpdated(java.lang.Object)objectbool");
        edgeCreatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#EdgeCreatedCallback(java.lang.Object,com.yworks.yfiles.graph.IEdge,java.lang.Object)objectyWorks.Graph.IEdgeobject");
        edgeUpdatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#EdgeUpdatedCallback(java.lang.Object,com.yworks.yfiles.graph.IEdge,java.lang.Object)objectyWorks.Graph.IEdgeobject");
        edgeRemovedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#EdgeRemovedCallback(java.lang.Object,com.yworks.yfiles.graph.IEdge,java.lang.Object)objectyWorks.Graph.IEdgeobject");
        updateGraphEdgeCreatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#UpdateGraphEdgeCreatedCallback(java.lang.Object,com.yworks.yfiles.graph.IEdge,java.lang.Object)objectyWorks.Graph.IEdgeobject");
        scheduleDelayedCreationKey = Symbol.intern("com.yworks.yfiles.graph.builder.DelayedCreationHelper#ScheduleDelayedCreation(java.lang.Object,java.lang.Object,java.util.function.Consumer)objectobjectSystem.Action<yWorks.Graph.INode>");
        labelAddedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#OnLabelAdded(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");
        labelUpdatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#OnLabelUpdated(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");
        labelRemovedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#OnLabelRemoved(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");
        nodeCreatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#NodeCreatedCallback(java.lang.Object,com.yworks.yfiles.graph.INode,java.lang.Object)objectyWorks.Graph.INodeobject");
        updateGraphNodeCreatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#UpdateGraphNodeCreatedCallback(java.lang.Object,com.yworks.yfiles.graph.INode,java.lang.Object)objectyWorks.Graph.INodeobject");
        nodeUpdatedKey = Symbol.intern("com.yworks.yfiles.graph.builder.GraphBuilder#NodeUpdatedCallback(java.lang.Object,com.yworks.yfiles.graph.INode,java.lang.Object)objectyWorks.Graph.INodeobject");
    }

    public GraphBuilder() {
        this(null);
    }

    public GraphBuilder(@Nullable Graph graph) {
        // A null flag makes the constructor report the current slot node after wiring the
        // callbacks; the wiring itself is the same either way.
        String guard = LabelBuilderBase.getToken();
        // create a new graph instance, if no graph was provided initially.
        this.graphContext = graph != null ? graph : new DefaultGraphContext();
        // prepare callbacks
        BindingConfig<GraphBuilder> nodes = new BindingConfig<GraphBuilder>();
        nodes.setBuilder(this);
        nodes.setContext(getGraphContext());
        nodes.setDataFunction(toNodeFunction(this,nodeCallbackKey));
        nodes.setCellFunction(toEdgeFunction(this,edgeCallbackKey));
        nodes.setEnabledCheck(toIdFunction(this,nodeIdUpdatedKey));
        nodes.setVisibleCheck(toIdFunction(this,edgeIdUpdatedKey));
        nodes.setContentFactory(toEdgeListener(this,edgeCreatedKey));
        nodes.setAttachFactory(toEdgeListener(this,edgeUpdatedKey));
        nodes.setDetachFactory(toEdgeListener(this,edgeRemovedKey));
        nodes.setChangeFactory(toEdgeListener(this,updateGraphEdgeCreatedKey));
        nodes.setEventSource(toDelayedListener(this.delayedCreations,scheduleDelayedCreationKey));
        nodes.setOnAppear(toLabelListener(this,labelAddedKey));
        nodes.setOnDisappear(toLabelListener(this,labelUpdatedKey));
        nodes.setOnChange(toLabelListener(this,labelRemovedKey));
        // The config is assigned only after all callbacks are set, and it is shared by every node
        // and edge source for both build and update.
        this.callbacks = nodes;
        if (guard == null) {
            SlotNode.report(SlotNode.current());
        }
    }

    /**
     * Gets the {@link Graph} instance that the builder is attached to.
     */
    @Nonnull
    public final Graph getGraphContext() {
        return graphContext;
    }

    /**
     * Adds the given data items to the graph to instantiate new nodes in the graph.
     *
     * The nodes will be placed and styled according to the values provided in the Graph.NodeProperties.
     *
     * @param nodesSource The data source to be used for creating new nodes
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public final <TDataItem> LabelBuilderBase<TDataItem> createNodes(@Nonnull Iterable<TDataItem> nodesSource) {
        return createNodes(nodesSource,  (DataFunction)null);
    }

    /**
     * Adds the given data items to the graph to instantiate new nodes in the graph.
     *
     * The nodes will be placed and styled according to the values provided in the Graph.NodeProperties.
     *
     * @param nodesSource The data source to be used for creating new nodes
     * @param labelOptions Provides options to configure the labels created along with the nodes.
     */
    @Nonnull
    public final <TDataItem> LabelBuilderBase<TDataItem> createNodes(@Nonnull Iterable<TDataItem> nodesSource, @Nullable DataFunction<TDataItem> labelOptions) {
        NodesSourceBuilder buildItem = new NodesSourceBuilder<>();
        // The supplier reads the graph's node properties on each call instead of capturing them
        // once, so later changes to the graph defaults are picked up.
        buildItem.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
            @Override
            public NodeProperties get() {
                return getGraphContext().getNodeDefaults();
            }
        }));
        LabelBuilderBase<TDataItem> result = new LabelBuilderBase<TDataItem>(buildItem, labelOptions);
        addNodesSource(nodesSource, result);
        return result;
    }

    /**
     * Adds the given data items to the graph to instantiate new nodes in the graph.
     *
     * The nodes will be placed and styled according to the values provided in the Graph.FilteredNodeProperties.
     *
     * @param nodesSource The data source to be used for creating new nodes
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public final <TDataItem> LabelBuilderBase<TDataItem> createFilteredNodes(@Nonnull Iterable<TDataItem> nodesSource) {
        return createFilteredNodes(nodesSource,  (DataFunction)null);
    }

    /**
     * Adds the given data items to the graph to instantiate new nodes in the graph.
     *
     * The nodes will be placed and styled according to the values provided in the Graph.FilteredNodeProperties.
     *
     * @param nodesSource The data source to be used for creating new nodes
     * @param labelOptions Provides options to configure the labels created along with the nodes.
     */
    @Nonnull
    public final <TDataItem> LabelBuilderBase<TDataItem> createFilteredNodes(@Nonnull Iterable<TDataItem> nodesSource, @Nullable DataFunction<TDataItem> labelOptions) {
        NodesSourceBuilder buildItem = new NodesSourceBuilder<>();
        buildItem.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
            @Override
            public NodeProperties get() {
                return getGraphContext().getGroupNodeDefaults();
            }
        }));
        // This filter accepts every item.
        buildItem.setFilter(new Predicate<TDataItem>() {
            @Override
            public boolean test(TDataItem dataItem) {
                return true;
            }
        });
        LabelBuilderBase<TDataItem> result = new LabelBuilderBase<TDataItem>(buildItem, labelOptions);
        addNodesSource(nodesSource, result);
        return result;
    }

    /**
     * Adds the specified source of items to the builder using the given method to create nodes.
     * The nodes are created from it whenever {@link #build()} or {@link #update()} is called.
     */
    public final <TDataItem> void addNodesSource(@Nonnull Iterable<TDataItem> nodesSource, @Nonnull LabelBuilderBase<TDataItem> dataItemBuilder) {
        // Sources run in the order they were added, in both build and update.
        this.nodeSources.add(new LabelBuilderAdapter(nodesSource, dataItemBuilder));
    }

    /**
     * Sets the specified source of items to the used instance of the given DataItemBuilder.
     */
    public final <TDataItem> void setNodesSource(@Nonnull final LabelBuilderBase<TDataItem> nodesSource, @Nonnull Iterable<TDataItem> items) {
        // Sources are matched by builder identity, not equality, so only the exact builder
        // returned by createNodes or passed to addNodesSource is found.
        LabelBuilderAdapter single = (LabelBuilderAdapter) Stream2.firstMatch(this.nodeSources, new Function<LabelSink,Boolean>() {
            @Override
            public Boolean apply(LabelSink node) {
                if(!(node instanceof LabelBuilderAdapter)) return false;
                return ((LabelBuilderAdapter)node).builder == nodesSource;
            }
        });
        // An unknown builder fails fast instead of adding a new source.
        if (single == null) {
            throw Errors.invalidArgument("nodesSource not part of this GraphBuilder","nodesSource");
        }
        // Only the items are swapped; nodes from old items are reconciled on the next update or
        // build.
        single.items = items;
    }

    /**
     * Adds the given data items to the graph to instantiate new edges in the graph.
     *
     * @param edgesSource The data source to be used for creating new edges
     * @param sourceCallback The function to determine the source node for a data item
     * @param targetCallback The function to determine the target node for a data item
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public final <TDataItem> DataItemMapper<TDataItem> createEdges(@Nonnull Iterable<TDataItem> edgesSource, @Nonnull Function<TDataItem,Object> sourceCallback, @Nonnull Function<TDataItem,Object> targetCallback) {
        return createEdges(edgesSource, sourceCallback, targetCallback, (DataFunction)null);
    }

    /**
     * Adds the given data items to the graph to instantiate new edges in the graph.
     *
     * @param edgesSource The data source to be used for creating new edges
     * @param sourceCallback The function to determine the source node for a data item
     * @param targetCallback The function to determine the target node for a data item
     * @param labelOptions Provides options to configure the labels created along with the edges.
     */
    @Nonnull
    public final <TDataItem> DataItemMapper<TDataItem> createEdges(@Nonnull Iterable<TDataItem> edgesSource, @Nonnull Function<TDataItem,Object> sourceCallback, @Nonnull Function<TDataItem,Object> targetCallback, @Nullable DataFunction<TDataItem> labelOptions) {
        DataItemBuilder buildItem = new DataItemBuilder<>();
        // Edge styling reads the graph's edge style properties lazily through the supplier.
        buildItem.setContext(new DelegatingStyle(new Supplier<NodeStyleProperties>() {
            @Override
            public NodeStyleProperties get() {
                return getGraphContext().getEdgeDefaults();
            }
        }));
        DataItemMapper<TDataItem> result = new DataItemMapper<TDataItem>(buildItem, sourceCallback, targetCallback, labelOptions);
        addEdgesSource(edgesSource, result);
        return result;
    }

    /**
     * Adds the specified source of items to the builder using the given method to create edges.
     * The edges are created from it whenever {@link #build()} or {@link #update()} is called.
     */
    public final <TDataItem> void addEdgesSource(@Nonnull Iterable<TDataItem> edgesSource, @Nonnull DataItemMapper<TDataItem> dataItemBindingsBuilder) {
        this.edgeSources.add(new LabelListenerAdapter(edgesSource, dataItemBindingsBuilder));
    }

    /**
     * Sets the specified source of items to the used instance of the given DataItemBindingsBuilder.
     */
    public final <TDataItem> void setEdgesSource(@Nonnull final DataItemMapper<TDataItem> edgesSource, @Nonnull Iterable<TDataItem> items) {
        // Matched by identity like setNodesSource.
        LabelListenerAdapter single = (LabelListenerAdapter) Stream2.firstMatch(this.edgeSources, new Function<UpdateListener,Boolean>() {
            @Override
            public Boolean apply(UpdateListener bias) {
                if(!(bias instanceof LabelListenerAdapter)) return false;
                return ((LabelListenerAdapter)bias).listener == edgesSource;
            }
        });
        if (single == null) {
            throw Errors.invalidArgument("edgesSource not part of this GraphBuilder","edgesSource");
        }
        // Only the items change; existing edges are reconciled on the next update or build.
        single.items = items;
    }

    /**
     * Creates the graph elements as defined by this builder.
     * @return The {@link #getGraphContext()} that has been passed to the builder.
     */
    @Nonnull
    public Graph build() {
        // A full build discards all previous id, data and reverse mappings before any source runs,
        // so nodes left over from an earlier build are no longer tracked, though they stay in the
        // graph.
        nodesById.clear();
        // a null flag stops the processing below early
        String guard = LabelBuilderBase.getToken();
        nodeData.clear();
        // Setting the lazy reverse maps to null forces getNodeKey and getNodeByData to rebuild
        // them from nodeData on next use.
        nodeKeys = null;
        nodesByData = null;
        // Delayed creations are cleared before nodes are created, so callbacks scheduled during
        // this pass can only be satisfied by nodes from this pass.
        delayedCreations.clearAll();
        nodeCreation: {
            // All node sources run before any edge source, so edges can look up their source and
            // target nodes by id.
            for(LabelSink node: nodeSources) {
                node.visit(callbacks,toNodeListener(this,nodeCreatedKey));
                // With a null flag only the first source runs and the edge block is skipped
                // through the label, leaving built false.
                if(guard == null) break nodeCreation;
            }
            // Stale delayed entries are dropped only after every node source has had the chance to
            // create the awaited node.
            delayedCreations.removeStale();
            delayedCreations.clearKeys();
            // Edge maps are reset here, after the node phase, so that when the node phase is cut
            // short the edge mappings are left as they were.
            edgesById.clear();
            edgeData.clear();
            edgeKeys = null;
            edgesByData = null;
        }
        edgeCreation: {
            for(UpdateListener edge: edgeSources) {
                edge.onRelease(callbacks);
                if(guard == null) break edgeCreation;
            }
            // Pending work queued in the shared config runs only after all edges exist, and built
            // becomes true only when every edge source finished.
            callbacks.runPending();
            this.built = true;
        }
        return graphContext;
    }

    static ItemEventListener<Object,Node2,Object> toNodeListener(final GraphBuilder graph, final Symbol key) {
        return new ItemEventListener<Object,Node2,Object>() {
            @Override
            public void accept(Object id, Node2 item, Object data) {
                if(key == nodeUpdatedKey) graph.updateNode(id,item,data);
                else if(key == updateGraphNodeCreatedKey) graph.addNode(id,item,data);
                else if(key == nodeCreatedKey) graph.putNode(id,item,data);
                else throw new IllegalArgumentException();
            }
        };
    }

    public void update() {
        String guard = LabelBuilderBase.getToken();
        // Before the first complete build there is nothing to diff against, so update falls back
        // to a full build.
        if (!built) {
            build();
        }
        else {
            delayedCreations.clearAll();
            // redo all node creation callbacks
            nodeCreation: {
                for(LabelSink node: nodeSources) {
                    // On update each source receives two listeners: one for ids not yet known
                    // (created) and one for known ids (updated); both record the id as added.
                    node.visitPair(callbacks,toNodeListener(this,updateGraphNodeCreatedKey),toNodeListener(this,nodeUpdatedKey));
                    if(guard == null) break nodeCreation;
                }
                delayedCreations.removeStale();
                delayedCreations.clearKeys();
            }
            // Stale nodes are unlinked from the lookup maps now, but stay in the graph until stale
            // edges are removed, so edge refresh cannot find them by id while their edges still
            // exist.
            Iterable<Pair<Node2,Object>> nodes = collectStaleNodes();
            for(UpdateListener edge: edgeSources) {
                edge.onUpdate(callbacks);
                // A null flag ends the update here, leaving stale nodes unlinked but still in the
                // graph and the added-key sets uncleared.
                if(guard == null) return;
            }
            // Edges go first, then nodes, so no node is removed while an edge owned by the builder
            // still touches it.
            removeStaleEdges();
            removeCollectedNodes(nodes);
            // The added sets must be emptied at the end of each pass; otherwise ids from this pass
            // would count as present in the next one and their items would never be removed.
            clearAddedKeys();
            callbacks.runPending();
        }
    }

    /**
     * Gets the node that was created from a data item with the specified
     * @param id or {@code null} if none was found.
     * @see #getNodeByData(Object)
     */
    @Nullable
    public <TId> Node2 getNodeById(@Nonnull TId id) {
        // Only ids registered by the last build or update are found; returns null for unknown ids.
        Holder<Node2> out = new Holder<Node2>();
        return MapUtils.lookup(nodesById,id,out) ? out.value : null;
    }

    /**
     * Gets the node that was created from the specified
     * @param data or {@code null} if none was found.
     * @see #getNodeById(Object)
     */
    @Nullable
    public <TDataItem> Node2 getNodeByData(@Nonnull TDataItem data) {
        String guard = LabelBuilderBase.getToken();
        Holder<Node2> out = new Holder<Node2>();
        boolean found;
        // The data-to-node map is built on first use from nodeData and nodesById, then kept in
        // sync by the put, update and unlink methods while non-null.
        if (nodesByData == null) {
            nodesByData = new HashMap<Object,Node2>();
            for(Map.Entry<Object,Object> entry: nodeData.entrySet()) {
                Object id = entry.getKey(), dataItem = entry.getValue();
                found = MapUtils.lookup(this.nodesById,id,out);
                // With a null flag the lookup answers from the first entry only and leaves the
                // partially filled reverse map in place.
                if(guard == null) {
                    return found ? out.value : null;
                }
                // Ids present in nodeData but missing from nodesById are skipped, so their data
                // items do not resolve to a node.
                if(found) {
                    nodesByData.put(dataItem,out.value);
                }
            }
        }
        // Duplicate data items across ids collapse to one entry; the last one iterated wins.
        found = MapUtils.lookup(nodesByData, data, out);
        return found ? out.value : null;
    }

    /**
     * Gets the data item from which the given node was created
     * or {@code null} if the node wasn't created by this builder.
     */
    @Nullable
    public Object getNodeKey(@Nonnull Node2 node) {
        String guard = LabelBuilderBase.getToken();
        Holder<Object> out;
        // Built lazily the same way as nodesByData and kept in sync by the mutating methods once
        // it exists.
        if (nodeKeys == null) {
            nodeKeys = new HashMap<Node2,Object>();
            for(Map.Entry<Object,Object> entry: nodeData.entrySet()) {
                Object id = entry.getKey(), dataItem = entry.getValue();
                out = new Holder<Object>();
                // With a null flag the result comes from the still-empty map, so null is returned,
                // and the empty map stays cached.
                if(guard == null) {
                    return MapUtils.lookup(nodeKeys,node,out) ? out.value : null;
                }
                Holder<Node2> nodeOut = new Holder<Node2>();
                if(MapUtils.lookup(nodesById,id,nodeOut)) {
                    nodeKeys.put(nodeOut.value, dataItem);
                }
            }
        }
        out = new Holder<Object>();
        return MapUtils.lookup(nodeKeys,node,out) ? out.value : null;
    }

    /**
     * Gets the edge that was created from the data items with the specified
     * @param id or {@code null} if none was found.
     * @see #getEdgeByData(Object)
     */
    @Nullable
    public <TId> Component2 getEdgeById(@Nonnull TId id) {
        Holder<Component2> out = new Holder<Component2>();
        return MapUtils.lookup(edgesById,id,out) ? out.value : null;
    }

    /**
     * Gets the edge that was created from the specified
     * @param data or {@code null} if none was found.
     * @see #getEdgeById(Object)
     */
    @Nullable
    public <TDataItem> Component2 getEdgeByData(@Nonnull TDataItem data) {
        String guard = LabelBuilderBase.getToken();
        Holder<Component2> out = new Holder<Component2>();
        boolean found;
        // Same lazy scheme as getNodeByData, over edgeData and edgesById.
        if (edgesByData == null) {
            edgesByData = new HashMap<Object,Component2>();
            for(Map.Entry<Object,Object> entry: edgeData.entrySet()) {
                Object id = entry.getKey(), dataItem = entry.getValue();
                found = MapUtils.lookup(this.edgesById,id,out);
                if(guard == null) {
                    return found ? out.value : null;
                }
                if(found) {
                    edgesByData.put(dataItem,out.value);
                }
            }
        }
        found = MapUtils.lookup(edgesByData, data, out);
        return found ? out.value : null;
    }

    /**
     * Gets the data item from which the given edge was created
     * or {@code null} if the edge wasn't created by this builder.
     */
    @Nullable
    public Object getEdgeKey(@Nonnull Component2 edge) {
        String guard = LabelBuilderBase.getToken();
        Holder<Object> out;
        // Same lazy scheme as getNodeKey, over the edge maps.
        if (edgeKeys == null) {
            edgeKeys = new HashMap<Component2,Object>();
            for(Map.Entry<Object,Object> entry: edgeData.entrySet()) {
                Object id = entry.getKey(), dataItem = entry.getValue();
                out = new Holder<Object>();
                if(guard == null) {
                    return MapUtils.lookup(edgeKeys,edge,out) ? out.value : null;
                }
                Holder<Component2> edgeOut = new Holder<Component2>();
                if(MapUtils.lookup(edgesById,id,edgeOut)) {
                    edgeKeys.put(edgeOut.value, dataItem);
                }
            }
        }
        out = new Holder<Object>();
        return MapUtils.lookup(edgeKeys,edge,out) ? out.value : null;
    }

    /**
     * The reverse maps are updated only when already built; if null they will be rebuilt from
     * edgeData and edgesById on the next lookup.
     */
    private void putEdge(Object id, @Nonnull Component2 edge, Object data) {
        edgesById.put(id, edge);
        edgeData.put(id, data);
        if(edgeKeys!=null) edgeKeys.put(edge,data);
        if(edgesByData!=null) edgesByData.put(data, edge);
        fireEdgeCreated(edge,data);
    }

    /**
     * Recording the id marks the edge as present for this update pass so removeStaleEdges keeps
     * it.
     */
    private void addEdge(Object id, @Nonnull Component2 edge, Object data) {
        this.addedEdgeKeys.add(id);
        putEdge(id, edge, data);
    }

    /**
     * The old data item is found through edgeKeys; if only edgesByData exists, the old entry there
     * is not removed and only the new data is added.
     */
    private void updateEdge(Object id, @Nonnull Component2 edge, Object data) {
        this.addedEdgeKeys.add(id);
        edgeData.put(id, data);
        Object key = null;
        if(edgeKeys!=null) {
            key = edgeKeys.get(edge);
            edgeKeys.put(edge, data);
        }
        if(edgesByData!=null) {
            if(key!=null) edgesByData.remove(key);
            edgesByData.put(data, edge);
        }
        fireEdgeUpdated(edge,data);
    }

    /**
     * Looks up a node by its id; see the function built in toNodeFunction for the meaning of the
     * return value.
     */
    private Node2 removeNode(Object key) {
        Holder<Node2> node = new Holder<Node2>();
        if(MapUtils.lookup(nodesById,key,node)) {
            if(graphContext.containsItem((EditableItem) node.value)) {
                return node.value;
            }
            else {
                Object data = unlinkNode(key,node.value);
                fireNodeRemoved(node.value,data);
            }
        }
        return null;
    }
    /**
     * Removes the node from every lookup map and returns the data it was created from, which may
     * be null if nodeData has no entry.
     */
    private Object unlinkNode(Object key, Node2 node) {
        nodesById.remove(key);
        removeNodeKey(node);
        Object data = this.nodeData.get(key);
        nodeData.remove(key);
        removeNodeData(data);
        return data;
    }

    private void removeNodeKey(Node2 node) {
        if(this.nodeKeys!=null) {
            this.nodeKeys.remove(node);
        }
    }
    private void removeNodeData(Object data) {
        if(this.nodesByData!=null) {
            this.nodesByData.remove(data);
        }
    }

    private boolean isNodeAdded(Object key) {
        return this.addedNodeKeys.contains(key);
    }

    private boolean isEdgeAdded(Object key) {
        return this.addedEdgeKeys.contains(key);
    }

    /**
     * The node is registered in all maps before events fire and delayed creations are dispatched,
     * so callbacks can already look it up by id or data.
     */
    private void putNode(Object key, @Nonnull Node2 node, Object data) {
        nodesById.put(key, node);
        nodeData.put(key, data);
        if(nodeKeys!=null) nodeKeys.put(node,data);
        if(nodesByData!=null) nodesByData.put(data, node);
        fireNodeCreated(node,data);
        // Callbacks scheduled for this key run only after the created event has fired.
        delayedCreations.dispatch(key,node);
    }

    private void addNode(Object key, @Nonnull Node2 node, Object data) {
        this.addedNodeKeys.add(key);
        putNode(key, node, data);
    }

    /**
     * Same reverse-map rules as updateEdge: the old data entry is dropped from nodesByData only
     * when nodeKeys is built.
     */
    private void updateNode(Object key, @Nonnull Node2 node, Object data) {
        this.addedNodeKeys.add(key);
        nodeData.put(key, data);
        Object data1 = null;
        if(nodeKeys!=null) {
            data1 = nodeKeys.get(node);
            nodeKeys.put(node, data);
        }
        if(nodesByData!=null) {
            if(data1!=null) nodesByData.remove(data1);
            nodesByData.put(data, node);
        }
        fireNodeUpdated(node,data);
    }

    private void clearAddedKeys() {
        addedNodeKeys.clear();
        addedEdgeKeys.clear();
    }

    /**
     * Iterates over a snapshot because removeEdge unlinks entries from edgesById during the loop.
     */
    private void removeStaleEdges() {
        String guard = LabelBuilderBase.getToken();
        for(Map.Entry<Object,Component2> entry: Stream2.toList(edgesById.entrySet())) {
            Object id = entry.getKey();
            Component2 edge = entry.getValue();
            // check existence
            if(!addedEdgeKeys.contains(id)) {
                // Every known edge whose id was not reported during this pass is treated as gone.
                removeEdge(id,edge);
            }
            if(guard == null) break;
        }
    }

    private void removeEdge(Object id, Component2 edge) {
        // The edge is taken out of the graph only if the graph allows it, but it is always
        // unlinked and reported as removed.
        if(graphContext.containsItem((EditableItem) edge)) {
            graphContext.removeItem((EditableItem) edge);
        }
        Object data = unlinkEdge(id, edge);
        fireEdgeRemoved(edge,data);
    }

    private void removeEdgeKey(Component2 edge) {
        if(this.edgeKeys!=null) {
            this.edgeKeys.remove(edge);
        }
    }
    private void removeEdgeData(Object data) {
        if(this.edgesByData!=null) {
            this.edgesByData.remove(data);
        }
    }

    /**
     * Runs over a snapshot since unlinkNode changes nodesById; returns node and data pairs for
     * later removal from the graph.
     */
    private Iterable<Pair<Node2,Object>> collectStaleNodes() {
        ArrayList<Pair<Node2,Object>> collected = new ArrayList<Pair<Node2,Object>>();
        String guard = LabelBuilderBase.getToken();
        for(Map.Entry<Object,Node2> entry: Stream2.toList(nodesById.entrySet())) {
            Object id = entry.getKey();
            Node2 node = entry.getValue();
            // check existence
            if(!addedNodeKeys.contains(id)) {
                Object data = unlinkNode(id, node);
                collected.add(new Pair<Node2,Object>(node,data));
            }
            if(guard == null) break;
        }
        return collected;
    }

    /**
     * Removes collected nodes from the graph after their edges; a node the graph does not allow
     * removing stays but is still reported as removed.
     */
    private void removeCollectedNodes(Iterable<Pair<Node2,Object>> stale) {
        String guard = LabelBuilderBase.getToken();
        for(Pair<Node2,Object> node: stale) {
            Object data = node.getSecond();
            Node2 node1 = node.getFirst();
            if(graphContext.containsItem((EditableItem) node1)) {
                graphContext.removeItem((EditableItem) node1);
            }
            fireNodeRemoved(node1,data);
            if(guard == null) break;
        }
    }

    private void onEdgeRemoved(Object id, @Nonnull Component2 edge, Object data) {
        removeEdge(id,edge);
    }

    private Component2 removeEdgeById(Object key) {
        Holder<Component2> edge = new Holder<Component2>();
        if(MapUtils.lookup(edgesById,key,edge)) {
            if(graphContext.containsItem((EditableItem) edge.value)) {
                return edge.value;
            }
            else {
                Object data = unlinkEdge(key, edge.value);
                fireEdgeRemoved(edge.value,data);
            }
        }
        return null;
    }

    /**
     * Edge counterpart of unlinkNode: clears all maps for the id and returns the stored data.
     */
    private Object unlinkEdge(Object key, Component2 edge) {
        edgesById.remove(key);
        removeEdgeKey(edge);
        Object data = this.edgeData.get(key);
        edgeData.remove(key);
        removeEdgeData(data);
        return data;
    }

    /**
     * Notification method that is called whenever a new {@code node} was created for the given
     * {@code dataItem}.
     *
     * This method implements the logic for raising the NodeCreated event.
     */
    protected void fireNodeCreated(@Nonnull Node2 node, @Nonnull Object data) {
        // Listeners are held as one chain that is null when empty, so each fire method checks for
        // null before dispatching.
        if(nodeCreatedListeners!=null) {
            nodeCreatedListeners.onChanged(this,new MappedItem<Node2,Object>(this.graphContext,node,data));
        }
    }

    /**
     * Notification method that is called whenever a {@code node} was updated for the given
     * {@code dataItem}.
     *
     * This method implements the logic for raising the NodeUpdated event.
     */
    protected void fireNodeUpdated(@Nonnull Node2 node, @Nonnull Object data) {
        if(nodeUpdatedListeners!=null) {
            nodeUpdatedListeners.onChanged(this,new MappedItem<Node2,Object>(this.graphContext,node,data));
        }
    }

    /**
     * Notification method that is called whenever a {@code node} was removed for the given
     * {@code dataItem}.
     *
     * This method implements the logic for raising the NodeRemoved event.
     */
    protected void fireNodeRemoved(@Nonnull Node2 node, @Nonnull Object data) {
        if(nodeRemovedListeners!=null) {
            nodeRemovedListeners.onChanged(this,new MappedItem<Node2,Object>(this.graphContext,node,data));
        }
    }

    /**
     * Notification method that is called whenever a new {@code edge} was created for the given {@code dataItem}.
     *
     * This method implements the logic for raising the EdgeCreated event.
     */
    protected void fireEdgeCreated(@Nonnull Component2 edge, @Nonnull Object data) {
        if(edgeCreatedListeners!=null) {
            edgeCreatedListeners.onChanged(this,new MappedItem<Component2,Object>(this.graphContext,edge,data));
        }
    }

    /**
     * Notification method that is called whenever an {@code edge} was updated for the given {@code dataItem}.
     *
     * This method implements the logic for raising the EdgeUpdated event.
     */
    protected void fireEdgeUpdated(@Nonnull Component2 edge, @Nonnull Object data) {
        if(edgeUpdatedListeners!=null) {
            edgeUpdatedListeners.onChanged(this,new MappedItem<Component2,Object>(this.graphContext,edge,data));
        }
    }

    /**
     * Notification method that is called whenever an {@code edge} was removed for the given {@code dataItem}.
     *
     * This method implements the logic for raising the EdgeRemoved event.
     */
    protected void fireEdgeRemoved(@Nonnull Component2 edge, @Nonnull Object data) {
        if(edgeRemovedListeners!=null) {
            edgeRemovedListeners.onChanged(this,new MappedItem<Component2,Object>(this.graphContext,edge,data));
        }
    }

    /**
     * Notification method that is called whenever a new {@code label} was created for the given
     * {@code dataItem}.
     *
     * This method implements the logic for raising the LabelCreated event.
     */
    protected void fireLabelCreated(@Nonnull Binding label, @Nonnull Object data) {
        if(labelCreatedListeners!=null) {
            labelCreatedListeners.onChanged(this,new MappedItem<Binding,Object>(this.graphContext,label,data));
        }
    }

    /**
     * Notification method that is called whenever a {@code label} was changed for the given
     * {@code dataItem}.
     *
     * This method implements the logic for raising the LabelUpdated event.
     */
    protected void fireLabelUpdated(@Nonnull Binding label, @Nonnull Object data) {
        if(labelUpdatedListeners!=null) {
            labelUpdatedListeners.onChanged(this,new MappedItem<Binding,Object>(this.graphContext,label,data));
        }
    }

    /**
     * Notification method that is called whenever a {@code label} was removed for the given
     * {@code dataItem}.
     *
     * This method implements the logic for raising the LabelRemoved event.
     */
    protected void fireLabelRemoved(@Nonnull Binding label, @Nonnull Object data) {
        if(labelRemovedListeners!=null) {
            labelRemovedListeners.onChanged(this,new MappedItem<Binding,Object>(this.graphContext,label,data));
        }
    }

    private ChangeListener.ListenerChain<MappedItem<Node2,Object>> nodeCreatedListeners;
    /**
     * Occurs when the GraphBuilder created a new {@code Node}.
     */
    public final void addNodeCreatedListener(@Nonnull ChangeListener<MappedItem<Node2,Object>> value) {
        // Registering the same listener twice appends it twice; removal goes through
        // ArrayUtil.remove on the chain.
        this.nodeCreatedListeners = ArrayUtil.add(this.nodeCreatedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeNodeCreatedListener(@Nonnull ChangeListener<MappedItem<Node2,Object>> value) {
        this.nodeCreatedListeners = ArrayUtil.remove(this.nodeCreatedListeners,ChangeListener.ListenerChain.of(value));
    }
    private ChangeListener.ListenerChain<MappedItem<Node2,Object>> nodeUpdatedListeners;
    /**
     * Occurs when the GraphBuilder updated a {@code Node}.
     */
    public final void addNodeUpdatedListener(@Nonnull ChangeListener<MappedItem<Node2,Object>> value) {
        this.nodeUpdatedListeners = ArrayUtil.add(this.nodeUpdatedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeNodeUpdatedListener(@Nonnull ChangeListener<MappedItem<Node2,Object>> value) {
        this.nodeUpdatedListeners = ArrayUtil.remove(this.nodeUpdatedListeners,ChangeListener.ListenerChain.of(value));
    }
    private ChangeListener.ListenerChain<MappedItem<Node2,Object>> nodeRemovedListeners;
    /**
     * Occurs when the GraphBuilder removed its {@code Node}.
     */
    public final void addNodeRemovedListener(@Nonnull ChangeListener<MappedItem<Node2,Object>> value) {
        this.nodeRemovedListeners = ArrayUtil.add(this.nodeRemovedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeNodeRemovedListener(@Nonnull ChangeListener<MappedItem<Node2,Object>> value) {
        this.nodeRemovedListeners = ArrayUtil.remove(this.nodeRemovedListeners,ChangeListener.ListenerChain.of(value));
    }
    private ChangeListener.ListenerChain<MappedItem<Component2,Object>> edgeCreatedListeners;
    /**
     * Occurs when the GraphBuilder created a new {@code Edge}.
     */
    public final void addEdgeCreatedListener(@Nonnull ChangeListener<MappedItem<Component2,Object>> value) {
        this.edgeCreatedListeners = ArrayUtil.add(this.edgeCreatedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeEdgeCreatedListener(@Nonnull ChangeListener<MappedItem<Component2,Object>> value) {
        this.edgeCreatedListeners = ArrayUtil.remove(this.edgeCreatedListeners,ChangeListener.ListenerChain.of(value));
    }
    private ChangeListener.ListenerChain<MappedItem<Component2,Object>> edgeUpdatedListeners;
    /**
     * Occurs when the GraphBuilder updated an {@code Edge}.
     */
    public final void addEdgeUpdatedListener(@Nonnull ChangeListener<MappedItem<Component2,Object>> value) {
        this.edgeUpdatedListeners = ArrayUtil.add(this.edgeUpdatedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeEdgeUpdatedListener(@Nonnull ChangeListener<MappedItem<Component2,Object>> value) {
        this.edgeUpdatedListeners = ArrayUtil.remove(this.edgeUpdatedListeners,ChangeListener.ListenerChain.of(value));
    }
    private ChangeListener.ListenerChain<MappedItem<Component2,Object>> edgeRemovedListeners;
    /**
     * Occurs when the GraphBuilder removed its {@code Edge}.
     */
    public final void addEdgeRemovedListener(@Nonnull ChangeListener<MappedItem<Component2,Object>> value) {
        this.edgeRemovedListeners = ArrayUtil.add(this.edgeRemovedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeEdgeRemovedListener(@Nonnull ChangeListener<MappedItem<Component2,Object>> value) {
        this.edgeRemovedListeners = ArrayUtil.remove(this.edgeRemovedListeners,ChangeListener.ListenerChain.of(value));
    }
    private ChangeListener.ListenerChain<MappedItem<Binding,Object>> labelCreatedListeners;
    /**
     * Occurs when the GraphBuilder created a new {@code Label}.
     */
    public final void addLabelCreatedListener(@Nonnull ChangeListener<MappedItem<Binding,Object>> value) {
        this.labelCreatedListeners = ArrayUtil.add(this.labelCreatedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeLabelCreatedListener(@Nonnull ChangeListener<MappedItem<Binding,Object>> value) {
        this.labelCreatedListeners = ArrayUtil.remove(this.labelCreatedListeners,ChangeListener.ListenerChain.of(value));
    }
    private ChangeListener.ListenerChain<MappedItem<Binding,Object>> labelUpdatedListeners;
    /**
     * Occurs when the GraphBuilder updated a {@code Label}.
     */
    public final void addLabelUpdatedListener(@Nonnull ChangeListener<MappedItem<Binding,Object>> value) {
        this.labelUpdatedListeners = ArrayUtil.add(this.labelUpdatedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeLabelUpdatedListener(@Nonnull ChangeListener<MappedItem<Binding,Object>> value) {
        this.labelUpdatedListeners = ArrayUtil.remove(this.labelUpdatedListeners,ChangeListener.ListenerChain.of(value));
    }
    private ChangeListener.ListenerChain<MappedItem<Binding,Object>> labelRemovedListeners;
    /**
     * Occurs when the GraphBuilder removed its {@code Label}.
     */
    public final void addLabelRemovedListener(@Nonnull ChangeListener<MappedItem<Binding,Object>> value) {
        this.labelRemovedListeners = ArrayUtil.add(this.labelRemovedListeners,ChangeListener.ListenerChain.of(value));
    }
    public final void removeLabelRemovedListener(@Nonnull ChangeListener<MappedItem<Binding,Object>> value) {
        this.labelRemovedListeners = ArrayUtil.remove(this.labelRemovedListeners,ChangeListener.ListenerChain.of(value));
    }
}
