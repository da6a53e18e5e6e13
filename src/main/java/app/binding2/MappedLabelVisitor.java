/*
 * A label visitor that derives label data items from an owner item with a function and hands them,
 * along with the callbacks, to a mapping cache. It uses update for the add-only pass and
 * updateWithCallbacks for the full pass.
 */
package app.binding2;

import app.binding.Binding;
import app.binding.Graph;
import app.binding.ItemCollectionProvider;
import app.binding.QuadConsumer;

import java.util.function.Function;

import javax.annotation.Nonnull;

final class MappedLabelVisitor<TNodeDataItem, TLabelDataItem> implements LabelVisitor<TNodeDataItem> {
    @Nonnull private final Function<TNodeDataItem, Iterable<TLabelDataItem>> function;
    @Nonnull private final MappingCache<TLabelDataItem> cache;

    public MappedLabelVisitor(Function<TNodeDataItem, Iterable<TLabelDataItem>> function, MappingCache<TLabelDataItem> cache) {
        this.function = function;
        this.cache = cache;
    }

    public final void applyTo(Graph graph, ItemCollectionProvider collections, TNodeDataItem item, QuadConsumer<Object, Graph, Binding, Object> callback) {
        // The function runs on every call, so the label items are recomputed from the owner item
        // each time instead of being stored.
        this.cache.update(graph, collections, this.function.apply(item), callback);
    }

    public final void applyToAll(Graph graph, ItemCollectionProvider collections, TNodeDataItem item, QuadConsumer<Object, Graph, Binding, Object> callback, QuadConsumer<Object, Graph, Binding, Object> updated, QuadConsumer<Object, Graph, Binding, Object> removed) {
        this.cache.updateWithCallbacks(graph, collections, this.function.apply(item), callback, updated, removed);
    }
}
