package app.cache.index;

import app.diagram.engine.graph.Edge;
import app.diagram.engine.graph.Node2;
import app.layout.EdgeRoute;
import app.diagram.engine.layout.LabelContext;

import javax.annotation.Nullable;

/**
 * Every lookup accepts null and may return null, so each result needs a check before use.
 */
public interface ElementFactory {
   @Nullable
   Slot getSlot(@Nullable Node2 node);

   @Nullable
   NodeInfo getNodeInfo(@Nullable Edge edge);

   @Nullable
   PayloadSupplier getPayloadSupplier(@Nullable EdgeRoute label);

   @Nullable
   LabelContextInfo getBinding(@Nullable LabelContext context);
}
