/*
 * Turns data items into graph nodes and edges by registering traversal callbacks and running them
 * later. Every public link or create method ends in one of four linkers: linkNeighborGraph,
 * linkNeighborValueGraph, linkNodeIds or linkEdgeData. Each linker appends one callback to
 * forwardCallbacks and one to backwardCallbacks, so the direction flag only decides which way the
 * created edges point, not which list is used. runForwardCallbacks hands items to the
 * propagate*Forward methods, which find or load neighbor nodes, build new edges and report them to
 * the content factory. runBackwardCallbacks hands them to the propagate*Backward methods, which
 * find a stored edge by its (layoutConfig, key, connection) triple and then reconnect and update
 * it, or create and report a new one.
 */
package app.binding2;

import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.ItemEventListener;
import app.binding.NodeProperties;
import app.binding.Node2;
import app.binding.QuadConsumer;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.ShapeHolder;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A GraphTraverser propagates items along edges. The edges originate from an item using a supplied
 * selector.
 *
 * The edges for a forward traversal define successors. A backward traversal defines predecessors.
 *
 * @param <TDataItem> The items handled by this traverser.
 */
public class GraphTraverser<TDataItem> extends LabelBuilderBase<TDataItem> {
    /**
     * Callbacks that runForwardCallbacks replays in insertion order, taking the binding config,
     * layout key, owning node and data item; a link call made after a run only takes effect on
     * later runs.
     */
    private final ArrayList<QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>> forwardCallbacks = new ArrayList<>();
    /**
     * Counterpart list replayed by runBackwardCallbacks; every linker adds to it together with
     * forwardCallbacks, so the two lists stay the same length.
     */
    private final ArrayList<QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>> backwardCallbacks = new ArrayList<>();

    /**
     * Leaves the label options null; the cast only picks the two-argument constructor.
     */
    public GraphTraverser(@Nonnull NodesSourceBuilder<TDataItem> direction) {
        this(direction, (DataFunction<TDataItem>) null);
    }

    /**
     * Stores the direction builder and optional label options in the base class; nodes for this
     * traverser's items come from that builder.
     */
    public GraphTraverser(@Nonnull NodesSourceBuilder<TDataItem> direction, @Nullable DataFunction<TDataItem> labelOptions) {
        super(direction, labelOptions);
    }

    /**
     * Link a forward traversal to the node ids selected from each item.
     */
    public final void linkSuccessors(@Nonnull Function<TDataItem, ? extends Iterable<?>> childIdSelectors, @Nonnull DataItemBuilder<TDataItem> builder) {
        // The selector yields Iterable<?>, so the lambda casts it to Iterable<Object> to fit
        // linkNodeIds; the selected values are used directly as node ids, and the edge data is the
        // owning item.
        linkNodeIds(
                item -> (Iterable<Object>) childIdSelectors.apply(item),
                builder,
                true
        );
    }

    /**
     * Link a forward traversal to the edge data items selected from each item.
     */
    public final <TEdgeDataItem> void linkSuccessorValues(@Nonnull Function<TDataItem, ? extends Iterable<TEdgeDataItem>> childDataItemSelector, @Nonnull Function<TEdgeDataItem, Object> childIdSelector, @Nonnull DataItemBuilder<TEdgeDataItem> builder) {
        // The method reference narrows the wildcard return type (? extends Iterable) to the plain
        // Iterable that linkEdgeData expects; forward=true makes this node the source of the
        // created edges.
        linkEdgeData(
                childDataItemSelector::apply,
                childIdSelector,
                builder,
                true
        );
    }

    /**
     * Link a forward traversal to another traverser.
     */
    public final  <TSuccessorDataItem> void linkSuccessorGraph(@Nonnull Function<TDataItem, ? extends Iterable<TSuccessorDataItem>> childDataItemSelector, @Nonnull GraphTraverser<TSuccessorDataItem> childTraverser, @Nonnull DataItemBuilder<TDataItem> builder) {
        // The selected items become neighbor items of childTraverser, and every edge gets the
        // owning item of this traverser as its data.
        linkNeighborGraph(
                childDataItemSelector::apply,
                childTraverser,
                builder,
                true
        );
    }

    /**
     * Link a forward traversal to another traverser through edge data items.
     */
    public final <TEdgeDataItem, TSuccessorDataItem> void linkSuccessorValueGraph(@Nonnull Function<TDataItem, ? extends Iterable<TEdgeDataItem>> childDataItemSelector, @Nonnull Function<TEdgeDataItem, TSuccessorDataItem> childIdSelector, @Nonnull GraphTraverser<TSuccessorDataItem> childTraverser, @Nonnull DataItemBuilder<TEdgeDataItem> builder) {
        // Edge data items come first; childIdSelector maps each one to a neighbor item, and the
        // edge data item itself becomes the edge's data.
        linkNeighborValueGraph(
                childDataItemSelector::apply,
                childIdSelector,
                childTraverser,
                builder,
                true
        );
    }

    /**
     * Create a new forward traversal that generates a graph.
     */
    @Nonnull
    public final <TSuccessorDataItem> GraphTraverser<TSuccessorDataItem> newSuccessorGraph(@Nonnull Function<TDataItem, ? extends Iterable<TSuccessorDataItem>> childDataItemSelector, @Nonnull DataItemBuilder<TDataItem> builder) {
        // Shortcut with no label options for the new child traverser.
        return createSuccessorGraph(
                childDataItemSelector::apply,
                builder,
                (DataFunction<TSuccessorDataItem>) null
        );
    }

    /**
     * Create a new forward traversal that generates a graph.
     */
    @Nonnull
    public final <TSuccessorDataItem> GraphTraverser<TSuccessorDataItem> createSuccessorGraph(@Nonnull Function<TDataItem, ? extends Iterable<TSuccessorDataItem>> childDataItemSelector, @Nonnull DataItemBuilder<TDataItem> builder, @Nullable DataFunction<TSuccessorDataItem> labelOptions) {
        // Direction builder for the child traverser that is returned.
        final var childDirection = new NodesSourceBuilder<TSuccessorDataItem>();
        // The supplier reads this traverser's node builder properties when get() is called rather
        // than copying them now, so the child follows later changes to the parent's node
        // properties.
        childDirection.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
            @Override
            public NodeProperties get() {
                return getNodeBuilder().getProperties();
            }
        }));

        // The child gets its own callback lists; the edges linking it to this traverser are
        // registered on this traverser, not on the child.
        final var traverser = new GraphTraverser<>(childDirection, labelOptions);
        // Registers the forward link, so this traverser's nodes become the sources of edges into
        // the child's nodes.
        linkSuccessorGraph(
                childDataItemSelector,
                traverser,
                builder
        );
        // Returned so the caller can link further levels off the child.
        return traverser;
    }

    /**
     * Create a new forward traversal that generates a value graph.
     */
    @Nonnull
    public final <TEdgeDataItem, TSuccessorDataItem> GraphTraverser<TSuccessorDataItem> createSuccessorValueGraph(@Nonnull Function<TDataItem, ? extends Iterable<TEdgeDataItem>> childDataItemSelector, @Nonnull Function<TEdgeDataItem, TSuccessorDataItem> childIdSelector, @Nonnull DataItemBuilder<TEdgeDataItem> builder) {
        // Passes no label options; the method reference again narrows the wildcard iterable type.
        return createSuccessorValueGraphWithFactory(
                childDataItemSelector::apply,
                childIdSelector,
                builder,
                null
        );
    }

    /**
     * Create a new forward traversal that generates a value graph.
     */
    @Nonnull
    public final <TEdgeDataItem, TSuccessorDataItem> GraphTraverser<TSuccessorDataItem> createSuccessorValueGraphWithFactory(@Nonnull Function<TDataItem, ? extends Iterable<TEdgeDataItem>> childDataItemSelector, @Nonnull Function<TEdgeDataItem, TSuccessorDataItem> childIdSelector, @Nonnull DataItemBuilder<TEdgeDataItem> builder, @Nullable DataFunction<TSuccessorDataItem> labelOptions) {
        // Built the same way as in createSuccessorGraph, so the child delegates its node
        // properties to this traverser.
        final var childDirection = new NodesSourceBuilder<TSuccessorDataItem>();
        childDirection.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
            @Override
            public NodeProperties get() {
                return getNodeBuilder().getProperties();
            }
        }));
        final var traverser = new GraphTraverser<>(childDirection, labelOptions);

        // Calls linkNeighborValueGraph directly with forward=true because no public link method
        // takes a separate id selector and an edge-data builder.
        linkNeighborValueGraph(
                childDataItemSelector::apply,
                childIdSelector,
                traverser,
                builder,
                true
        );
        // The new child traverser, already linked.
        return traverser;
    }

    /**
     * Link a backward traversal to the node ids selected from each item.
     */
    public final void linkPredecessors(@Nonnull Function<TDataItem, ? extends Iterable<?>> parentDataItemSelector, @Nonnull DataItemBuilder<TDataItem> builder) {
        // Same as linkSuccessors except forward=false, so each selected id becomes the source of
        // the edge and this node its target.
        linkNodeIds(
                item -> (Iterable<Object>) parentDataItemSelector.apply(item),
                builder,
                false
        );
    }

    /**
     * Link a backward traversal to the edge data items selected from each item.
     */
    public final <TEdgeDataItem> void linkPredecessorValues(@Nonnull Function<TDataItem, ? extends Iterable<TEdgeDataItem>> parentDataItemSelector, @Nonnull Function<TEdgeDataItem, Object> parentIdSelector, @Nonnull DataItemBuilder<TEdgeDataItem> builder) {
        // forward=false reverses the edges: the node found through parentIdSelector is the source
        // and this item's node is the target.
        linkEdgeData(
                parentDataItemSelector::apply,
                parentIdSelector,
                builder,
                false
        );
    }

    /**
     * Link a backward traversal to another traverser.
     */
    public final <TPredecessorDataItem> void linkPredecessorGraph(@Nonnull Function<TDataItem, ? extends Iterable<TPredecessorDataItem>> parentDataItemSelector, @Nonnull GraphTraverser<TPredecessorDataItem> parentTraverser, @Nonnull DataItemBuilder<TDataItem> builder) {
        // Reversed direction of linkSuccessorGraph; parentTraverser supplies the predecessor
        // nodes.
        linkNeighborGraph(
                parentDataItemSelector::apply,
                parentTraverser,
                builder,
                false
        );
    }

    /**
     * Link a backward traversal to another traverser through edge data items.
     */
    public final <TEdgeDataItem, TPredecessorDataItem> void linkPredecessorValueGraph(@Nonnull Function<TDataItem, ? extends Iterable<TEdgeDataItem>> parentDataItemSelector, @Nonnull Function<TEdgeDataItem, TPredecessorDataItem> parentIdSelector, @Nonnull GraphTraverser<TPredecessorDataItem> parentTraverser, @Nonnull DataItemBuilder<TEdgeDataItem> builder) {
        // Reversed direction of linkSuccessorValueGraph; the edge data items still come from this
        // traverser's items.
        linkNeighborValueGraph(
                parentDataItemSelector::apply,
                parentIdSelector,
                parentTraverser,
                builder,
                false
        );
    }

    /**
     * Create a new backward traversal that generates a graph.
     */
    @Nonnull
    public final <TPredecessorDataItem> GraphTraverser<TPredecessorDataItem> newPredecessorGraph(@Nonnull Function<TDataItem, ? extends Iterable<TPredecessorDataItem>> parentDataItemSelector, @Nonnull DataItemBuilder<TDataItem> builder) {
        // Shortcut with null label options for the predecessor traverser.
        return createPredecessorGraph(
                parentDataItemSelector::apply,
                builder,
                (DataFunction<TPredecessorDataItem>) null
        );
    }

    /**
     * Create a new backward traversal that generates a graph.
     */
    @Nonnull
    public final <TPredecessorDataItem> GraphTraverser<TPredecessorDataItem> createPredecessorGraph(@Nonnull Function<TDataItem, ? extends Iterable<TPredecessorDataItem>> parentDataItemSelector, @Nonnull DataItemBuilder<TDataItem> builder, @Nullable DataFunction<TPredecessorDataItem> labelOptions) {
        // The new predecessor traverser also reads its node properties from this traverser's node
        // builder at call time.
        final var parentDirection = new NodesSourceBuilder<TPredecessorDataItem>();
        parentDirection.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
            @Override
            public NodeProperties get() {
                return getNodeBuilder().getProperties();
            }
        }));
        // Linked through linkPredecessorGraph, so its nodes become edge sources pointing at this
        // traverser's nodes.
        final var traverser = new GraphTraverser<>(parentDirection, labelOptions);
        linkPredecessorGraph(
                parentDataItemSelector,
                traverser,
                builder
        );
        return traverser;
    }

    /**
     * Create a new backward traversal that generates a value graph.
     */
    @Nonnull
    public final <TEdgeDataItem, TPredecessorDataItem> GraphTraverser<TPredecessorDataItem> newPredecessorValueGraph(@Nonnull Function<TDataItem, ? extends Iterable<TEdgeDataItem>> parentDataItemSelector, @Nonnull Function<TEdgeDataItem, TPredecessorDataItem> parentIdSelector, @Nonnull DataItemBuilder<TEdgeDataItem> builder) {
        // The selectors already have the exact parameter types of createPredecessorValueGraph, so
        // they pass through without method references.
        return createPredecessorValueGraph(
                parentDataItemSelector,
                parentIdSelector,
                builder,
                (DataFunction<TPredecessorDataItem>) null
        );
    }

    /**
     * Create a new backward traversal that generates a value graph.
     */
    @Nonnull
    public final <TEdgeDataItem, TPredecessorDataItem> GraphTraverser<TPredecessorDataItem> createPredecessorValueGraph(@Nonnull Function<TDataItem, ? extends Iterable<TEdgeDataItem>> parentDataItemSelector, @Nonnull Function<TEdgeDataItem, TPredecessorDataItem> parentIdSelector, @Nonnull DataItemBuilder<TEdgeDataItem> builder, @Nullable DataFunction<TPredecessorDataItem> labelOptions) {
        // Same delegation of node properties as in the other create methods.
        final var parentDirection = new NodesSourceBuilder<TPredecessorDataItem>();
        parentDirection.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
            @Override
            public NodeProperties get() {
                return getNodeBuilder().getProperties();
            }
        }));
        final var traverser = new GraphTraverser<>(parentDirection, labelOptions);

        // forward=false: the predecessor node is the edge's source and this traverser's node its
        // target.
        linkNeighborValueGraph(
                parentDataItemSelector::apply,
                parentIdSelector,
                traverser,
                builder,
                false
        );

        return traverser;
    }

    /**
     * Link two graph traversers together by selecting neighbor data items from each DataItem and passing them
     * to another traverser.
     */
    final <TNeighborDataItem> void linkNeighborGraph(@Nonnull Function<TDataItem, Iterable<TNeighborDataItem>> idSelector, @Nonnull GraphTraverser<TNeighborDataItem> traversal, @Nonnull DataItemBuilder<TDataItem> edgeBuilder, boolean forward) {
        // A fresh object per link call forms the third part of every connection key this link
        // produces, so its edges stay apart from those of other links that share a layout key and
        // neighbor key.
        final var traversalConnection = new Object();
        // Forward callback: the selected neighbor items go to the neighbor traverser, and every
        // edge carries the owning item as its data.
        forwardCallbacks.add(new QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>() {
            @Override
            public void accept(BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfig, Node2 node, Object item) {
                // Captured so the edge-data function below can return the owning item whatever
                // neighbor it is given.
                final var dataItem = item;
                // The selector result may be null; the propagate method then returns without
                // creating anything. The cast to TDataItem is unchecked, so the item passed to the
                // run method must really be a TDataItem.
                propagateNeighborsForward(
                        idSelector.apply((TDataItem) dataItem),
                        new Function<TNeighborDataItem, TNeighborDataItem>() {
                            // The neighbor item is its own intermediate value, so no mapping is
                            // applied.
                            @Override
                            public TNeighborDataItem apply(TNeighborDataItem item) {
                                return item;
                            }
                        },
                        new Function<TNeighborDataItem, TDataItem>() {
                            // Example: owner A with neighbors B and C gives two edges, both with A
                            // as their data.
                            @Override
                            public TDataItem apply(TNeighborDataItem item) {
                                return (TDataItem) dataItem;
                            }
                        },
                        traversal,
                        cfg,
                        layoutConfig,
                        node,
                        edgeBuilder,
                        forward,
                        traversalConnection
                );
            }
        });

        // Backward callback with the same selectors; it goes through the update path, which reuses
        // edges already stored under the connection key.
        backwardCallbacks.add(new QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>() {
            @Override
            public void accept(BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfig, Node2 node, Object item) {
                // Captured for the same reason as in the forward callback.
                final var dataItem = item;
                // propagateNeighborsBackward declares its items non-null but still returns on
                // null.
                propagateNeighborsBackward(
                        idSelector.apply((TDataItem) dataItem),
                        new Function<TNeighborDataItem, TNeighborDataItem>() {
                            @Override
                            public TNeighborDataItem apply(TNeighborDataItem item) {
                                return item;
                            }
                        },
                        new Function<TNeighborDataItem, TDataItem>() {
                            @Override
                            public TDataItem apply(TNeighborDataItem item) {
                                return (TDataItem) dataItem;
                            }
                        },
                        traversal,
                        cfg,
                        layoutConfig,
                        node,
                        edgeBuilder,
                        forward,
                        traversalConnection
                );
            }
        });
    }

    /**
     * Link two graph traversers together where edge data items are selected from each DataItem and mapped to the
     * neighbor's data items.
     */
    final <TEdgeDataItem, TNeighborDataItem> void linkNeighborValueGraph(@Nonnull Function<TDataItem, Iterable<TEdgeDataItem>> edgeDataItemSelector, @Nonnull Function<TEdgeDataItem, TNeighborDataItem> neighborIdSelector, @Nonnull GraphTraverser<TNeighborDataItem> traverser, @Nonnull DataItemBuilder<TEdgeDataItem> builder, boolean forward) {
        // Identity object for the connection keys of this value link.
        final var traversalConnection = new Object();
        // Forward callback: the selected edge data items are mapped to neighbor items by
        // neighborIdSelector, and each edge data item becomes the data of its edge.
        forwardCallbacks.add(new QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>() {
            @Override
            public void accept(BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfig, Node2 node, Object item) {
                propagateNeighborsForward(
                        edgeDataItemSelector.apply((TDataItem) item),
                        neighborIdSelector,
                        new Function<TEdgeDataItem, TEdgeDataItem>() {
                            // Identity mapping, so the edge keeps exactly the intermediate value
                            // selected from the item.
                            @Override
                            public TEdgeDataItem apply(TEdgeDataItem item) {
                                return item;
                            }
                        },
                        traverser,
                        cfg,
                        layoutConfig,
                        node,
                        builder,
                        forward,
                        traversalConnection
                );
            }
        });

        // Backward callback over the same edge data items, using the edge reuse and update path.
        backwardCallbacks.add(new QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>() {
            @Override
            public void accept(BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfig, Node2 node, Object item) {
                propagateNeighborsBackward(
                        edgeDataItemSelector.apply((TDataItem) item),
                        neighborIdSelector,
                        new Function<TEdgeDataItem, TEdgeDataItem>() {
                            // Identity mapping, as in the forward callback.
                            @Override
                            public TEdgeDataItem apply(TEdgeDataItem item) {
                                return item;
                            }
                        },
                        traverser,
                        cfg,
                        layoutConfig,
                        node,
                        builder,
                        forward,
                        traversalConnection
                );
            }
        });
    }


    /**
     * Create a new linkage that has no intermediate representation other than the NodeId.
     */
    final <TNodeId> void linkNodeIds(@Nonnull Function<TDataItem, Iterable<TNodeId>> idSelector, @Nonnull DataItemBuilder<TDataItem> edgeBuilder, boolean forward) {
        // Identity object that keeps this link's connection keys apart from those of other links.
        final var traversalConnection = new Object();
        // Forward callback: selected ids are looked up directly as nodes, with no neighbor
        // traverser involved.
        forwardCallbacks.add(new QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>() {
            @Override
            public void accept(BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfig, Node2 node, Object dataItem) {
                // Captured so the edge-data function can return the owning item.
                final var item = dataItem;
                propagateEdgesForward(
                        idSelector.apply((TDataItem) item),
                        new Function<TNodeId, Object>() {
                            // The selected value is itself the node id.
                            @Override
                            public Object apply(TNodeId nodeId) {
                                return nodeId;
                            }
                        },
                        new Function<TNodeId, TDataItem>() {
                            // Every edge from this link carries the owning item, whichever id it
                            // leads to.
                            @Override
                            public TDataItem apply(TNodeId nodeId) {
                                return (TDataItem) item;
                            }
                        },
                        cfg,
                        layoutConfig,
                        node,
                        edgeBuilder,
                        forward,
                        traversalConnection
                );
            }
        });

        // Backward callback that reuses or creates edges for the same ids.
        backwardCallbacks.add(new QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>() {
            @Override
            public void accept(BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfig, Node2 node, Object dataItem) {
                // Captured for the edge-data function of the backward path.
                final var item = dataItem;
                propagateEdgesBackward(
                        idSelector.apply((TDataItem) item),
                        new Function<TNodeId, Object>() {
                            @Override
                            public Object apply(TNodeId nodeId) {
                                return nodeId;
                            }
                        },
                        new Function<TNodeId, TDataItem>() {
                            @Override
                            public TDataItem apply(TNodeId nodeId) {
                                return (TDataItem) item;
                            }
                        },
                        cfg,
                        layoutConfig,
                        node,
                        edgeBuilder,
                        forward,
                        traversalConnection
                );
            }
        });
    }

    final <TEdgeData> void linkEdgeData(@Nonnull Function<TDataItem, Iterable<TEdgeData>> edgeDataItemSelector, @Nonnull Function<TEdgeData, Object> nodeIdSelector, @Nonnull DataItemBuilder<TEdgeData> builder, boolean forward) {
        // Identity object for this edge-data link's connection keys.
        final var traversalConnection = new Object();
        // Forward callback: nodeIdSelector gives the id of the node at the far end, and the edge
        // data item itself becomes the edge's data.
        forwardCallbacks.add(new QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>() {
            @Override
            public void accept(BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfig, Node2 node, Object dataItem) {
                propagateEdgesForward(
                        edgeDataItemSelector.apply((TDataItem) dataItem),
                        nodeIdSelector,
                        new Function<TEdgeData, TEdgeData>() {
                            // Identity mapping that keeps the selected edge data as the edge's
                            // data.
                            @Override
                            public TEdgeData apply(TEdgeData edgeData) {
                                return edgeData;
                            }
                        },
                        cfg,
                        layoutConfig,
                        node,
                        builder,
                        forward,
                        traversalConnection
                );
            }
        });

        // Backward callback with the same selectors, going through the edge reuse path.
        backwardCallbacks.add(new QuadConsumer<BindingConfig<AdjacencyGraphBuilder>, Object, Node2, Object>() {
            @Override
            public void accept(BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfig, Node2 node, Object dataItem) {
                propagateEdgesBackward(
                        edgeDataItemSelector.apply((TDataItem) dataItem),
                        nodeIdSelector,
                        new Function<TEdgeData, TEdgeData>() {
                            // Identity mapping, as in the forward callback.
                            @Override
                            public TEdgeData apply(TEdgeData edgeData) {
                                return edgeData;
                            }
                        },
                        cfg,
                        layoutConfig,
                        node,
                        builder,
                        forward,
                        traversalConnection
                );
            }
        });
    }

    /**
     * Resolves one neighbor entry, where edgeDataItem is the key the node is stored under.
     * localFound receives a newly made node, domainLocalFound an existing one.
     */
    @Override
    <TBuilder> void applyEntry(BindingConfig<TBuilder> cfg, TDataItem item, Object edgeDataItem, Object nodeId, Node2 node, ItemEventListener<Object, Node2, Object> localFound, ItemEventListener<Object, Node2, Object> domainLocalFound) {
        final var debug = getToken();
        // The config's data function maps a key to a node already in the graph, or null.
        var existingGraphNode = cfg.getDataFunction().apply(edgeDataItem);
        if (existingGraphNode == null) {
            // Load the node first when an id is known but no node was given.
            if (nodeId != null && node == null) {
                cfg.getEventSource().accept(edgeDataItem, nodeId, new Consumer<Node2>() {
                    @Override
                    public void accept(Node2 targetNode) {
                        propagateLocal(cfg, item, edgeDataItem, targetNode, localFound, domainLocalFound);
                    }
                });
                if (debug != null) return;
            }

            // Resolves the entry with whatever node the caller supplied, which may be null.
            propagateLocal(cfg, item, edgeDataItem, node, localFound, domainLocalFound);
            if (debug != null) return;
        }

        // Node already known for this key: it is reported as existing, so no new node is built.
        domainLocalFound.accept(edgeDataItem, existingGraphNode, item);
    }

    /**
     * Builds a node for the key when the data function has none, then reports it through
     * localFound; otherwise reports the existing node through domainLocalFound.
     */
    private <TBuilder> void propagateLocal(BindingConfig<TBuilder> cfg, TDataItem item, Object edgeDataItem, Node2 node, ItemEventListener<Object, Node2, Object> localFound, ItemEventListener<Object, Node2, Object> domainLocalFound) {
        final var debug = getToken();
        // Checked again because the event source load in applyEntry may have registered a node for
        // the key in the meantime.
        var existingGraphNode = cfg.getDataFunction().apply(edgeDataItem);
        if (existingGraphNode == null) {
            // The node builder makes the node in the config's context from the given node and the
            // data item.
            existingGraphNode = getNodeBuilder().nodeFor(cfg.getContext(), node, item);

            // localFound receives the new node; in the forward path that listener runs the
            // new-node callback and then creates the edge.
            localFound.accept(edgeDataItem, existingGraphNode, item);
            if (debug != null) return;
        }

        // Existing node: only the existing-node listener runs.
        domainLocalFound.accept(edgeDataItem, existingGraphNode, item);
    }

    private <TIntermediate, TEdgeData, TNeighborDataItem> void propagateNeighborsForward(@Nullable Iterable<TIntermediate> items, @Nonnull Function<TIntermediate, TNeighborDataItem> childDataItemSelector, @Nonnull Function<TIntermediate, TEdgeData> edgeDataItemSelector, @Nonnull GraphTraverser<TNeighborDataItem> traversal, @Nonnull BindingConfig<AdjacencyGraphBuilder> cfg, @Nonnull Object layoutConfig, @Nonnull Node2 node, @Nonnull DataItemBuilder<TEdgeData> edgeBuilder, boolean forward, Object traversalConnection) {
        // Token from the base class; its null or non-null value steers the returns below.
        final var debug = getToken();
        // A null neighbor list creates nothing.
        if (items == null) return;
        final var graph = cfg.getContext();
        // Listeners for the neighbor traverser's node builder and for the edge builder are
        // registered before any node or edge is created in the loop.
        cfg.registerItemListeners(traversal.getNodeBuilder());
        cfg.registerEventListeners(edgeBuilder);

        // Callback from the adjacency builder for newly created neighbor nodes.
        var forwardLocal = cfg.getBuilder().createNodeCallback(traversal);
        // LabelItems.keyedNeighbors yields, for each selected value, its key, its neighbor and its
        // edge data, using the neighbor traverser's direction.
        for (var triple : LabelItems.keyedNeighbors(items, childDataItemSelector, edgeDataItemSelector, traversal.getLabelFilter())) {
            // The first component is the key; it goes to applyEntry in the edgeDataItem position,
            // the lookup key.
            final var item = triple.getFirst();
            final var neighborDataItem = triple.getSecond();
            final var newEdgeDataItem = triple.getThird();

            // A neighbor that yields no key skips the lookup and is left to applyEntry with a null
            // node.
            final var neighborId = traversal.computeKey(neighborDataItem);
            Node2 neighborNode = null;
            if (neighborId != null) {
                neighborNode = cfg.getDataFunction().apply(neighborId);
            }

            // Creates the edge between this node and the resolved neighbor node and reports it to
            // the content factory.
            final var forwardDomainLocal = new ItemEventListener<Object, Node2, Object>() {
                @Override
                public void accept(Object key, Node2 childNode, Object value) {
                    Component2 edge;
                    // Example: with forward=true the edge runs node → childNode, with false
                    // childNode → node.
                    if (forward) {
                        edge = edgeBuilder.createGraphItem(graph, node, childNode, newEdgeDataItem);
                    } else {
                        edge = edgeBuilder.createGraphItem(graph, childNode, node, newEdgeDataItem);
                    }

                    // The key triple (layoutConfig, neighbor key, traversalConnection) names this
                    // edge for the config.
                    cfg.getContentFactory().accept(new Triple<>(layoutConfig, key, traversalConnection), edge, newEdgeDataItem);
                }
            };
            // The neighbor traverser resolves its own node, so that traverser's node builder
            // decides how the neighbor node is built.
            traversal.applyEntry(
                    cfg,
                    neighborDataItem,
                    item,
                    neighborId,
                    neighborNode,
                    new ItemEventListener<Object, Node2, Object>() {
                        // A new neighbor node first goes through the new-node callback, then gets
                        // its edge.
                        @Override
                        public void accept(Object key, Node2 childNode, Object value) {
                            forwardLocal.accept(key, childNode, value);
                            forwardDomainLocal.accept(key, childNode, value);
                        }
                    },
                    forwardDomainLocal
            );
            if (debug == null) return;
        }
    }

    /**
     * From a list of linked ChildIds create 1 or more ChildNode and link them to this ParentNode via Edges.
     */
    private <TIntermediate, TEdgeData> void propagateEdgesForward(@Nullable Iterable<TIntermediate> intermediate, @Nonnull Function<TIntermediate, Object> nodeIdSelector, @Nonnull Function<TIntermediate, TEdgeData> edgeDataItemSelector, @Nonnull BindingConfig<AdjacencyGraphBuilder> cfg, @Nonnull Object layoutConfig, @Nonnull Node2 node, @Nonnull DataItemBuilder<TEdgeData> edgeBuilder, boolean forward, Object traversalConnection) {
        // Token from the base class that steers the returns in this loop.
        final var debug = getToken();
        // A null id list creates no edges.
        if (intermediate == null) return;

        final var graph = cfg.getContext();
        // Only the edge builder's listeners are needed, since nodes here are looked up or loaded,
        // never built.
        cfg.registerEventListeners(edgeBuilder);

        // Look up each child node, or load it when it is not known yet, and connect it with an edge.
        for (var triple : LabelItems.keyedNeighbors(intermediate, nodeIdSelector, edgeDataItemSelector, null)) {
            // The first component serves as the child id, both for the node lookup and in the
            // connection key.
            var childId = triple.getFirst();
            var newEdgeDataItem = triple.getThird();

            // Creates an edge to the given child node in the chosen direction and reports it to
            // the content factory.
            final var forwardDomainLocal = new BiConsumer<Object, Node2>() {
                @Override
                public void accept(Object childId, Node2 childNode) {
                    Component2 edge;
                    if (forward) {
                        // forward=true makes this node the source; false makes the child the
                        // source.
                        edge = edgeBuilder.createGraphItem(graph, node, childNode, newEdgeDataItem);
                    } else {
                        edge = edgeBuilder.createGraphItem(graph, childNode, node, newEdgeDataItem);
                    }

                    // The connection key pairs the layout key and child id with this link's
                    // identity object.
                    cfg.getContentFactory().accept(new Triple<>(layoutConfig, childId, traversalConnection), edge, newEdgeDataItem);
                }
            };

            // A node already mapped to the child id gets its edge right away.
            var childNode = cfg.getDataFunction().apply(childId);
            if (childNode != null) {
                forwardDomainLocal.accept(childId, childNode);
                if (debug != null) continue;
            }

            // Otherwise the event source loads the node, using the child id as both key and id,
            // and the edge is created in its continuation.
            cfg.getEventSource().accept(childId, childId, new Consumer<Node2>() {
                @Override
                public void accept(Node2 childNode) {
                    forwardDomainLocal.accept(childId, childNode);
                }
            });
            if (debug == null) return;
        }
    }

    private <TIntermediate, TEdgeData, TNeighborDataItem> void propagateNeighborsBackward(@Nonnull Iterable<TIntermediate> items, @Nonnull Function<TIntermediate, TNeighborDataItem> intermediateNeighborId, @Nonnull Function<TIntermediate, TEdgeData> edgeDataSelector, @Nonnull GraphTraverser<TNeighborDataItem> traversal, @Nonnull BindingConfig<AdjacencyGraphBuilder> cfg, @Nonnull Object layoutConfig, @Nonnull Node2 node, @Nonnull DataItemBuilder<TEdgeData> builder, boolean forward, Object traversalConnection) {
        // Token from the base class that steers the returns in this method.
        final var debug = getToken();
        // Guards against a null result from the item selector despite the non-null annotation.
        if (items == null) return;

        final var graph = cfg.getContext();
        // Registered before the loop, as in the forward path, so listeners are in place before any
        // node or edge change.
        cfg.registerItemListeners(traversal.getNodeBuilder());
        cfg.registerEventListeners(builder);

        // Callback from the adjacency builder for neighbor nodes that get updated.
        final var forwardLocalEdge = cfg.getBuilder().updateNodeCallback(traversal);
        // Callback used when a neighbor's key fails the enabled check in the edge path below.
        final var backwardDomainLocalEdge = cfg.getBuilder().replaceNodeCallback(traversal);

        for (var triple : LabelItems.keyedNeighbors(items, intermediateNeighborId, edgeDataSelector, traversal.getLabelFilter())) {
            // The first component is the key for the parent node lookup and for the edge's
            // connection key.
            final var id = triple.getFirst();
            final var intermediateNeighborDataItem = triple.getSecond();
            final var newEdgeDataItem = triple.getThird();

            // Looked up once per entry and handed to applyLabel as the parent node.
            final var parentNode = cfg.getDataFunction().apply(id);

            // The neighbor node is looked up only when the config's enabled check accepts its key;
            // otherwise it stays null and may be loaded below.
            final var nodeId = traversal.computeKey(intermediateNeighborDataItem);
            Node2 nodeNode = null;
            if (nodeId != null) {
                final var sync = cfg.getEnabledCheck().apply(nodeId);
                if (sync) {
                    nodeNode = cfg.getDataFunction().apply(nodeId);
                }
            }

            // Runs the update callback for the neighbor node, then creates a new edge and reports
            // it to the change factory.
            final var backwardDomainLocal = new ItemEventListener<Object, Node2, Object>() {
                @Override
                public void accept(Object key, Node2 nodeNode, Object value) {
                    forwardLocalEdge.accept(key, nodeNode, value);

                    Component2 edge;
                    if (forward) {
                        // forward decides the edge direction as in the forward path.
                        edge = builder.createGraphItem(graph, node, nodeNode, newEdgeDataItem);
                    } else {
                        edge = builder.createGraphItem(graph, nodeNode, node, newEdgeDataItem);
                    }

                    var connectionId = new Triple<>(layoutConfig, key, traversalConnection);
                    cfg.getChangeFactory().accept(connectionId, edge, newEdgeDataItem);
                }
            };

            // Reconciles the edge for one neighbor against the edge stored under its connection
            // key.
            final var domainLocalEdge = new ItemEventListener<Object, Node2, Object>() {
                @Override
                public void accept(Object key, Node2 nodeNode, Object value) {
                    final Node2 parentEdgeNode;
                    final Node2 childEdgeNode;
                    // With forward=true this node is the head end and the neighbor the tail end;
                    // otherwise they swap.
                    if (forward) {
                        parentEdgeNode = node;
                        childEdgeNode = nodeNode;
                    } else {
                        parentEdgeNode = nodeNode;
                        childEdgeNode = node;
                    }
                    var connectionId = new Triple<>(layoutConfig, key, traversalConnection);
                    final var debug = getToken();

                    // A connection key that passes the visible check needs no further work.
                    if (cfg.getVisibleCheck().apply(connectionId)) return;

                    // Keys that fail the enabled check go to the replace callback before the edge
                    // is handled.
                    if (!cfg.getEnabledCheck().apply(key)) {
                        backwardDomainLocalEdge.accept(key, nodeNode, value);
                    }

                    // An edge stored under the same connection key is reused instead of created
                    // again.
                    var edge = cfg.getCellFunction().apply(connectionId);
                    if (edge != null) {
                        // Create suitable nodes.
                        Endpoint2 newParentEdgeNode;
                        Endpoint2 newChildEdgeNode;

                        // A port on the edge is kept when it already belongs to the wanted node;
                        // otherwise a new default port is created on that node.
                        if (edge.getHead().getOwner() == parentEdgeNode) {
                            newParentEdgeNode = edge.getHead();
                        } else {
                            newParentEdgeNode = graph.createPort(parentEdgeNode, (Overlay) null, (ShapeHolder) null, null);
                        }

                        if (edge.getTail().getOwner() == childEdgeNode) {
                            newChildEdgeNode = edge.getTail();
                        } else {
                            newChildEdgeNode = graph.createPort(childEdgeNode, (Overlay) null, (ShapeHolder) null, null);
                        }

                        // Only update the edge if something in the structure has changed.
                        if (edge.getHead() != newParentEdgeNode || edge.getTail() != newChildEdgeNode) {
                            graph.reconnectEdge(edge, newParentEdgeNode, newChildEdgeNode);
                        }
                        // The edge data is refreshed even when the ports stay the same.
                        builder.updateItem(graph, edge, newEdgeDataItem);

                        // A reused edge is reported to the attach factory; a new edge goes to the
                        // change factory instead.
                        cfg.getAttachFactory().accept(connectionId, edge, newEdgeDataItem);
                        if (debug != null) return;
                    }

                    // Create a new edge.
                    var edge2 = forward ? builder.createGraphItem(graph, node, nodeNode, newEdgeDataItem) : builder.createGraphItem(graph, nodeNode, node, newEdgeDataItem);

                    cfg.getChangeFactory().accept(connectionId, edge2, newEdgeDataItem);
                }
            };
            // Known id but no node yet: the event source loads the node, and applyLabel runs with
            // the loaded node.
            if (nodeNode == null && nodeId != null) {
                cfg.getEventSource().accept(id, nodeId, new Consumer<Node2>() {
                    @Override
                    public void accept(Node2 loadedNode) {
                        traversal.applyLabel(
                                cfg,
                                backwardDomainLocal,
                                domainLocalEdge,
                                parentNode,
                                loadedNode,
                                intermediateNeighborDataItem,
                                id
                        );
                    }
                });
                if (debug != null) continue;
            }

            // Passes both listeners, the parent node looked up above, the neighbor node (possibly
            // null), the neighbor item and the key; what applyLabel does with them is decided in
            // the base class.
            traversal.applyLabel(
                    cfg,
                    backwardDomainLocal,
                    domainLocalEdge,
                    parentNode,
                    nodeNode,
                    intermediateNeighborDataItem,
                    id
            );
            if (debug == null) return;
        }
    }

    private <TIntermediate, TEdgeData> void propagateEdgesBackward(@Nullable Iterable<TIntermediate> items, @Nonnull Function<TIntermediate, Object> nodeIdSelector, @Nonnull Function<TIntermediate, TEdgeData> edgeDataSelector, @Nonnull BindingConfig<AdjacencyGraphBuilder> cfg, @Nonnull Object layoutConfig, @Nonnull Node2 node, @Nonnull DataItemBuilder<TEdgeData> builder, boolean forward, Object traversalConnection) {
        // Token from the base class that steers the returns in this method.
        final var debug = getToken();
        // A null id list leaves the edges as they are.
        if (items == null) return;

        final var graph = cfg.getContext();
        // Only edge builder listeners are needed, because nodes here come from lookup or loading.
        cfg.registerEventListeners(builder);

        for (var triple : LabelItems.keyedNeighbors(items, nodeIdSelector, edgeDataSelector, null)) {
            // The first component is both the node id and the second part of the connection key.
            var id = triple.getFirst();
            var newEdgeDataItem = triple.getThird();

            // Reuses or creates the edge for one child node found under the id.
            final var backwardDomainLocalEntity = new BiConsumer<Object, Node2>() {
                @Override
                public void accept(Object id, Node2 childNode) {
                    // Connection key: layout key, child id and this link's identity object.
                    var connectionId = new Triple<>(layoutConfig, id, traversalConnection);
                    final var debug = getToken();

                    // The config's cell function returns the edge stored under this key, or null.
                    var edge = cfg.getCellFunction().apply(connectionId);
                    if (edge == null) {
                        // Create a new edge.
                        var edge2 = forward ? builder.createGraphItem(graph, node, childNode, newEdgeDataItem) : builder.createGraphItem(graph, childNode, node, newEdgeDataItem);

                        cfg.getChangeFactory().accept(connectionId, edge2, newEdgeDataItem);
                        // Without the debug flag, execution goes on into the update path with a
                        // null edge, and edge.getHead() then throws a NullPointerException.
                        if (debug != null) return;
                    }

                    // Create suitable nodes.
                    Endpoint2 newParentEdgeNode;
                    Endpoint2 newChildEdgeNode;

                    final Node2 parentEdgeNode;
                    final Node2 childEdgeNode;

                    // forward=true puts this node at the head end and the child at the tail end;
                    // otherwise reversed.
                    if (forward) {
                        parentEdgeNode = node;
                        childEdgeNode = childNode;
                    } else {
                        parentEdgeNode = childNode;
                        childEdgeNode = node;
                    }

                    // Keeps the existing head port when its owner is already the wanted parent
                    // node; otherwise adds a default port on that node.
                    if (edge.getHead().getOwner() == parentEdgeNode) {
                        newParentEdgeNode = edge.getHead();
                    } else {
                        newParentEdgeNode = graph.createPort(parentEdgeNode, (Overlay) null, (ShapeHolder) null, null);
                    }

                    // Same choice for the tail port against the wanted child node.
                    if (edge.getTail().getOwner() == childEdgeNode) {
                        newChildEdgeNode = edge.getTail();
                    } else {
                        newChildEdgeNode = graph.createPort(childEdgeNode, (Overlay) null, (ShapeHolder) null, null);
                    }

                    // Only update the edge if something in the structure has changed.
                    if (edge.getHead() != newParentEdgeNode || edge.getTail() != newChildEdgeNode) {
                        // Reconnects only when at least one port was replaced.
                        graph.reconnectEdge(edge, newParentEdgeNode, newChildEdgeNode);
                    }
                    // The edge's data is always refreshed from the newly selected edge data item.
                    builder.updateItem(graph, edge, newEdgeDataItem);

                    // Reports the reused edge to the attach factory under its connection key.
                    cfg.getAttachFactory().accept(connectionId, edge, newEdgeDataItem);
                }
            };

            // The node found under the id is used directly only when the enabled check accepts the
            // id as well.
            var childSync = cfg.getEnabledCheck().apply(id);
            var childNode = cfg.getDataFunction().apply(id);
            if (childSync && childNode != null) {
                backwardDomainLocalEntity.accept(id, childNode);
                if (debug != null) continue;
            }

            // Otherwise the event source loads the node for the id, and the edge is reconciled in
            // its continuation.
            cfg.getEventSource().accept(id, id, new Consumer<Node2>() {
                @Override
                public void accept(Node2 childNode) {
                    backwardDomainLocalEntity.accept(id, childNode);
                }
            });
            if (debug == null) return;
        }
    }

    /**
     * Replays the forward callbacks in the order the link methods added them, giving each the same
     * config, layout key, node and item.
     */
    final void runForwardCallbacks(@Nonnull BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfigKey, @Nonnull Node2 node, @Nonnull Object item) {
        final var debug = getToken();
        // Iterates the live list, so a callback that adds a link during the run changes the list
        // while it is being iterated.
        for (var callback : forwardCallbacks) {
            callback.accept(cfg, layoutConfigKey, node, item);
            if (debug == null) return;
        }
    }

    /**
     * Backward counterpart of runForwardCallbacks, replaying backwardCallbacks in insertion order.
     */
    final void runBackwardCallbacks(@Nonnull BindingConfig<AdjacencyGraphBuilder> cfg, Object layoutConfigKey, @Nonnull Node2 node, @Nonnull Object item) {
        final var debug = getToken();
        // Each backward callback goes through a propagate*Backward method, reusing edges stored
        // under its connection keys.
        for (var callback : backwardCallbacks) {
            callback.accept(cfg, layoutConfigKey, node, item);
            if (debug == null) return;
        }
    }
}
