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
   default NodeHandle getLayout() {
      return ControlFlags.layoutOf(this);
   }

   default NodeHandle getTheme() {
      return ControlFlags.themeOf(this);
   }

   default boolean isReadOnly() {
      return ControlFlags.isReadOnlyOf(this);
   }

   default ListEnumerable<AnchorLocation> getValues() {
      return ControlFlags.valuesOf(this);
   }

   /**
    * Delegates to ControlFlags with this component and the given endpoint.
    */
   default Endpoint copyWith(Endpoint q) {
      return ControlFlags.copyWith(this, q);
   }

   default Endpoint2 copyWithHead(Endpoint2 probe) {
      return ControlFlags.copyWithHead(this, probe);
   }
}
