/*
 * Turns data items into nodes placed under parent nodes. Each item's key comes from the label
 * filter, or the item is its own key, and its parent key comes from the key function. The parent
 * key is looked up through the config's data function, the node builder builds the node, and a
 * listener is told about it. If the parent does not exist yet, creation is deferred through the
 * config's event source until it appears. applyEntries only creates nodes, while applyEach also
 * updates nodes that already exist for a key.
 */
package app.binding2;

import app.binding.Graph;
import app.binding.ItemEventListener;
import app.binding.Node2;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LabelBuilderBase<TDataItem> {
    private NodesSourceBuilder<TDataItem> nodeBuilder;
    /**
     * Maps an item to its own key; when this is null, the item itself is the key.
     */
    private DataFunction<TDataItem> labelFilter;
    /**
     * Maps an item to the key of its parent; when this is null, or it returns null, the item has
     * no parent.
     */
    private Function<TDataItem, Object> keyFunction;
    private static String token;

    static {
        if (getToken() == null) {
            setToken("N6JzHc");
        }
    }

    public LabelBuilderBase(@Nonnull NodesSourceBuilder<TDataItem> builder) {
        this(builder, (DataFunction) null);
    }

    public LabelBuilderBase(@Nonnull NodesSourceBuilder<TDataItem> builder, @Nullable DataFunction<TDataItem> filter) {
        this.setNodeBuilder(builder);
        this.setLabelFilter(filter);
    }

    @Nonnull
    public final NodesSourceBuilder<TDataItem> getNodeBuilder() {
        return this.nodeBuilder;
    }

    public final void setNodeBuilder(@Nonnull NodesSourceBuilder<TDataItem> builder) {
        this.nodeBuilder = builder;
    }

    @Nullable
    public final DataFunction<TDataItem> getLabelFilter() {
        return this.labelFilter;
    }

    public final void setLabelFilter(@Nullable DataFunction<TDataItem> filter) {
        this.labelFilter = filter;
    }

    @Nullable
    public final Function<TDataItem, Object> getKeyFunction() {
        return this.keyFunction;
    }

    public final void setKeyFunction(@Nullable Function<TDataItem, Object> function) {
        this.keyFunction = function;
    }

    @Nullable
    protected Object computeKey(@Nonnull TDataItem item) {
        // Returns null when no key function is set, and the apply methods treat that as a root
        // item that needs no parent lookup.
        return LabelItems.applyOrNull(this.getKeyFunction(), item);
    }

    private Iterable<Map.Entry<Object, TDataItem>> entriesOf(Iterable<TDataItem> iterable) {
        return LabelItems.keyedEntries(iterable, this.getLabelFilter());
    }

    <TBuilder> void applyEntries(BindingConfig<TBuilder> config, Iterable<TDataItem> iterable, ItemEventListener<Object, Node2, Object> addedListener, ItemEventListener<Object, Node2, Object> updatedListener) {
        String s = getToken();
        final ItemEventListener effectiveUpdated = updatedListener != null ? updatedListener : new ItemEventListener<Object, Node2, Object>() {
            public void accept(Object key, Node2 node, Object item) {
            }
        };
        Iterable<Map.Entry<Object, TDataItem>> entries = entriesOf(iterable);
        config.registerItemListeners(getNodeBuilder());
        for (Map.Entry<Object, TDataItem> next : entries) {
            Object key = next.getKey();
            final TDataItem value = next.getValue();
            Object parentKey = computeKey(value);
            Node2 parentNode = null;
            if (parentKey != null) {
                // A null result means the parent node has not been created yet, so applyEntry
                // defers.
                parentNode = config.getDataFunction().apply(parentKey);
            }
            applyEntry(config, value, key, parentKey, parentNode, addedListener, effectiveUpdated);
            if (s == null) {
                return;
            }
        }
    }

    <TBuilder> void applyEntry(final BindingConfig<TBuilder> config, final TDataItem item, final Object key, Object parentKey, Node2 parentNode, final ItemEventListener<Object, Node2, Object> addedListener, ItemEventListener<Object, Node2, Object> updatedListener) {
        String s = getToken();
        // Roots and items whose parent already exists are built at once, and roots get a null
        // parent.
        if (parentKey == null || parentNode != null) {
            invokeLabel(config.getContext(), addedListener, parentNode, item, key);
            return;
        }
        // Defer until the parent with the given key has been created.
        config.getEventSource().accept(key, parentKey, new Consumer<Node2>() {
            public void accept(Node2 resolvedParent) {
                LabelBuilderBase.this.invokeLabel(config.getContext(), addedListener, resolvedParent, item, key);
            }
        });
        if (s == null) {
            invokeLabel(config.getContext(), addedListener, parentNode, item, key);
        }
    }

    private void invokeLabel(Graph graph, ItemEventListener<Object, Node2, Object> listener, Node2 parentNode, TDataItem item, Object key) {
        // The node builder creates the node for the item under the given parent (null for a root)
        // in the graph from the config's context. The listener then receives key, node and item in
        // that order.
        listener.accept(key, getNodeBuilder().nodeFor(graph, parentNode, item), item);
    }

    <TBuilder> void applyEach(final BindingConfig<TBuilder> config, Iterable<TDataItem> iterable, ItemEventListener<Object, Node2, Object> addedListener, final ItemEventListener<Object, Node2, Object> updatedListener) {
        config.registerItemListeners(getNodeBuilder());
        String s = getToken();
        String str = s;
        Iterator<Map.Entry<Object, TDataItem>> it = entriesOf(iterable).iterator();
        while (it.hasNext()) {
            Map.Entry<Object, TDataItem> next = it.next();
            final Object key = next.getKey();
            final TDataItem value = next.getValue();
            // Whether a node already exists for this key decides, in applyLabel, between updating
            // it and creating a new one.
            final Node2 node = config.getDataFunction().apply(key);
            Object parentKey = computeKey(value);
            Node2 parentNode = null;
            if (parentKey != null) {
                parentNode = config.getDataFunction().apply(parentKey);
            }
            // Example: the key function gives parent key P, but no node for P exists yet. The
            // label is applied later when P resolves, using the node for the item's own key that
            // was captured here, not looked up again.
            if (parentKey != null && parentNode == null) {
                config.getEventSource().accept(key, parentKey, new Consumer<Node2>() {
                    public void accept(Node2 resolvedParent) {
                        LabelBuilderBase.this.applyLabel(config, addedListener, updatedListener, node, resolvedParent, value, key);
                    }
                });
                if (str == null) {
                    applyLabel(config, addedListener, updatedListener, node, parentNode, value, key);
                }
            } else {
                applyLabel(config, addedListener, updatedListener, node, parentNode, value, key);
            }
            if (str == null) {
                break;
            }
        }
    }

    final <TBuilder> void applyLabel(BindingConfig<TBuilder> config, ItemEventListener<Object, Node2, Object> addedListener, ItemEventListener<Object, Node2, Object> updatedListener, Node2 node, Node2 parentNode, TDataItem item, Object key) {
        String s = getToken();
        // A node already bound to this key is updated instead of a new node being created.
        if (node != null) {
            applyLabelChange(config, updatedListener, node, parentNode, item, key);
            if (s != null) {
                return;
            }
        }
        invokeLabel(config.getContext(), addedListener, parentNode, item, key);
    }

    private <TBuilder> void applyLabelChange(BindingConfig<TBuilder> config, ItemEventListener<Object, Node2, Object> listener, Node2 node, Node2 parentNode, TDataItem item, Object key) {
        // When the enabled check rejects the key, the node builder first unlinks the node from its
        // parent. The update listener is notified in both cases.
        if (!config.getEnabledCheck().apply(key).booleanValue()) {
            getNodeBuilder().unlinkLabel(config.getContext(), node, parentNode, item);
        }
        listener.accept(key, node, item);
    }

    public static void setToken(String s) {
        token = s;
    }

    public static String getToken() {
        return token;
    }
}
