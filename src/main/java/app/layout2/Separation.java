package app.layout2;

import app.layout.Graph;
import app.layout.Transform;
import app.layout.TransformKind;

/**
 * Mirrors a laid out group about the centre of its bounds: top to bottom when vertical, else left
 * to right.
 */
class Separation extends AbstractGraphCopier {

   private final Transform transform = new Transform();
   private boolean vertical;

   public void setVertical(boolean vertical) {
      this.vertical = vertical;
   }

   @Override
   protected void prepare(Graph g) {
      // Mirroring about the x axis swaps top and bottom, so vertical picks it; the y axis swaps
      // left and right.
      transform.setMode(vertical ? TransformKind.MIRROR_X_AXIS : TransformKind.MIRROR_Y_AXIS);
      transform.layout(g);
   }
}
