package app.binding;

import app.geom.Location;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Editable item with outputs and a tag.
 */
public interface GraphNode extends EditableItem {
   @Nullable
   Component2 getOutputs();

   @Nonnull
   Location getTag();

   /**
    * Delegates to ControlFlags for depth.
    */
   default int getDepth() {
      return ControlFlags.depthOf(this);
   }
}
