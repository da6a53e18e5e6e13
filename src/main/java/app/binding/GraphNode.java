package app.binding;

import app.geometry.AnchorLocation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A bend of an edge of the model graph: its owner edge and its location.
 */
public interface GraphNode extends EditableItem {
   @Nullable
   Component2 getOwner();

   @Nonnull
   AnchorLocation getLocation();

   /**
    * Delegates to ControlFlags for the bend's index in its edge.
    */
   default int getIndex() {
      return ControlFlags.indexOfBendInEdge(this);
   }
}
