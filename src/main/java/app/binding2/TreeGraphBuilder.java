/*
 * Builds and refreshes a graph from registered item sources. Each source is queued as an action on
 * a stack, and the actions run against one shared BindingConfig whose callbacks lead back into
 * this builder. Node listeners record each created node in two maps: key to node, and node to data
 * item. They also wake consumers waiting on that key and raise node events. build() clears every
 * mapping and creates from scratch. update() keeps the mappings and runs the update path, then
 * deletes nodes whose keys were not reported in that pass. Add and remove methods maintain handler
 * chains for node, edge and label events.
 */
package app.binding2;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Errors;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Stream2;
import app.util.Symbol;
import app.binding.Binding;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.DefaultGraphContext;
import app.binding.EditableItem;
import app.binding.Endpoint;
import app.binding.Graph;
import app.binding.ItemEventListener;
import app.binding.NodeProperties;
import app.binding.NodeStyleProperties;
import app.binding.Node2;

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

public class TreeGraphBuilder {

    /**
     * Graph being populated; the constructor substitutes a DefaultGraphContext when given null, so
     * this is never null.
     */
    private final Graph context;
    /**
     * Set only at the end of a build() that completes; until then update() runs a full build()
     * instead.
     */
    private boolean built = false;

    /**
     * Registered sources in registration order, each wrapped as an ItemBindingSource. Sources are
     * queued in this order but the stack runs the last one first: with sources A, B, C the action
     * for C runs before B and A.
     */
    private final ArrayList<Lifecycle> nodesSources = new ArrayList<>();
    /**
     * Stack of pending actions. It is null until the first build() or update() creates it, so
     * enqueue() may only be used during a pass.
     */
    private ArrayList<Consumer<BindingConfig<TreeGraphBuilder>>> pendingActions;

    /**
     * Key to node. build() clears it; update() keeps it so that keys not reported again can be
     * found and removed as stale.
     */
    private final Map<Object, Node2> nodesByKey = new HashMap<>();
    /**
     * Keys reported during the current update pass, filled by the keyed and update listeners.
     * removeStaleNodes() reads it, and it is cleared afterwards.
     */
    private final HashSet<Object> keyedItems = new HashSet<>();
    /**
     * Node to the data item passed to the listeners; the listeners store the item here, not the
     * key. Used for item lookups and as the payload of removal events.
     */
    private final Map<Node2, Object> keysByNode = new HashMap<>();
    /**
     * Lazily built reverse index of keysByNode. It stays null until getNodeForItem() needs it, and
     * registerNode()/removeFromLookup() only maintain it once it exists.
     */
    private Map<Object, Node2> nodesByItem;

    /**
     * Holds consumers registered through the event source and dispatches them by key once a node
     * for that key is recorded. It is cleared before and after every pass.
     */
    final ConsumerRegistry consumers = new ConsumerRegistry();

    /**
     * Config passed to every pending action; its callbacks are wired in the constructor to this
     * builder's methods.
     */
    private final BindingConfig<TreeGraphBuilder> builderView;

    /**
     * Interned symbols used only as tags, compared by identity (==) in the dispatcher factories
     * below to choose which builder method a callback invokes.
     */
    static final Symbol getNodeKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.TreeBuilder#GetNodeCallback(java.lang.Object)objectyWorks.Graph.INode");
    static final Symbol nodeIdUpdatedKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.TreeBuilder#NodeIdWasUpdated(java.lang.Object)objectbool");
    static final Symbol edgeIdUpdatedKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.TreeBuilder#EdgeIdWasUpdated(java.lang.Object)objectbool");

    static final Symbol scheduleDelayedKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.DelayedCreationHelper#ScheduleDelayedCreation(java.lang.Object,java.lang.Object,java.util.function.Consumer)objectobjectSystem.Action<yWorks.Graph.INode>");
    static final Symbol labelAddedKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.TreeBuilder#OnLabelAdded(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");
    static final Symbol labelUpdatedKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.TreeBuilder#OnLabelUpdated(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");
    static final Symbol labelRemovedKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.TreeBuilder#OnLabelRemoved(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");

    static final Symbol createNodesKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.IParentNodeSource#CreateNodes(com.yworks.yfiles.graph.builder.BuilderContext)yWorks.Graph.DataBinding.BuilderContext<yWorks.Graph.DataBinding.TreeBuilder>");
    static final Symbol updateNodesKey = Symbol.intern(
        "com.yworks.yfiles.graph.builder.IParentNodeSource#UpdateNodes(com.yworks.yfiles.graph.builder.BuilderContext)yWorks.Graph.DataBinding.BuilderContext<yWorks.Graph.DataBinding.TreeBuilder>");

    /**
     * The returned function calls removeNode() for getNodeKey; for any other symbol it throws
     * IllegalArgumentException, but only when applied, not when created.
     */
    static Function<Object, Node2> removeNodeFunction(final TreeGraphBuilder context, final Symbol key) {
        return new Function<Object, Node2>() {
            @Override
            public Node2 apply(Object next) {
                if (key == getNodeKey) return context.removeNode(next);
                else throw new IllegalArgumentException();
            }
        };
    }

    /**
     * For nodeIdUpdatedKey the function tests isKeyed(); for edgeIdUpdatedKey it tests
     * isExcluded(); any other symbol throws on apply.
     */
    static Function<Object, Boolean> exclusionFunction(final TreeGraphBuilder context, final Symbol key) {
        return new Function<Object, Boolean>() {
            @Override
            public Boolean apply(Object next) {
                if (key == nodeIdUpdatedKey) return context.isKeyed(next);
                else if (key == edgeIdUpdatedKey) return context.isExcluded(next);
                else throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Forwards (key, source, consumer) registrations into the registry so the consumer is called
     * once a node for that key is dispatched.
     */
    static ItemEventListener<Object, Object, Consumer<Node2>> registrationListener(final ConsumerRegistry context, final Symbol key) {
        return new ItemEventListener<Object, Object, Consumer<Node2>>() {
            @Override
            public void accept(Object key1, Object source, Consumer<Node2> value) {
                if (key == scheduleDelayedKey) context.register(key1, source, value);
                else throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Routes a (label, item) pair to one of the three label event methods, chosen by the symbol;
     * an unknown symbol throws on accept.
     */
    static BiConsumer<Binding, Object> labelEventHandler(final TreeGraphBuilder context, final Symbol key) {
        return new BiConsumer<Binding, Object>() {
            @Override
            public void accept(Binding binding, Object key1) {
                if (key == labelAddedKey) context.fireLabelAdded(binding, key1);
                else if (key == labelUpdatedKey) context.fireLabelUpdated(binding, key1);
                else if (key == labelRemovedKey) context.fireLabelRemoved(binding, key1);
                else throw new IllegalArgumentException();
            }
        };
    }


    /**
     * Same as passing null: the graph is a fresh DefaultGraphContext.
     */
    public TreeGraphBuilder() {
        this((Graph) null);
    }

    /**
     * The anonymous callbacks below capture this builder, so they only take effect later, when
     * pending actions call into builderView during build() or update().
     */
    public TreeGraphBuilder(@Nullable Graph graph) {
        this.context = graph != null ? graph : new DefaultGraphContext();

        BindingConfig<TreeGraphBuilder> builderView = new BindingConfig<>();
        builderView.setBuilder(this);
        builderView.setContext(getContext());

        // Resolving a key through removeNode() either returns the node still present in the graph
        // or drops a mapping whose node has left the graph and yields null.
        builderView.setDataFunction(TreeGraphBuilder.removeNodeFunction(this, TreeGraphBuilder.getNodeKey));
        // Enabled means the key was reported in the current update pass; the visible check calls
        // isExcluded(), which returns false for every key.
        builderView.setEnabledCheck(TreeGraphBuilder.exclusionFunction(this, TreeGraphBuilder.nodeIdUpdatedKey));
        builderView.setVisibleCheck(TreeGraphBuilder.exclusionFunction(this, TreeGraphBuilder.edgeIdUpdatedKey));
        // Registrations made through the config go into the consumer registry that the node
        // listeners dispatch.
        builderView.setEventSource(TreeGraphBuilder.registrationListener(consumers, TreeGraphBuilder.scheduleDelayedKey));

        // Label callbacks forward to the label handler chains with the binding and its data item.
        builderView.setOnAppear(TreeGraphBuilder.labelEventHandler(this, TreeGraphBuilder.labelAddedKey));
        builderView.setOnDisappear(TreeGraphBuilder.labelEventHandler(this, TreeGraphBuilder.labelUpdatedKey));
        builderView.setOnChange(TreeGraphBuilder.labelEventHandler(this, TreeGraphBuilder.labelRemovedKey));
        // The content factory and the change factory both raise edge-added; attach raises
        // edge-updated and detach raises edge-removed, each with the edge and its item.
        builderView.setContentFactory(new ItemEventListener<Object, Component2, Object>(){
            @Override
            public void accept(Object parent, Component2 parentNode, Object value) {
                fireEdgeAdded(parentNode, value);
            }            
        });
        builderView.setAttachFactory(new ItemEventListener<Object, Component2, Object>(){
            @Override
            public void accept(Object parent, Component2 parentNode, Object value) {
                fireEdgeUpdated(parentNode, value);
            }            
        });
        builderView.setDetachFactory(new ItemEventListener<Object, Component2, Object>(){
            @Override
            public void accept(Object parent, Component2 parentNode, Object value) {
                fireEdgeRemoved(parentNode, value);
            }            
        });
        builderView.setChangeFactory(new ItemEventListener<Object, Component2, Object>(){
            @Override
            public void accept(Object parent, Component2 parentNode, Object value) {
                fireEdgeAdded(parentNode, value);
            }            
        });

        // Assigned last, once every callback has been set.
        this.builderView = builderView;
    }

    @Nonnull
    public final Graph getContext() {
        return this.context;
    }

    @Nonnull
    public final <TDataItem> NestedLabelBuilder<TDataItem> createNodes2(@Nonnull final Iterable<TDataItem> itemsSource) {
        return createNodesWith(itemsSource, (DataFunction<TDataItem>) null);
    }

    /**
     * Node properties read the graph's node defaults, and the item builder reads its edge
     * defaults, through suppliers on each access, so later changes to the defaults are seen. The
     * returned builder is registered as a source before it is handed back.
     */
    @Nonnull
    public final <TDataItem> NestedLabelBuilder<TDataItem> createNodesWith(@Nonnull final Iterable<TDataItem> itemsSource,
        @Nullable final DataFunction<TDataItem> dataFunction) {
        final NodesSourceBuilder<TDataItem> nodesSourcebuilder = new NodesSourceBuilder<>();
        nodesSourcebuilder.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {

            @Override
            public NodeProperties get() {
                return getContext().getNodeDefaults();
            }

        }));

        // Style defaults come from the graph's edge defaults, not its node defaults.
        final DataItemBuilder<TDataItem> itemBuilder = new DataItemBuilder<>();
        itemBuilder.setContext(new DelegatingStyle(new Supplier<NodeStyleProperties>() {

            @Override
            public NodeStyleProperties get() {
                return getContext().getEdgeDefaults();
            }

        }));

        final NestedLabelBuilder<TDataItem> builder = new NestedLabelBuilder<>(nodesSourcebuilder,
            itemBuilder, dataFunction);

        addNodesSource(itemsSource, builder);

        return builder;
    }

    /**
     * Same as createNodesWith2() with no data function, so properties come from group node
     * defaults.
     */
    @Nonnull
    public final <TDataItem> NestedLabelBuilder<TDataItem> createNodes(
        @Nonnull final Iterable<TDataItem> itemsSource) {
        return createNodesWith2(itemsSource, (DataFunction<TDataItem>) null);
    }

    /**
     * Differs from createNodesWith() in taking node properties from the graph's group node
     * defaults and in setting a filter that accepts every item.
     */
    @Nonnull
    public final <TDataItem> NestedLabelBuilder<TDataItem> createNodesWith2(@Nonnull final Iterable<TDataItem> itemsSource,
        @Nullable final DataFunction<TDataItem> dataFunction) {
        final NodesSourceBuilder<TDataItem> nodesSourcebuilder = new NodesSourceBuilder<>();
        nodesSourcebuilder.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {

            @Override
            public NodeProperties get() {
                return getContext().getGroupNodeDefaults();
            }

        }));

        nodesSourcebuilder.setFilter(new Predicate<TDataItem>() {

            @Override
            public boolean test(TDataItem t) {
                return true;
            }

        });

        final DataItemBuilder<TDataItem> itemBuilder = new DataItemBuilder<>();
        itemBuilder.setContext(new DelegatingStyle(new Supplier<NodeStyleProperties>() {

            @Override
            public NodeStyleProperties get() {
                return getContext().getEdgeDefaults();
            }

        }));

        final NestedLabelBuilder<TDataItem> builder = new NestedLabelBuilder<>(nodesSourcebuilder,
            itemBuilder, dataFunction);

        addNodesSource(itemsSource, builder);

        return builder;
    }

    /**
     * Only appends; nothing is created until the next build() or update().
     */
    public final <TDataItem> void addNodesSource(@Nonnull Iterable<TDataItem> itemsSource,
        @Nonnull NestedLabelBuilder<TDataItem> builder) {
        nodesSources.add(new ItemBindingSource(builder, itemsSource));
    }

    /**
     * Finds the registered source by identity with the given builder and replaces its items for
     * the next pass. Throws an invalid-argument error when the builder was never registered here.
     */
    public final <TDataItem> void setNodesSourceItems(@Nonnull final LabelBuilderBase<TDataItem> nodesSource,
        @Nonnull final Iterable<TDataItem> items) {
        final ItemBindingSource source = (ItemBindingSource) Stream2.firstMatchOrNull(nodesSources, new Function<Lifecycle, Boolean>() {
            @Override
            public Boolean apply(Lifecycle t) {
                if (!(t instanceof ItemBindingSource)) return false;
                return ((ItemBindingSource) t).binder == nodesSource;
            }
        });
        if (source == null)
            throw Errors.invalidArgument("nodesSource not part of this GraphBuilder", "nodesSource");
        source.items = items;
    }

    @Nonnull
    public Graph build() {
        // A fresh stack, and cleared mappings and registry, make build() start from nothing; nodes
        // already in the graph are not removed here.
        pendingActions = new ArrayList<>();
        nodesByKey.clear();
        keysByNode.clear();
        nodesByItem = null;
        consumers.clearAll();

        // collect all nodes and edges
        runCreateNodes();

        // run delayed actions
        runPendingActions();

        // Runs only after the stack has drained, so waiting consumers have had every chance to be
        // dispatched during this pass.
        consumers.clearKeys();

        builderView.runPending();

        // If any step above throws, built stays false and the next update() runs a full build()
        // again.
        built = true;
        return getContext();
    }

    /**
     * Performs a complete update of the graph given the current source data. If this is the first
     * run, this method is equivalent to invoking {@link #build}.
     */
    public void update() {
        if (!built) {
            build();
            return;
        }

        // Unlike build(), nodesByKey and keysByNode are kept so that listeners can match reported
        // keys to existing nodes.
        pendingActions = new ArrayList<>();
        consumers.clearAll();

        // collect all nodes and edges
        runUpdateNodes();

        // run delayed actions
        runPendingActions();

        consumers.clearKeys();

        // Must run after all actions have finished, because only then does keyedItems hold every
        // key reported in this pass; any key missing from it is treated as stale.
        removeStaleNodes();

        // Cleared so the next pass starts with no reported keys.
        keyedItems.clear();

        builderView.runPending();
    }

    /**
     * Returns the node the given id was bound to after the latest {@link #update()}.
     *
     * @param key The key of the item to find in the mapping.
     */
    @Nullable
    public <TId> Node2 findNodeById(@Nonnull final TId key) {
        // MapUtils.lookup fills the holder and reports whether the key was present; an absent key
        // yields null.
        final Holder<Node2> node = new Holder<>();
        return MapUtils.lookup(nodesByKey, key, node) ? node.value : null;
    }

    /**
     * Returns the node the given item was mapped to after the latest {@link #update()}.
     */
    @Nullable
    public <TDataItem> Node2 getNodeForItem(@Nonnull final TDataItem item) {
        final String token = LabelBuilderBase.getToken();
        final Holder<Node2> node = new Holder<>();
        // The reverse index is built from keysByNode on first use; from then on registerNode() and
        // removeFromLookup() keep it current.
        if (nodesByItem == null) {
            nodesByItem = new HashMap<>();
            for (final Map.Entry<Node2, Object> entry : keysByNode.entrySet()) {
                node.value = entry.getKey();
                nodesByItem.put(entry.getValue(), node.value);
                if (token == null)
                    return null;
            }
        }

        // Looks up the data item in the reverse index; an item that is not mapped yields null.
        return MapUtils.lookup(nodesByItem, item, node) ? node.value : null;
    }

    /**
     * Returns the item mapped to the given node after the latest {@link #update()}.
     *
     * @param node The node to retrieve the item for.
     */
    @Nullable
    public Object getItemForNode(@Nonnull final Node2 node) {
        final Holder<Object> item = new Holder<>();
        // Returns the data item stored by the listeners for this node, or null if the node is not
        // mapped.
        return MapUtils.lookup(keysByNode, node, item) ? item.value : null;
    }

    /**
     * Returns the source data item for the given edge.
     *
     * @param edge The edge to retrieve the item for.
     */
    @Nullable
    public Object getItemForEdge(@Nonnull final Component2 edge) {
        // An edge has no mapping of its own: its item is the item of its target node, looked up in
        // keysByNode.
        final Node2 node = ControlFlags.getTargetNode(edge);
        final Holder<Object> item = new Holder<>();
        return MapUtils.lookup(keysByNode, node, item) ? item.value : null;
    }

    /**
     * Drains the stack last-in-first-out, so actions queued by an action run before older ones.
     * The counter starts at 4 * 1024 * 1024 = 4194304 and drops by one per pop; the pop that would
     * bring it to zero throws instead, so at most 4194303 actions run in one pass. When the stack
     * is empty the registry is flushed, and the loop ends only if that queued nothing new.
     */
    private void runPendingActions() {
        final String token = LabelBuilderBase.getToken();
        int counter = 4 * 1024 * 1024;
        while (true) {
            int remaining;
            if (pendingActions.size() > 0) {
                counter -= 1;
                remaining = counter;
                if (token != null) {
                    if (remaining == 0)
                        throw new IllegalStateException("Recursion limit reached.");

                    // Removing the last element makes the list a stack.
                    final Consumer<BindingConfig<TreeGraphBuilder>> action = pendingActions.get(pendingActions.size() - 1);
                    pendingActions.remove(pendingActions.size() - 1);

                    action.accept(builderView);
                    continue;
                }
            } else {
                // flush the registry; loop again if that queued more actions
                consumers.removeStale();
                remaining = pendingActions.size();
            }
            if (remaining <= 0)
                return;
        }
    }

    /**
     * Only queues one attach action per source; runPendingActions() executes them, last source
     * first.
     */
    private void runCreateNodes() {
        final String token = LabelBuilderBase.getToken();
        for (final Lifecycle source : nodesSources) {
            enqueue(sourceAction(source, createNodesKey));
            if (token == null)
                break;
        }
    }

    /**
     * The update symbol maps to onDetach and the create symbol to onAttach of the source's
     * lifecycle; any other symbol throws when the action runs.
     */
    static Consumer<BindingConfig<TreeGraphBuilder>> sourceAction(final Lifecycle lifecycle, final Symbol key) {
        return new Consumer<BindingConfig<TreeGraphBuilder>>() {
            @Override
            public void accept(BindingConfig<TreeGraphBuilder> value) {
                if (key == updateNodesKey) lifecycle.onDetach(value);
                else if (key == createNodesKey) lifecycle.onAttach(value);
                else
                    throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Same as runCreateNodes() but queues update actions, which call onDetach on each source.
     */
    private void runUpdateNodes() {
        final String token = LabelBuilderBase.getToken();
        for (final Lifecycle source : nodesSources) {
            enqueue(sourceAction(source, updateNodesKey));
            if (token == null)
                break;
        }
    }

    /**
     * Deletes every node whose key was not reported in this pass, together with its edges, and
     * raises the removal events. Iterates over a copy of the entries because nodesByKey is
     * modified inside the loop.
     */
    private void removeStaleNodes() {
        final String token = LabelBuilderBase.getToken();
        for (final Map.Entry<Object, Node2> entry : Stream2.copyToList(nodesByKey.entrySet())) {
            final Object key = entry.getKey();
            final Node2 node = entry.getValue();
            if (!keyedItems.contains(key)) {
                // The node's data item, used as the payload for its own removal events.
                final Object obj = keysByNode.get(node);

                removal:
                {
                    // Graph removal happens only if the node is still in the graph; the mappings
                    // and the node-removed event are handled either way.
                    if (context.containsItem((EditableItem) node)) {
                        // The first outgoing edge is removed and reported with this node's item.
                        final Component2 firstOutgoingEdge = Stream2.firstOrNull(ControlFlags.getOutgoingEdges(context, node));
                        if (firstOutgoingEdge != null)
                            removeEdge(firstOutgoingEdge, obj);

                        // Incoming edges are copied because removing one changes the graph's edge
                        // collection. Each is reported with the item of the node that owns its
                        // tail.
                        for (final Component2 incomingEdge : Stream2.copyToList(ControlFlags.getIncomingEdges(context, (Endpoint) node))) {
                            removeEdge(incomingEdge, keysByNode.get((Node2) incomingEdge.getTail().getOwner()));
                            if (token == null)
                                break removal;
                        }
                        // The node is removed only after its edges.
                        context.removeItem((EditableItem) node);
                    }

                    nodesByKey.remove(key);
                    // Fired before the keysByNode entry is dropped, so handlers can still call
                    // getItemForNode() for this node.
                    fireNodeRemoved(node, obj);

                    keysByNode.remove(node);
                }
                removeFromLookup(obj);
            }
            if (token == null)
                break;
        }
    }

    /**
     * A no-op while the reverse index has not been built.
     */
    private void removeFromLookup(final Object key) {
        if (nodesByItem != null)
            nodesByItem.remove(key);
    }

    /**
     * The edge-removed event fires even when the edge is no longer in the graph; only the graph
     * removal is conditional.
     */
    private void removeEdge(Component2 edge, Object key) {
        if (context.containsItem((EditableItem) edge))
            context.removeItem((EditableItem) edge);
        fireEdgeRemoved(edge, key);
    }

    /**
     * Precondition: build() or update() has created pendingActions. The action runs later in the
     * LIFO drain, not here.
     */
    final void enqueue(final Consumer<BindingConfig<TreeGraphBuilder>> action) {
        pendingActions.add(action);
    }

    /**
     * Listener for nodes created in a build. It records both mappings, updates the reverse index,
     * wakes consumers waiting on this key and raises node-added. It then queues builder.fireAdded,
     * which runs after the current action returns. It does not add the key to keyedItems.
     */
    final <T> ItemEventListener<Object, Node2, Object> createNodeListener(final NestedLabelBuilder<T> builder) {
        return new ItemEventListener<Object, Node2, Object>() {
            @Override
            public void accept(Object key, Node2 node, Object item) {
                // The holders give the queued anonymous action its captured node and item.
                final Holder<Object> item2 = new Holder<>(item);
                final Holder<Node2> node2 = new Holder<>(node);
                nodesByKey.put(key, node2.value);
                keysByNode.put(node2.value, item2.value);
                registerNode(item2.value, node2.value, null);
                consumers.dispatch(key, node2.value);
                fireNodeAdded(node2.value, item2.value);
                enqueue(new Consumer<BindingConfig<TreeGraphBuilder>>() {
                    @Override
                    public void accept(BindingConfig<TreeGraphBuilder> value) {
                        builder.fireAdded(value, node2.value, item2.value);
                    }
                });
            }
        };

    }

    /**
     * Keeps the reverse index in step with keysByNode. Example: if a node's item changes from A to
     * B, entry A is removed and B is mapped to the node. Passing a null oldItem removes nothing.
     */
    private void registerNode(final Object item, final Node2 node, final Object oldItem) {
        if (nodesByItem == null)
            return;
        if (oldItem != null)
            nodesByItem.remove(oldItem);
        nodesByItem.put(item, node);
    }

    /**
     * Same steps as createNodeListener(), but the key is also recorded in keyedItems, so
     * removeStaleNodes() keeps this node during an update.
     */
    final <T> ItemEventListener<Object, Node2, Object> createKeyedNodeListener(final NestedLabelBuilder<T> builder) {
        return new ItemEventListener<Object, Node2, Object>() {
            @Override
            public void accept(Object key, Node2 node, Object item) {
                final Holder<Object> item2 = new Holder<>(item);
                final Holder<Node2> node2 = new Holder<>(node);
                nodesByKey.put(key, node2.value);
                keysByNode.put(node2.value, item2.value);
                registerNode(item2.value, node2.value, null);
                keyedItems.add(key);

                consumers.dispatch(key, node2.value);

                fireNodeAdded(node2.value, item2.value);
                enqueue(new Consumer<BindingConfig<TreeGraphBuilder>>() {
                    @Override
                    public void accept(BindingConfig<TreeGraphBuilder> value) {
                        builder.fireAdded(value, node2.value, item2.value);
                    }
                });
            }
        };
    }

    /**
     * Listener for nodes reported during an update. The previous item is read before keysByNode is
     * overwritten so the reverse index can drop its old entry. The key is marked as reported, and
     * node-updated is raised instead of node-added.
     */
    final <T> ItemEventListener<Object, Node2, Object> createUpdateNodeListener(final NestedLabelBuilder<T> builder) {
        return new ItemEventListener<Object, Node2, Object>() {
            @Override
            public void accept(Object key, Node2 node, Object item) {
                final Holder<Object> item2 = new Holder<>(item);
                final Holder<Node2> node2 = new Holder<>(node);
                nodesByKey.put(key, node2.value);
                final Object oldItem = keysByNode.get(node2.value);
                keysByNode.put(node2.value, item2.value);
                registerNode(item2.value, node2.value, oldItem);
                keyedItems.add(key);

                consumers.dispatch(key, node2.value);

                fireNodeUpdated(node2.value, item2.value);
                enqueue(new Consumer<BindingConfig<TreeGraphBuilder>>() {
                    @Override
                    public void accept(BindingConfig<TreeGraphBuilder> value) {
                        builder.fireUpdated(value, node2.value, item2.value);
                    }
                });
            }
        };
    }

    /**
     * Returns null when the key is unknown. Returns the node unchanged while the graph still
     * contains it. Otherwise it drops the key and item mappings, fires node-removed with the old
     * item, and returns null.
     */
    final Node2 removeNode(final Object key) {
        final Holder<Node2> node = new Holder<>();
        if (!MapUtils.lookup(nodesByKey, key, node))
            return null;

        if (context.containsItem((EditableItem) node.value)) {
            return node.value;
        }

        nodesByKey.remove(key);
        final Object oldItem = keysByNode.get(node.value);
        fireNodeRemoved(node.value, oldItem);

        keysByNode.remove(node.value);
        removeFromLookup(oldItem);
        return null;
    }

    private boolean isKeyed(final Object key) {
        return keyedItems.contains(key);
    }

    /**
     * Returns false for every key.
     */
    private boolean isExcluded(final Object key) {
        return false;
    }

    /**
     * Each add or remove replaces the chain field with the result of ArrayUtil applied to a
     * wrapped listener; the fire methods skip the call while the field is null.
     */
    public final void addNodeAddedHandler(@Nonnull ChangeListener<MappedItem<Node2, Object>> value) {
        nodeAddedHandlers = ArrayUtil.add(nodeAddedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeNodeAddedHandler(@Nonnull ChangeListener<MappedItem<Node2, Object>> value) {
        nodeAddedHandlers = ArrayUtil.remove(nodeAddedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void addNodeUpdatedHandler(@Nonnull ChangeListener<MappedItem<Node2, Object>> value) {
        nodeUpdatedHandlers = ArrayUtil.add(nodeUpdatedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeNodeUpdatedHandler(@Nonnull ChangeListener<MappedItem<Node2, Object>> value) {
        nodeUpdatedHandlers = ArrayUtil.remove(nodeUpdatedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void addNodeRemovedHandler(@Nonnull ChangeListener<MappedItem<Node2, Object>> value) {
        nodeRemovedHandlers = ArrayUtil.add(nodeRemovedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeNodeRemovedHandler(@Nonnull ChangeListener<MappedItem<Node2, Object>> value) {
        nodeRemovedHandlers = ArrayUtil.remove(nodeRemovedHandlers, ChangeListener.ListenerChain.of(value));
    }

    /**
     * Handler chains stay null until a handler is added. Each event kind has its own chain, so
     * adding a node handler does not affect edge or label events.
     */
    private ChangeListener.ListenerChain<MappedItem<Node2, Object>> nodeAddedHandlers;
    private ChangeListener.ListenerChain<MappedItem<Node2, Object>> nodeUpdatedHandlers;
    private ChangeListener.ListenerChain<MappedItem<Node2, Object>> nodeRemovedHandlers;
    private ChangeListener.ListenerChain<MappedItem<Component2, Object>> edgeAddedHandlers;
    private ChangeListener.ListenerChain<MappedItem<Component2, Object>> edgeUpdatedHandlers;
    private ChangeListener.ListenerChain<MappedItem<Component2, Object>> edgeRemovedHandlers;
    private ChangeListener.ListenerChain<MappedItem<Binding, Object>> labelAddedHandlers;
    private ChangeListener.ListenerChain<MappedItem<Binding, Object>> labelUpdatedHandlers;
    private ChangeListener.ListenerChain<MappedItem<Binding, Object>> labelRemovedHandlers;


    public final void addEdgeAddedHandler(@Nonnull final ChangeListener<MappedItem<Component2, Object>> value) {
        edgeAddedHandlers = ArrayUtil.add(edgeAddedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeEdgeAddedHandler(@Nonnull final ChangeListener<MappedItem<Component2, Object>> value) {
        edgeAddedHandlers = ArrayUtil.remove(edgeAddedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void addEdgeUpdatedHandler(@Nonnull final ChangeListener<MappedItem<Component2, Object>> value) {
        edgeUpdatedHandlers = ArrayUtil.add(edgeUpdatedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeEdgeUpdatedHandler(@Nonnull final ChangeListener<MappedItem<Component2, Object>> value) {
        edgeUpdatedHandlers = ArrayUtil.remove(edgeUpdatedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void addEdgeRemovedHandler(@Nonnull final ChangeListener<MappedItem<Component2, Object>> value) {
        edgeRemovedHandlers = ArrayUtil.add(edgeRemovedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeEdgeRemovedHandler(@Nonnull final ChangeListener<MappedItem<Component2, Object>> value) {
        edgeRemovedHandlers = ArrayUtil.remove(edgeRemovedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void addLabelAddedHandler(@Nonnull final ChangeListener<MappedItem<Binding, Object>> value) {
        labelAddedHandlers = ArrayUtil.add(labelAddedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeLabelAddedHandler(@Nonnull final ChangeListener<MappedItem<Binding, Object>> value) {
        labelAddedHandlers = ArrayUtil.remove(labelAddedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void addLabelUpdatedHandler(@Nonnull final ChangeListener<MappedItem<Binding, Object>> value) {
        labelUpdatedHandlers = ArrayUtil.add(labelUpdatedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeLabelUpdatedHandler(@Nonnull final ChangeListener<MappedItem<Binding, Object>> value) {
        labelUpdatedHandlers = ArrayUtil.remove(labelUpdatedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void addLabelRemovedHandler(@Nonnull final ChangeListener<MappedItem<Binding, Object>> value) {
        labelRemovedHandlers = ArrayUtil.add(labelRemovedHandlers, ChangeListener.ListenerChain.of(value));
    }

    public final void removeLabelRemovedHandler(@Nonnull final ChangeListener<MappedItem<Binding, Object>> value) {
        labelRemovedHandlers = ArrayUtil.remove(labelRemovedHandlers, ChangeListener.ListenerChain.of(value));
    }

    /**
     * Sends this builder as sender and a MappedItem holding the graph, the node and its data item;
     * nothing happens when no handler is registered.
     */
    protected void fireNodeAdded(@Nonnull final Node2 node, @Nonnull final Object ownerDataItem) {
        if (nodeAddedHandlers != null) {
            nodeAddedHandlers.onChanged(this, new MappedItem<Node2, Object>(context, node, ownerDataItem));
        }
    }

    protected void fireNodeUpdated(@Nonnull final Node2 node, @Nonnull final Object ownerDataItem) {
        if (nodeUpdatedHandlers != null) {
            nodeUpdatedHandlers.onChanged(this, new MappedItem<Node2, Object>(context, node, ownerDataItem));
        }
    }

    protected void fireNodeRemoved(@Nonnull final Node2 node, @Nonnull final Object ownerDataItem) {
        if (nodeRemovedHandlers != null) {
            nodeRemovedHandlers.onChanged(this, new MappedItem<Node2, Object>(context, node, ownerDataItem));
        }
    }

    /**
     * Same pattern for edges: the payload is the graph, the edge and the data item passed in by
     * the caller.
     */
    protected void fireEdgeAdded(@Nonnull final Component2 edge, @Nonnull final Object ownerDataItem) {
        if (edgeAddedHandlers != null) {
            edgeAddedHandlers.onChanged(this, new MappedItem<Component2, Object>(context, edge, ownerDataItem));
        }
    }

    protected void fireEdgeUpdated(@Nonnull final Component2 edge, @Nonnull final Object ownerDataItem) {
        if (edgeUpdatedHandlers != null) {
            edgeUpdatedHandlers.onChanged(this, new MappedItem<Component2, Object>(context, edge, ownerDataItem));
        }
    }

    protected void fireEdgeRemoved(@Nonnull final Component2 edge, @Nonnull final Object ownerDataItem) {
        if (edgeRemovedHandlers != null) {
            edgeRemovedHandlers.onChanged(this, new MappedItem<Component2, Object>(context, edge, ownerDataItem));
        }
    }

    /**
     * Same pattern for labels, with the label binding as the mapped element.
     */
    protected void fireLabelAdded(@Nonnull final Binding label, @Nonnull final Object ownerDataItem) {
        if (labelAddedHandlers != null) {
            labelAddedHandlers.onChanged(this, new MappedItem<Binding, Object>(context, label, ownerDataItem));
        }
    }

    protected void fireLabelUpdated(@Nonnull final Binding label, @Nonnull final Object ownerDataItem) {
        if (labelUpdatedHandlers != null) {
            labelUpdatedHandlers.onChanged(this, new MappedItem<Binding, Object>(context, label, ownerDataItem));
        }
    }

    protected void fireLabelRemoved(@Nonnull final Binding label, @Nonnull final Object ownerDataItem) {
        if (labelRemovedHandlers != null) {
            labelRemovedHandlers.onChanged(this, new MappedItem<Binding, Object>(context, label, ownerDataItem));
        }
    }
}
