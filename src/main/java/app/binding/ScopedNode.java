/*
 * Wraps a node's FigureHandle so that moving a group node also drives group behaviour. attach
 * builds a handle chain using the graph's GroupGraph, acquires a usage tracker and retains the
 * node record. updateBounds forwards and refreshes the tracker. attachBounds and transformBounds
 * forward, then release the tracker and node record and drop the GroupGraph, so attach must run
 * again before the next gesture. Without a GroupGraph the default handle is used alone.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.view.RenderState;
import app.view.input.FigureHandle;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScopedNode implements FigureHandle {
   private GroupGraph groupGraph;
   private final Node2 node;
   private final FigureHandle defaultHandle;
   private FigureHandle handle;
   private NodeUsageTracker usage;
   private RenderState renderState;
   private boolean explicit;
   private boolean bypassed;
   private boolean enabled;

   public final boolean isExplicit() {
      return this.explicit;
   }

   public final void setExplicit(boolean explicit) {
      this.explicit = explicit;
   }

   public final boolean isBypassed() {
      return this.bypassed;
   }

   public final void setBypassed(boolean bypassed) {
      this.bypassed = bypassed;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public ScopedNode(@Nonnull Node2 node) {
      this(node, (FigureHandle)null);
   }

   public ScopedNode(@Nonnull Node2 node, @Nullable FigureHandle defaultHandle) {
      // With no handle given, the node's own FigureHandle is found through a ContextTypeResolver;
      // the explicit, bypassed and enabled options all start true.
      this.defaultHandle = defaultHandle != null ? defaultHandle : new ContextTypeResolver(node).lookup(FigureHandle.class);
      this.node = node;
      this.setExplicit(true);
      this.setBypassed(true);
      this.setEnabled(true);
   }

   @Override
   public final AnchorLocation getLayout() {
      return this.defaultHandle.getLayout();
   }

   @Override
   public void attach(ToolContext context) {
      Graph graph = ControlFlags.findGraph(context);
      String token = ControlFlags.getGuardToken();
      this.groupGraph = graph.lookup(GroupGraph.class);
      this.handle = this.defaultHandle;
      if (this.groupGraph != null) {
         // The resulting chain is GroupAdapter around GroupMoveHandle around the default handle;
         // the adapter also gets this object, which supplies canHandle, attach and detach.
         if (this.isBypassed()) {
            this.handle = new GroupGraph.GraphLookup.GroupMoveHandle(graph, this.node, this.handle);
         }

         if (this.isEnabled()) {
            this.handle = new GroupGraph.GraphLookup.GroupAdapter(graph, this.node, this.handle, this);
         }

         this.renderState = context.lookup(RenderState.class);
         // The render state is kept only if it already contains this node; otherwise
         // onParentChanged has nothing to forward to.
         if (this.renderState != null && !this.renderState.getItems().contains((EditableItem)this.node)) {
            this.renderState = null;
         }

         // A tracker is acquired only when explicit is on, but the node record is retained in
         // every case and is released in attachBounds or transformBounds.
         this.usage = this.isExplicit() ? this.groupGraph.acquireNodeRecord(this.node) : null;
         if (this.usage != null) {
            this.usage.acquire(context);
         }

         this.groupGraph.retainNodeRecord(this.node);
         // With a guard token present, the render state and tracker are dropped after the node
         // record was retained.
         if (token != null) {
            this.renderState = null;
            this.usage = null;
         }
      } else {
         this.renderState = null;
         this.usage = null;
      }

      // Attach is forwarded last, once the chain and tracker are ready.
      this.handle.attach(context);
   }

   @Override
   public void updateBounds(ToolContext context, @Nonnull Point oldLocation, @Nonnull Point newLocation) {
      this.handle.updateBounds(context, oldLocation, newLocation);
      if (this.usage != null) {
         this.usage.refresh();
      }
   }

   @Override
   public void attachBounds(ToolContext context, @Nonnull Point location) {
      this.handle.attachBounds(context, location);
      if (this.usage != null) {
         // Cleanup follows the forwarded call, so the handle finishes before the tracker and node
         // record are released; clearing groupGraph makes a repeated end call skip the release.
         this.groupGraph.releaseRecord(this.usage, this.node, false);
         this.usage = null;
      }

      if (this.groupGraph != null) {
         this.groupGraph.releaseNodeRecord(this.node);
         this.groupGraph = null;
      }

      this.renderState = null;
   }

   @Override
   public void transformBounds(ToolContext context, @Nonnull Point oldLocation, @Nonnull Point newLocation) {
      this.handle.transformBounds(context, oldLocation, newLocation);
      if (this.usage != null) {
         this.groupGraph.releaseRecord(this.usage, this.node, true);
         this.usage = null;
      }

      if (this.groupGraph != null) {
         this.groupGraph.releaseNodeRecord(this.node);
         this.groupGraph = null;
      }

      this.renderState = null;
   }

   /**
    * Called on reparenting; it only forwards to the render state kept by attach.
    */
   protected void onParentChanged(@Nonnull ToolContext context, @Nonnull Node2 child, @Nullable Node2 parent) {
      if (this.renderState != null) {
         this.renderState.reparent(child, parent);
      }
   }

   /**
    * Works only between attach and the end of a gesture, while groupGraph is set; it is false
    * otherwise.
    */
   final boolean canHandle(ToolContext context, Node2 node) {
      return this.groupGraph != null && this.groupGraph.matchesLayoutKind(node, context);
   }

   /**
    * Retains another node's record; it must be paired with detach, like the node's own record.
    */
   final void attach(Node2 node) {
      if (this.groupGraph != null) {
         this.groupGraph.retainNodeRecord(node);
      }
   }

   final void detach(Node2 node) {
      if (this.groupGraph != null) {
         this.groupGraph.releaseNodeRecord(node);
      }
   }
}
