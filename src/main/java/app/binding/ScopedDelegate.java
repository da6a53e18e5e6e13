/*
 * Wraps a group node's DragHandler so that a gesture also keeps the GroupGraph's records for that
 * node current. onAttach acquires a usage tracker and retains the node record before forwarding.
 * onMove forwards and then refreshes the tracker. onPress and onDrag forward first, then release
 * the tracker through the group graph (false for a press, true for a drag) and release the node
 * record.
 */
package app.binding;

import app.geometry.Bounds;
import app.geometry.PointView;
import app.view.input.DragHandler;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;

/**
 * Runs a DragHandler delegate between beginUse and endUse unless an outer tracker already owns that use.
 */
final class ScopedDelegate implements DragHandler {
   private final GroupGraph groupGraph;
   private final Node2 node;
   private final DragHandler delegate;
   private NodeUsageTracker usage;
   private boolean explicit;

   @Override
   public final PointView getTool() {
      return this.delegate.getTool();
   }

   public ScopedDelegate(GroupGraph groupGraph, Node2 node, DragHandler delegate) {
      this.groupGraph = groupGraph;
      this.node = node;
      this.delegate = delegate;
   }

   @Override
   public final void onAttach(ToolContext context) {
      // explicit is true when an outer NodeUsageTracker is in the context; the node record is then
      // neither retained here nor released later, so retain and release stay balanced.
      this.explicit = context.lookup(NodeUsageTracker.class) instanceof NodeUsageTracker;
      this.usage = this.groupGraph.acquireNodeRecord(this.node);
      if (this.usage != null) {
         this.usage.acquire(context);
      }

      if (!this.explicit) {
         this.groupGraph.retainNodeRecord(this.node);
      }

      this.delegate.onAttach(context);
   }

   @Override
   public final void onMove(ToolContext context, @Nonnull Bounds oldBounds, @Nonnull Bounds newBounds) {
      this.delegate.onMove(context, oldBounds, newBounds);
      if (this.usage != null) {
         this.usage.refresh();
      }
   }

   @Override
   public final void onPress(ToolContext context, @Nonnull Bounds bounds) {
      this.delegate.onPress(context, bounds);
      if (this.usage != null) {
         this.groupGraph.releaseRecord(this.usage, this.node, false);
         this.usage = null;
      }

      if (!this.explicit) {
         this.groupGraph.releaseNodeRecord(this.node);
      }
   }

   @Override
   public final void onDrag(ToolContext context, @Nonnull Bounds oldBounds, @Nonnull Bounds newBounds) {
      this.delegate.onDrag(context, oldBounds, newBounds);
      if (this.usage != null) {
         this.groupGraph.releaseRecord(this.usage, this.node, true);
         this.usage = null;
      }

      if (!this.explicit) {
         this.groupGraph.releaseNodeRecord(this.node);
      }
   }
}
