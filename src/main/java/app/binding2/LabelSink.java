/*
 * Entry points for applying a label builder's items: visit only adds, while visitPair takes
 * separate listeners for added and updated nodes.
 */
package app.binding2;

import app.binding.ItemEventListener;
import app.binding.Node2;

interface LabelSink {
    void visit(BindingConfig<GraphBuilder> config, ItemEventListener<Object, Node2, Object> addedListener);

    void visitPair(BindingConfig<GraphBuilder> config, ItemEventListener<Object, Node2, Object> addedListener, ItemEventListener<Object, Node2, Object> updatedListener);
}
