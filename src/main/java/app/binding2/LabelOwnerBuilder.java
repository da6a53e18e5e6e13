/*
 * Collects label definitions for owner items and applies them to a graph. Each definition is a
 * visitor that maps an owner item to label data and hands that data to a mapping cache. applyAdded
 * runs each visitor with only the added callback, while applyAll also passes the updated and
 * removed callbacks. The callbacks passed on are thin dispatchers that route to the three
 * listeners given at construction and drop their first argument. Each binder gets its styles
 * lazily through the style supplier.
 */
package app.binding2;

import app.util.Symbol;
import app.binding.Graph;
import app.binding.ItemCollectionProvider;
import app.binding.Binding;
import app.binding.ItemEventListener;
import app.binding.QuadConsumer;
import app.binding.StyleRules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class LabelOwnerBuilder<TDataItem> {
    private final ItemEventListener<Graph, Binding, Object> labelAddedCallback;
    private final ItemEventListener<Graph, Binding, Object> labelUpdatedCallback;
    private final ItemEventListener<Graph, Binding, Object> labelRemovedCallback;
    private final Supplier<StyleRules> styleSupplier;
    /**
     * Visitors are kept in registration order, and both apply methods run them in that order.
     */
    @Nonnull private final ArrayList<LabelVisitor<TDataItem>> labelEntries = new ArrayList<>();

    /**
     * The three symbols serve only as tags, compared by reference in callbackFor to pick which
     * stored listener runs.
     */
    static final Symbol addedCallbackKey = Symbol.intern("com.yworks.yfiles.graph.builder.LabelOwnerCreator#LabelAddedCallback(java.lang.Object,com.yworks.yfiles.graph.IGraph,com.yworks.yfiles.graph.ILabel,java.lang.Object)objectyWorks.Graph.IGraphyWorks.Graph.ILabelobject");
    static final Symbol updatedCallbackKey = Symbol.intern("com.yworks.yfiles.graph.builder.LabelOwnerCreator#LabelUpdatedCallback(java.lang.Object,com.yworks.yfiles.graph.IGraph,com.yworks.yfiles.graph.ILabel,java.lang.Object)objectyWorks.Graph.IGraphyWorks.Graph.ILabelobject");
    static final Symbol removedCallbackKey = Symbol.intern("com.yworks.yfiles.graph.builder.LabelOwnerCreator#LabelRemovedCallback(java.lang.Object,com.yworks.yfiles.graph.IGraph,com.yworks.yfiles.graph.ILabel,java.lang.Object)objectyWorks.Graph.IGraphyWorks.Graph.ILabelobject");

    public LabelOwnerBuilder(ItemEventListener<Graph, Binding, Object> labelAddedCallback, ItemEventListener<Graph, Binding, Object> labelUpdatedCallback, ItemEventListener<Graph, Binding, Object> labelRemovedCallback, Supplier<StyleRules> styleSupplier) {
        this.labelAddedCallback = labelAddedCallback;
        this.labelUpdatedCallback = labelUpdatedCallback;
        this.labelRemovedCallback = labelRemovedCallback;
        this.styleSupplier = styleSupplier;
    }

    public final ItemBinder<TDataItem> createLabel(@Nullable Function<TDataItem, String> function) {
        ItemBinder<TDataItem> binder = new ItemBinder<>();
        binder.setStringFunction(function);
        binder.setRules(new LazyStyleSource(this.styleSupplier));
        // The key function returns 0 for every item, and the visitor below wraps each owner item
        // in a one-element list. Each owner therefore yields a single label item, always under key
        // 0, and its text comes from the string function.
        MappingCache<TDataItem> cache = new MappingCache<>(binder, new DataFunction<TDataItem>() {
            public Object apply(TDataItem item) {
                return 0;
            }
        });
        this.labelEntries.add(new MappedLabelVisitor(new Function<TDataItem, Iterable<TDataItem>>() {
            public Iterable<TDataItem> apply(TDataItem item) {
                ArrayList list = new ArrayList();
                list.add(item);
                return list;
            }
        }, cache));
        return binder;
    }

    /**
     * Unlike createLabel, the label items for each owner come from the given function and their
     * keys come from the filter. A null filter is passed on to the cache as it is.
     */
    public final <TLabelDataItem> MappingCache<TLabelDataItem> addLabels(@Nonnull Function<TDataItem, Iterable<TLabelDataItem>> function, @Nullable DataFunction<TLabelDataItem> filter) {
        ItemBinder<TLabelDataItem> binder = new ItemBinder<>();
        binder.setRules(new LazyStyleSource(this.styleSupplier));
        MappingCache<TLabelDataItem> cache = new MappingCache<>(binder, filter);
        addLabelsTo(function, cache);
        return cache;
    }

    /**
     * Registers a cache that already exists, so label data from this function goes through that
     * cache instead of a new one.
     */
    public final <TLabelDataItem> void addLabelsTo(Function<TDataItem, Iterable<TLabelDataItem>> function, MappingCache<TLabelDataItem> cache) {
        this.labelEntries.add(new MappedLabelVisitor(function, cache));
    }

    public void applyAdded(@Nonnull Graph graph, @Nonnull ItemCollectionProvider collections, @Nonnull TDataItem item) {
        String s = LabelBuilderBase.getToken();
        // With no visitors the method returns at once; otherwise each visitor gets its own
        // added-callback dispatcher.
        if (this.labelEntries.size() > 0) {
            Iterator iterator = this.labelEntries.iterator();
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                ((LabelVisitor) iterator.next()).applyTo(graph, collections, item, callbackFor(this, addedCallbackKey));
            } while (s != null);
        }
    }

    static <TDataItem> QuadConsumer<Object, Graph, Binding, Object> callbackFor(final LabelOwnerBuilder<TDataItem> owner, final Symbol key) {
        return new QuadConsumer<Object, Graph, Binding, Object>() {
            public void accept(Object source, Graph graph, Binding label, Object data) {
                try {
                    // The key is compared by identity with the three symbol fields. Any other key
                    // throws IllegalArgumentException when the callback is invoked, not when it is
                    // created.
                    if (key == LabelOwnerBuilder.removedCallbackKey) {
                        owner.invokeRemoved(source, graph, label, data);
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }
                try {
                    if (key == LabelOwnerBuilder.updatedCallbackKey) {
                        owner.invokeUpdated(source, graph, label, data);
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }
                try {
                    if (key == LabelOwnerBuilder.addedCallbackKey) {
                        owner.invokeAdded(source, graph, label, data);
                        return;
                    }
                    throw new IllegalArgumentException();
                } catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }
            }

            private static IllegalArgumentException passThrough(IllegalArgumentException e) {
                return e;
            }
        };
    }

    public final void applyAll(@Nonnull Graph graph, @Nonnull ItemCollectionProvider collections, @Nonnull TDataItem item) {
        String s = LabelBuilderBase.getToken();
        if (this.labelEntries.size() > 0) {
            Iterator iterator = this.labelEntries.iterator();
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                ((LabelVisitor) iterator.next()).applyToAll(graph, collections, item, callbackFor(this, addedCallbackKey), callbackFor(this, updatedCallbackKey), callbackFor(this, removedCallbackKey));
            } while (s != null);
        }
    }

    private void invokeAdded(Object source, Graph graph, Binding label, Object data) {
        // The source argument is not forwarded, so listeners see only the graph, label and data.
        this.labelAddedCallback.accept(graph, label, data);
    }

    private void invokeUpdated(Object source, Graph graph, Binding label, Object data) {
        this.labelUpdatedCallback.accept(graph, label, data);
    }

    private void invokeRemoved(Object source, Graph graph, Binding label, Object data) {
        this.labelRemovedCallback.accept(graph, label, data);
    }
}
