/*
 * Applies the label data of one owner item to a graph. applyTo reports through a single callback,
 * while applyToAll takes separate callbacks for added, updated and removed labels.
 */
package app.binding2;

import app.binding.Binding;
import app.binding.Graph;
import app.binding.ItemCollectionProvider;
import app.binding.QuadConsumer;

interface LabelVisitor<TNodeDataItem> {
    void applyTo(Graph graph, ItemCollectionProvider collections, TNodeDataItem item, QuadConsumer<Object, Graph, Binding, Object> callback);

    void applyToAll(Graph graph, ItemCollectionProvider collections, TNodeDataItem item, QuadConsumer<Object, Graph, Binding, Object> callback, QuadConsumer<Object, Graph, Binding, Object> updated, QuadConsumer<Object, Graph, Binding, Object> removed);
}
