package app.binding;

import app.geometry.Bounds;
import app.geometry.PointView;
import app.view.input.Node3;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;

/**
 * Runs a Node3 delegate between beginUse and endUse unless an outer tracker already owns that use.
 */
final class ScopedDelegate implements Node3 {
   private final GroupGraph groupGraph;
   private final Node2 node;
   private final Node3 delegate;
   private NodeUsageTracker usage;
   private boolean explicit;

   @Override
   public final PointView getLayout() {
      return this.delegate.getLayout();
   }

   public ScopedDelegate(GroupGraph groupGraph, Node2 node, Node3 delegate) {
      this.groupGraph = groupGraph;
      this.node = node;
      this.delegate = delegate;
   }

   @Override
   public final void initialize(ToolContext context) {
      // True only when an enclosing tracker is in the context chain; then use is begun and ended
      // there, not here.
      this.explicit = context.lookup(NodeUsageTracker.class) instanceof NodeUsageTracker;
      // Acquired even when explicit, so release below must run on cancel and finish alike.
      this.usage = this.groupGraph.acquireNodeRecord(this.node);
      if (this.usage != null) {
         this.usage.acquire(context);
      }

      if (!this.explicit) {
         this.groupGraph.retainNodeRecord(this.node);
      }

      this.delegate.initialize(context);
   }

   @Override
   public final void update(ToolContext context, @Nonnull Bounds oldBounds, @Nonnull Bounds newBounds) {
      this.delegate.update(context, oldBounds, newBounds);
      if (this.usage != null) {
         this.usage.refresh();
      }
   }

   @Override
   public final void cancel(ToolContext context, @Nonnull Bounds bounds) {
      this.delegate.cancel(context, bounds);
      if (this.usage != null) {
         this.groupGraph.releaseRecord(this.usage, this.node, false);
         this.usage = null;
      }

      if (!this.explicit) {
         this.groupGraph.releaseNodeRecord(this.node);
      }
   }

   @Override
   public final void finish(ToolContext context, @Nonnull Bounds oldBounds, @Nonnull Bounds newBounds) {
      this.delegate.finish(context, oldBounds, newBounds);
      if (this.usage != null) {
         this.groupGraph.releaseRecord(this.usage, this.node, true);
         this.usage = null;
      }

      if (!this.explicit) {
         this.groupGraph.releaseNodeRecord(this.node);
      }
   }
}
