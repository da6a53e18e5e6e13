/*
 * Tracks nested uses of one group node during a gesture and reports the group's bounds to the
 * node's DragHandler. Calls must be paired: the first acquire fetches the handler and records
 * start bounds, refresh reports changed bounds, and the matching last release or releaseWith ends
 * the gesture by calling onPress or onDrag. While a handler is attached, this object serves as its
 * ToolContext and forwards zoom, scale, canvas, state and other lookups to the parent context.
 */
package app.binding;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.util.Strings;
import app.view.Canvas;
import app.view.input.InputMode;
import app.view.input.DragHandler;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;

/**
 * Counts gestures on one node and drives its DragHandler delegate once, acting as the delegate's
 * context.
 */
final class NodeUsageTracker implements ToolContext {
   private final Node2 node;
   private final GroupGraph groupGraph;
   /**
    * Nesting depth of acquire calls; the handler is set up only when it leaves 0 and finished only
    * when it returns to 0.
    */
   private int counter;
   private DragHandler delegate;
   private Bounds bounds;
   private Bounds previousBounds;
   private ToolContext parent;
   /**
    * Set when the explicit count rises, or is positive at the first acquire; while it is set, no
    * handler is attached.
    */
   private boolean explicitlyUsed;
   private int usageCount;
   private int explicitCount;

   @Override
   public final <TLookup> TLookup lookup(Class<TLookup> type) {
      // A lookup for this class returns the tracker itself, so the handler can find it; every
      // other type goes to the parent context.
      return (TLookup)(type == NodeUsageTracker.class ? this : this.parent.lookup(type));
   }

   public final int getExplicitCount() {
      return this.explicitCount;
   }

   public final void setExplicitCount(int newValue) {
      // Only an increase marks the node as explicitly used; lowering the count does not clear the
      // mark.
      if (newValue > this.explicitCount) {
         this.explicitlyUsed = true;
      }

      this.explicitCount = newValue;
   }

   @Override
   public final double getZoom() {
      return this.parent.getZoom();
   }

   @Override
   public final double getScale() {
      return this.parent.getScale();
   }

   @Override
   public final Canvas getCanvas() {
      return this.parent.getCanvas();
   }

   @Override
   public final InputMode getState() {
      return this.parent.getState();
   }

   public NodeUsageTracker(@Nonnull Node2 node, @Nonnull GroupGraph groupGraph) {
      this.bounds = new Bounds();
      this.previousBounds = new Bounds();
      this.node = node;
      this.groupGraph = groupGraph;
   }

   public final int getUsageCount() {
      return this.usageCount;
   }

   public final void setUsageCount(int value) {
      this.usageCount = value;
   }

   public final Node2 getNode() {
      return this.node;
   }

   public final void acquire(ToolContext context) {
      String token = ControlFlags.getGuardToken();
      // Only the outermost acquire does the setup; nested acquires just raise the counter.
      if (this.counter++ == 0) {
         this.explicitlyUsed = this.getExplicitCount() > 0;
         this.delegate = !this.explicitlyUsed ? this.node.lookup(DragHandler.class) : null;
         if (this.delegate != null) {
            this.parent = context;
            this.delegate.onAttach(this);
            // Start bounds come from the handler's tool position and stay fixed as the previous
            // bounds for every later report.
            this.previousBounds = Geometry.toRect(this.delegate.getTool());
            this.bounds = this.previousBounds;
            if (token == null) {
               return;
            }
         }

         // Without a handler, the parent context is not kept.
         this.parent = null;
      }
   }

   public final void refresh() {
      if (this.delegate != null && !this.explicitlyUsed) {
         Bounds currentBounds = this.currentBounds();
         // The handler hears only real changes; the stored bounds are updated before onMove
         // receives the acquire-time bounds and the new union.
         if (Bounds.isNotSame(currentBounds, this.bounds)) {
            DragHandler target = this.delegate;
            Bounds initialBounds = this.previousBounds;
            this.bounds = currentBounds;
            target.onMove(this, initialBounds, currentBounds);
         }
      }
   }

   @Nonnull
   private Bounds currentBounds() {
      // Merges the area the group's children need with the acquire-time bounds.
      return Bounds.unionOf(app.binding.Bounds.wrap(this.groupGraph.getGraph()).computeGroupBounds(this.node), this.previousBounds);
   }

   public final void release() {
      // Ends a plain gesture: the outermost release passes the start bounds to the handler's
      // onPress and detaches the handler.
      if (--this.counter == 0 && this.delegate != null) {
         this.delegate.onPress(this, this.previousBounds);
         this.delegate = null;
      }
   }

   public final void releaseWith(boolean newLayout) {
      // Like release, but the handler's onDrag receives both the start bounds and the bounds from
      // the last refresh.
      if (--this.counter == 0 && this.delegate != null) {
         this.delegate.onDrag(this, this.previousBounds, this.bounds);
         this.delegate = null;
      }
   }

   @Override
   public String toString() {
      return Strings.format("ExplicitlyUsed: {0}, ExplicitCounter: {1}, UsageCount: {2}, Node: {3}", new Object[]{this.explicitlyUsed, this.getExplicitCount(), this.getUsageCount(), this.node});
   }
}
