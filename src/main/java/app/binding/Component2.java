package app.binding;

import app.graph.style.node.FillStyle;
import app.geometry.AnchorLocation;
import app.util.ListEnumerable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A graph component that has children, an optional head and tail endpoint, and a fill style.
 */
public interface Component2 extends Endpoint, ItemCollectionProvider, EditableItem {
   @Nonnull ListEnumerable<GraphNode> getChildren();

   @Nullable Endpoint2 getHead();

   @Nullable Endpoint2 getTail();

   @Nonnull FillStyle getSettings();

   /**
    * The default members delegate to ControlFlags, passing this component, so implementers only
    * need to supply the abstract getters.
    */
   default Node2 getLayout() {
      return ControlFlags.getSourceNode(this);
   }

   default Node2 getTheme() {
      return ControlFlags.getTargetNode(this);
   }

   default boolean isReadOnly() {
      return ControlFlags.isSelfLoop(this);
   }

   default ListEnumerable<AnchorLocation> getValues() {
      return ControlFlags.getEdgePath(this);
   }

   /**
    * Delegates to ControlFlags with this component and the given endpoint.
    */
   default Endpoint copyWith(Endpoint q) {
      return ControlFlags.getOppositeOwner(this, q);
   }

   default Endpoint2 copyWithHead(Endpoint2 probe) {
      return ControlFlags.getOppositePort(this, probe);
   }
}
