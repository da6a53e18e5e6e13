/*
 * Looks up the index-side objects attached to graph elements: a Slot for a node, NodeInfo for an
 * edge, a PayloadSupplier for a label route and a Binding for a span provider. Every argument and
 * every result may be null.
 */
package app.cache.index;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.EdgeRoute;
import app.layout.SpanProvider;

import javax.annotation.Nullable;

public interface ElementFactory {
   @Nullable
   Slot getSlot(@Nullable Node2 node);

   @Nullable
   NodeInfo getNodeInfo(@Nullable Edge edge);

   @Nullable
   PayloadSupplier getPayloadSupplier(@Nullable EdgeRoute label);

   @Nullable
   Binding getBinding(@Nullable SpanProvider context);
}
