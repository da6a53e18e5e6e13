/*
 * Rotates all nodes of a graph about a pivot during prepare. The angle is held in radians and
 * converted to degrees for the Transform.
 */
package app.layout2;

import app.graph2.Geometry;
import app.graph2.Point;
import app.graph2.ElementSet;
import app.graph2.Rectangle2;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Transform;
import app.layout.TransformKind;

class RotatedNode extends AbstractGraphCopier {

   private final Transform transform = new Transform();
   private double angle;
   private Point pivot;

   public double getAngle() {
      return angle;
   }

   public void setAngle(double angle) {
      this.angle = angle;
   }

   public Point getPivot() {
      return pivot;
   }

   public void setPivot(Point pivot) {
      this.pivot = pivot;
   }









   @Override
   protected void prepare(Graph g) {
      // With no pivot set, the centre of the nodes' bounding box is used.
      Point p = this.pivot == null ? defaultPivot(g) : this.pivot;
      // Nodes are moved so the pivot sits at the origin, rotated there, then moved back; a pivot
      // at the origin skips both moves.
      if (p.x != 0.0D || p.y != 0.0D) {
         GraphUtils.translateNodes(g, g.nodeIterator(), -p.x, -p.y);
      }
      transform.setMode(TransformKind.ROTATE);
      transform.setRotationAngle(Geometry.toDegrees(this.angle));
      transform.layout(g);

      if (p.x != 0.0D || p.y != 0.0D) {
         GraphUtils.translateNodes(g, g.nodeIterator(), p.x, p.y);
      }
   }

   private static Point defaultPivot(Graph g) {
      // An empty edge set is passed, so only the nodes count toward the bounds.
      Rectangle2 b = GraphUtils.collectBounds(g, g.nodeIterator(), new ElementSet().edges(), false);
      return new Point(b.getCenterX(), b.getCenterY());
   }


}
