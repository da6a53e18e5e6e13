/*
 * Keeps a selection split across five typed FilterableSets and presents them as one model. The
 * constructor nests the stores' item collections into ChangeObservables whose root,
 * selectionComposite, backs the count and iteration and relays add and remove events to registered
 * listeners as LockableItem changes. setGraph gives each store a graph-containment filter and
 * registers removal listeners on the graph, first dropping the previous graph's filters and
 * listeners. contains, setSelected and clear dispatch by runtime type to the matching store.
 */
package app.view;

import app.util.Attributes;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphEvent;
import app.binding.GraphNode;
import app.binding.ItemBinding;
import app.binding.EdgeEventArgs;
import app.binding.Node2;
import app.binding.PortEvent;
import app.binding.TypedEntry;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.ChangeObservable;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ItemEvent;
import app.util.QueryIterable;
import app.util.Symbol;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SelectionBinder implements ElementModel, QueryIterable<EditableItem> {

    /**
     * Null while no graph is attached. It is changed only through setGraph, which the constructor
     * also calls.
     */
    private Graph graph;
    private final FilterableSet<Binding> bendStore;
    /**
     * Field initializers run before the constructor body, so createEdgeStore and createNodeStore
     * are called before any subclass field is set. An override must not depend on subclass state.
     */
    private final FilterableSet<Component2> edgeStore = createEdgeStore();
    private final FilterableSet<Node2> nodeStore = createNodeStore();
    private final FilterableSet<Endpoint2> portStore;
    private final FilterableSet<GraphNode> labelStore;
    /**
     * Root of the nested observables. getCount and iterator2 read from it, and the two selection
     * handlers are registered on it.
     */
    private final ChangeObservable<EditableItem> selectionComposite;

    /**
     * These symbols serve only as identity keys. Every handler and filter below compares its key
     * with ==, so callers must pass these exact static fields.
     */
    static final Symbol selectionComposite_ItemAddedKey = Symbol.intern("com.yworks.yfiles.view.GraphSelection#selectionComposite_ItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IModelItem>");
    static final Symbol selectionComposite_ItemRemovedKey = Symbol.intern("com.yworks.yfiles.view.GraphSelection#selectionComposite_ItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IModelItem>");

    static final Symbol removedBendHandlerKey = Symbol.intern("com.yworks.yfiles.view.DefaultSelectionModel#ItemRemovedFromDomainHandler(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.BendEventArgs");
    static final Symbol removedEdgeHandlerKey = Symbol.intern("com.yworks.yfiles.view.DefaultSelectionModel#ItemRemovedFromDomainHandler(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.EdgeEventArgs");
    static final Symbol removedNodeHandlerKey = Symbol.intern("com.yworks.yfiles.view.DefaultSelectionModel#ItemRemovedFromDomainHandler(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.NodeEventArgs");
    static final Symbol removedLabelHandlerKey = Symbol.intern("com.yworks.yfiles.view.DefaultSelectionModel#ItemRemovedFromDomainHandler(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.LabelEventArgs");
    static final Symbol removedPortHandlerKey = Symbol.intern("com.yworks.yfiles.view.DefaultSelectionModel#ItemRemovedFromDomainHandler(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.PortEventArgs");

    static final Symbol containsNodeKey = Symbol.intern("com.yworks.yfiles.graph.IGraph#Contains(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.INode");
    static final Symbol containsEdgeKey = Symbol.intern("com.yworks.yfiles.graph.IGraph#Contains(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IEdge");
    static final Symbol containsBendKey = Symbol.intern("com.yworks.yfiles.graph.IGraph#Contains(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IBend");
    static final Symbol containsLabelKey = Symbol.intern("com.yworks.yfiles.graph.IGraph#Contains(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.ILabel");
    static final Symbol containsPortKey = Symbol.intern("com.yworks.yfiles.graph.IGraph#Contains(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IPort");

    /**
     * Builds the chain registered on the composite root. The listener routes by key: the removed
     * key goes to fireSelectionRemoved, the added key to fireSelectionAdded, and any other key
     * throws IllegalArgumentException when an event arrives.
     */
    static ListenerChain<ItemEvent<EditableItem>> createSelectionHandler(final SelectionBinder binder, final Symbol key) {
        return new ListenerChain<ItemEvent<EditableItem>>(binder, key, new ChangeListener<ItemEvent<EditableItem>>() {
            @Override
            public void onChanged(Object sender, ItemEvent<EditableItem> event) {
                if (key == selectionComposite_ItemRemovedKey) {
                    binder.fireSelectionRemoved(sender, event);
                    return;
                }
                if (key == selectionComposite_ItemAddedKey) {
                    binder.fireSelectionAdded(sender, event);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * Creates a selection with no graph, so the stores stay unfiltered and no graph listeners are
     * registered.
     */
    public SelectionBinder() {
        this(null);
    }

    /**
     * The nested ChangeObservables are built with raw types, which is the reason the unchecked
     * warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    public SelectionBinder(@Nullable Graph graph) {
        // These three stores are created in the body, after the field-initialized node and edge
        // stores. All five must exist before the observables below read their item collections.
        bendStore = createBendStore();
        portStore = createPortStore();
        labelStore = createLabelStore();
        // Nesting: ports with bends, then that pair with labels, and nodes with edges. The root
        // joins both branches, so it spans all five stores.
        final ChangeObservable portBendChange = ChangeObservable.create(Endpoint2.class, Binding.class, portStore.getItems(), bendStore.getItems());
        final ChangeObservable labelLevelChange = ChangeObservable.create(EditableItem.class, GraphNode.class, portBendChange, labelStore.getItems());
        final ChangeObservable nodeEdgeChange = ChangeObservable.create(Node2.class, Component2.class, nodeStore.getItems(), edgeStore.getItems());
        selectionComposite = ChangeObservable.create(EditableItem.class, EditableItem.class, nodeEdgeChange, labelLevelChange);
        selectionComposite.addItemAddedHandler(createSelectionHandler(this, selectionComposite_ItemAddedKey));
        selectionComposite.addItemRemovedHandler(createSelectionHandler(this, selectionComposite_ItemRemovedKey));
        // Runs last because it installs filters on stores that must already exist. With a null
        // argument it only stores null.
        setGraph(graph);
    }

    private void fireSelectionAdded(Object o, ItemEvent<EditableItem> event) {
        // Additions become a LockableItem flagged true and removals one flagged false. The
        // original sender is dropped, and listeners see this binder as the sender.
        fireSelectionChanged(new LockableItem<EditableItem>(event.getValue(), true));
    }

    private void fireSelectionRemoved(Object o, ItemEvent<EditableItem> event) {
        fireSelectionChanged(new LockableItem<EditableItem>(event.getValue(), false));
    }

    /**
     * Does nothing until addListener has been called once, since selectionListeners starts as
     * null.
     */
    protected void fireSelectionChanged(@Nonnull LockableItem<EditableItem> change) {
        if (selectionListeners != null) {
            selectionListeners.onChanged(this, change);
        }
    }

    /**
     * Protected factory hooks for the five stores. Each must return a non-null set, because the
     * constructor uses the result right away.
     */
    @Nonnull
    protected FilterableSet<Endpoint2> createPortStore() {
        return new FilterableSet<>();
    }

    @Nonnull
    protected FilterableSet<GraphNode> createLabelStore() {
        return new FilterableSet<>();
    }

    @Nonnull
    protected FilterableSet<Binding> createBendStore() {
        return new FilterableSet<>();
    }

    @Nonnull
    protected FilterableSet<Node2> createNodeStore() {
        return new FilterableSet<>();
    }

    @Nonnull
    protected FilterableSet<Component2> createEdgeStore() {
        return new FilterableSet<>();
    }

    /**
     * Each accessor returns the live store field itself. labelSelection hands out the Component2
     * store, edgeSelection the Binding store and bendSelection the GraphNode store.
     */
    @Override
    public final ItemModel<Node2> nodeSelection() {
        return nodeStore;
    }

    @Override
    public final ItemModel<Component2> labelSelection() {
        return edgeStore;
    }

    @Override
    public final ItemModel<Binding> edgeSelection() {
        return bendStore;
    }

    @Override
    public final ItemModel<Endpoint2> portSelection() {
        return portStore;
    }

    @Override
    public final ItemModel<GraphNode> bendSelection() {
        return labelStore;
    }

    /**
     * Types are tested in a fixed order: Node2, Component2, GraphNode, Binding, Endpoint2. An item
     * matching several types is looked up only in the first matching store. Null or any other type
     * returns false.
     */
    @Override
    public boolean contains(EditableItem item) {
        if (item instanceof Node2) {
            return nodeStore.contains((Node2) item);
        }
        if (item instanceof Component2) {
            return edgeStore.contains((Component2) item);
        }
        if (item instanceof GraphNode) {
            return labelStore.contains((GraphNode) item);
        }
        if (item instanceof Binding) {
            return bendStore.contains((Binding) item);
        }
        if (item instanceof Endpoint2) {
            return portStore.contains((Endpoint2) item);
        }
        return false;
    }

    /**
     * Uses the same type order as contains. Null matches no instanceof test, so it throws
     * UnsupportedOperationException, as does any unsupported type.
     */
    @Override
    public void setSelected(EditableItem item, boolean selected) {
        if (item instanceof Node2) {
            nodeStore.setSelected((Node2) item, selected);
        } else if (item instanceof Component2) {
            edgeStore.setSelected((Component2) item, selected);
        } else if (item instanceof GraphNode) {
            labelStore.setSelected((GraphNode) item, selected);
        } else if (item instanceof Binding) {
            bendStore.setSelected((Binding) item, selected);
        } else if (item instanceof Endpoint2) {
            portStore.setSelected((Endpoint2) item, selected);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public final int getCount() {
        // Size of the composite root, which covers the items of all five stores.
        return selectionComposite.size();
    }

    /**
     * The five removal-handler factories share one shape. Each wraps a store's onSourceChanged
     * behind an identity check on its key and throws IllegalArgumentException for any other key.
     * This one wraps the GraphNode store and receives ItemBinding events.
     */
    static ListenerChain<ItemBinding> createBendRemovedHandler(final FilterableSet<GraphNode> store, final Symbol key) {
        return new ListenerChain<ItemBinding>(store, key, new ChangeListener<ItemBinding>() {
            @Override
            public void onChanged(Object sender, ItemBinding event) {
                if (key == removedBendHandlerKey) {
                    store.onSourceChanged(sender, event);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    static ListenerChain<EdgeEventArgs> createEdgeRemovedHandler(final FilterableSet<Component2> store, final Symbol key) {
        return new ListenerChain<EdgeEventArgs>(store, key, new ChangeListener<EdgeEventArgs>() {
            @Override
            public void onChanged(Object sender, EdgeEventArgs event) {
                if (key == removedEdgeHandlerKey) {
                    store.onSourceChanged(sender, event);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    static ListenerChain<GraphEvent> createNodeRemovedHandler(final FilterableSet<Node2> store, final Symbol key) {
        return new ListenerChain<GraphEvent>(store, key, new ChangeListener<GraphEvent>() {
            @Override
            public void onChanged(Object sender, GraphEvent event) {
                if (key == removedNodeHandlerKey) {
                    store.onSourceChanged(sender, event);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * This one wraps the Binding store and receives TypedEntry events; setGraph pairs it with the
     * label-removed listener.
     */
    static ListenerChain<TypedEntry> createLabelRemovedHandler(final FilterableSet<Binding> store, final Symbol key) {
        return new ListenerChain<TypedEntry>(store, key, new ChangeListener<TypedEntry>() {
            @Override
            public void onChanged(Object sender, TypedEntry event) {
                if (key == removedLabelHandlerKey) {
                    store.onSourceChanged(sender, event);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    static ListenerChain<PortEvent> createPortRemovedHandler(final FilterableSet<Endpoint2> store, final Symbol key) {
        return new ListenerChain<PortEvent>(store, key, new ChangeListener<PortEvent>() {
            @Override
            public void onChanged(Object sender, PortEvent event) {
                if (key == removedPortHandlerKey) {
                    store.onSourceChanged(sender, event);
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * The five filter factories capture the graph given at creation, so a filter keeps asking that
     * same graph through containsItem. A mismatched key throws only when test runs, not when the
     * filter is built.
     */
    static Predicate<Node2> containsNodeFilter(final Graph graph, final Symbol key) {
        return new Predicate<Node2>() {
            @Override
            public boolean test(Node2 node) {
                if (key == containsNodeKey) {
                    return graph.containsItem((EditableItem) node);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    static Predicate<Component2> containsEdgeFilter(final Graph graph, final Symbol key) {
        return new Predicate<Component2>() {
            @Override
            public boolean test(Component2 edge) {
                if (key == containsEdgeKey) {
                    return graph.containsItem((EditableItem) edge);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Tests GraphNode items, so setGraph installs it on the GraphNode store.
     */
    static Predicate<GraphNode> containsBendFilter(final Graph graph, final Symbol key) {
        return new Predicate<GraphNode>() {
            @Override
            public boolean test(GraphNode graphNode) {
                if (key == containsBendKey) {
                    return graph.containsItem(graphNode);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    /**
     * Tests Binding items, so setGraph installs it on the Binding store.
     */
    static Predicate<Binding> containsLabelFilter(final Graph graph, final Symbol key) {
        return new Predicate<Binding>() {
            @Override
            public boolean test(Binding label) {
                if (key == containsLabelKey) {
                    return graph.containsItem(label);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    static Predicate<Endpoint2> containsPortFilter(final Graph graph, final Symbol key) {
        return new Predicate<Endpoint2>() {
            @Override
            public boolean test(Endpoint2 port) {
                if (key == containsPortKey) {
                    return graph.containsItem(port);
                }
                throw new IllegalArgumentException();
            }
        };
    }

    @Nullable
    public final Graph getGraph() {
        return graph;
    }

    /**
     * Detaches from the old graph, then attaches to the new one. For example, moving from g1 to g2
     * clears every filter, removes five listeners from g1, installs filters that query g2 and adds
     * five listeners to g2. Passing the current graph again detaches and re-attaches it, and
     * passing null only detaches.
     */
    public final void setGraph(@Nullable Graph graph) {
        if (this.graph != null) {
            // Filters are reset to null first, so the stores stop testing membership against the
            // graph being dropped.
            labelStore.setFilter(null);
            edgeStore.setFilter(null);
            nodeStore.setFilter(null);
            bendStore.setFilter(null);
            portStore.setFilter(null);
            // Each removal passes a freshly built chain made from the same store and key that were
            // used when the listener was added.
            this.graph.removeBendRemovedListener(createBendRemovedHandler(labelStore, removedBendHandlerKey));
            this.graph.removeEdgeRemovedListener(createEdgeRemovedHandler(edgeStore, removedEdgeHandlerKey));
            this.graph.removeNodeRemovedListener(createNodeRemovedHandler(nodeStore, removedNodeHandlerKey));
            this.graph.removeLabelRemovedListener(createLabelRemovedHandler(bendStore, removedLabelHandlerKey));
            this.graph.removePortRemovedListener(createPortRemovedHandler(portStore, removedPortHandlerKey));
        }
        // Assigned between detach and attach, so the filters and listeners built below capture the
        // new graph.
        this.graph = graph;
        if (this.graph != null) {
            // Store and filter types must line up: the bend-containment filter takes GraphNode and
            // goes on labelStore, and the label-containment filter takes Binding and goes on
            // bendStore.
            nodeStore.setFilter(containsNodeFilter(this.graph, containsNodeKey));
            edgeStore.setFilter(containsEdgeFilter(this.graph, containsEdgeKey));
            labelStore.setFilter(containsBendFilter(this.graph, containsBendKey));
            bendStore.setFilter(containsLabelFilter(this.graph, containsLabelKey));
            portStore.setFilter(containsPortFilter(this.graph, containsPortKey));
            // Removal listeners are registered after the filters. Each one forwards the graph's
            // removal event to the store it was built with.
            this.graph.addBendRemovedListener(createBendRemovedHandler(labelStore, removedBendHandlerKey));
            this.graph.addEdgeRemovedListener(createEdgeRemovedHandler(edgeStore, removedEdgeHandlerKey));
            this.graph.addNodeRemovedListener(createNodeRemovedHandler(nodeStore, removedNodeHandlerKey));
            this.graph.addLabelRemovedListener(createLabelRemovedHandler(bendStore, removedLabelHandlerKey));
            this.graph.addPortRemovedListener(createPortRemovedHandler(portStore, removedPortHandlerKey));
        }
    }

    @Override
    @Attributes(nullable = false, required = true)
    public final Cursor2<EditableItem> iterator2() {
        // Iterates the composite root, so it walks items from all five stores.
        return CollectionUtils.cursorOf(selectionComposite);
    }

    /**
     * Null until the first addListener. ArrayUtil.add and remove return a new value, which is
     * assigned back each time.
     */
    private ListenerChain<LockableItem<EditableItem>> selectionListeners;

    @Override
    public final void addListener(@Nonnull ChangeListener<LockableItem<EditableItem>> listener) {
        // The listener is wrapped in ListenerChain.of before it is combined with the existing
        // chain; removeListener wraps its argument the same way.
        selectionListeners = ArrayUtil.add(selectionListeners, ListenerChain.of(listener));
    }

    @Override
    public final void removeListener(@Nonnull ChangeListener<LockableItem<EditableItem>> listener) {
        selectionListeners = ArrayUtil.remove(selectionListeners, ListenerChain.of(listener));
    }

    @Override
    public final void clear() {
        // Clears every store in turn. Nothing is cleared through the composite root.
        nodeStore.clear();
        edgeStore.clear();
        portStore.clear();
        bendStore.clear();
        labelStore.clear();
    }
}
