package app.binding;

import app.geometry.AnchorLocation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Editable item with outputs and a tag.
 */
public interface GraphNode extends EditableItem {
   @Nullable
   Component2 getOutputs();

   @Nonnull
   AnchorLocation getTag();

   /**
    * Delegates to ControlFlags for the bend's index in its edge.
    */
   default int getIndex() {
      return ControlFlags.indexOfBendInEdge(this);
   }
}
