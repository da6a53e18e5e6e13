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
    * Delegates to ControlFlags for depth.
    */
   default int getDepth() {
      return ControlFlags.indexOfBendInEdge(this);
   }
}
