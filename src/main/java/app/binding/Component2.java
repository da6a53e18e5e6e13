/*
 * Declares a graph item type that exposes its child nodes, optional head and tail endpoints and
 * its fill settings. Each default method, such as source and target node, self-loop test, edge
 * path and opposite owner or port, passes this item to a matching static helper in ControlFlags.
 */
package app.binding;

import app.graph.style.node.FillStyle;
import app.geometry.AnchorLocation;
import app.util.ListEnumerable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Component2 extends Endpoint, ItemCollectionProvider, EditableItem {
   @Nonnull ListEnumerable<GraphNode> getChildren();

   @Nullable Endpoint2 getHead();

   @Nullable Endpoint2 getTail();

   @Nonnull FillStyle getSettings();

   default Node2 getSourceNode() {
      return ControlFlags.getSourceNode(this);
   }

   default Node2 getTargetNode() {
      return ControlFlags.getTargetNode(this);
   }

   default boolean isSelfLoop() {
      return ControlFlags.isSelfLoop(this);
   }

   default ListEnumerable<AnchorLocation> getEdgePath() {
      return ControlFlags.getEdgePath(this);
   }

   default Endpoint getOppositeOwner(Endpoint owner) {
      return ControlFlags.getOppositeOwner(this, owner);
   }

   default Endpoint2 getOppositePort(Endpoint2 port) {
      return ControlFlags.getOppositePort(this, port);
   }
}
