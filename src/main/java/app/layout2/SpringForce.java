/*
 * Gives each node a vector from its position relative to a rectangle, and can shift all nodes of a
 * view by the rectangle's centre minus the view origin. The rectangle is kept as x, y, width and
 * height, with a cached centre that each setter refreshes. create leaves the vector at zero inside
 * an inner zone inset by idealLength on each side. Past that zone it grows linearly along one
 * axis, and in the four corner regions applyRepulsion computes it.
 */
package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;

class SpringForce implements StepFactory, Visitor {

   private double damping;
   private double idealLength;


   private double width;


   private double height;

   private double x;
   private double y;

   private double centerX;
   private double centerY;

   public void setBounds(double x, double y, double width, double height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      // Each setter refreshes the cached centre, so create never sees a stale one.
      centerX = this.x + this.width / 2.0D;
      centerY = this.y + this.height / 2.0D;
   }

   public double getIdealLength() {
      return this.idealLength;
   }

   public void setIdealLength(double idealLength) {
      this.idealLength = idealLength;
   }

   public double getDamping() {
      return this.damping;
   }

   public void setDamping(double damping) {
      this.damping = damping;
   }

   public double getHeight() {
      return this.height;
   }


   public void setHeight(double height) {
      this.height = height;
      centerY = y + height/2.0;
   }

   public double getWidth() {
      return this.width;
   }


   public void setWidth(double width) {
      this.width = width;
      centerX = x + width/2.0;
   }

   public double getX() {
      return this.x;
   }

   public void setX(double x) {
      this.x = x;
      centerX = x + width/2.0;
   }

   public double getY() {
      return this.y;
   }

   public void setY(double y) {
      this.y = y;
      centerY = y + height / 2.0;
   }

   public SpringForce() {
      this.damping = 0.5;
      this.idealLength = 50.0;
      // Fields are still zero here, so the centre starts at (0, 0).
      this.centerX = this.x + this.width / 2.0D;
      this.centerY = this.y + this.height / 2.0D;
   }

   public SpringForce(double x, double y, double width, double height, double idealLength) {
      this.damping = 0.5;
      this.idealLength = 50.0;
      this.centerX = this.x + this.width / 2.0D;
      this.centerY = this.y + this.height / 2.0D;
      // setBounds replaces the centre computed from zero fields just above.
      this.setBounds(x, y, width, height);
      this.idealLength = idealLength;
   }

   @Override
   public Vector2D create(LayoutNode node, LayoutContext ctx, ForceAccumulator sctx) {
      // A rectangle with zero or negative width or height leaves sctx exactly as passed in.
      if (!(this.width <= 0.0D) && !(this.height <= 0.0D)) {
         Vector2D point = node.getCenter();
         // Width 300 with idealLength 50 gives an inner half-width of 100; a rectangle narrower
         // than twice idealLength makes it negative.
         double innerHalfWidth = (this.width - 2.0D * this.idealLength) / 2.0D;
         double innerHalfHeight = (this.height - 2.0D * this.idealLength) / 2.0D;
         double dx = this.centerX - point.getX();
         double dy = this.centerY - point.getY();
         // Negative dx and dy mean the node lies right of and below the centre; this branch is the
         // lower-right corner and the next three mirror it.
         if (-dx > innerHalfWidth && -dy > innerHalfHeight) {
            // Offsets past the inner corner are passed as positive values in every corner branch;
            // the mirrored branches flip the signs of the result back afterwards.
            this.applyRepulsion(point.getX() - (this.centerX + innerHalfWidth), point.getY() - (this.centerY + innerHalfHeight), sctx);
            return sctx;
         } else if (dx > innerHalfWidth && -dy > innerHalfHeight) {
            this.applyRepulsion(-point.getX() + (this.centerX - innerHalfWidth), point.getY() - (this.centerY + innerHalfHeight), sctx);
            // x is negated because the offset for this corner was measured leftward.
            sctx.setX(-sctx.getX());
            return sctx;
         } else if (dx > innerHalfWidth && dy > innerHalfHeight) {
            this.applyRepulsion(-point.getX() + (this.centerX - innerHalfWidth), -point.getY() + (this.centerY - innerHalfHeight), sctx);
            sctx.setX(-sctx.getX());
            sctx.setY(-sctx.getY());
            return sctx;
         } else if (-dx > innerHalfWidth && dy > innerHalfHeight) {
            this.applyRepulsion(point.getX() - (this.centerX + innerHalfWidth), -point.getY() + (this.centerY - innerHalfHeight), sctx);
            sctx.setY(-sctx.getY());
            return sctx;
         } else {
            // Outside the corners each axis is handled alone, and the value grows linearly beyond
            // the inner zone. dx 150, innerHalfWidth 100 and idealLength 50 give 1.0.
            if (dx > 0.0D) {
               if (dx > innerHalfWidth) {
                  sctx.setX((dx - innerHalfWidth) / this.idealLength);
                  return sctx;
               }

               // The node lies within the x range, so x is zeroed and the y axis is tested next.
               sctx.setX(0.0D);
            } else if (-dx > innerHalfWidth) {
               // dx is negative here, so the result is too; dx -150 with inner half-width 100 and
               // idealLength 50 gives -1.0.
               sctx.setX((dx + innerHalfWidth) / this.idealLength);
               return sctx;
            }

            // Reaching here means x needs no push; returning early on x leaves y as it was.
            sctx.setX(0.0D);
            if (dy > 0.0D) {
               if (dy > innerHalfHeight) {
                  sctx.setY((dy - innerHalfHeight) / this.idealLength);
                  return sctx;
               }

               sctx.setY(0.0D);
            } else if (-dy > innerHalfHeight) {
               sctx.setY((dy + innerHalfHeight) / this.idealLength);
               return sctx;
            }

            sctx.setY(0.0D);
            return sctx;
         }
      } else {
         return sctx;
      }
   }

   private void applyRepulsion(double dx, double dy, ForceAccumulator ctx) {
      double x = 0.0D;
      double y = 0.0D;
      // il is the threshold, idealLength times damping; the defaults give 25.
      double il = this.idealLength * this.damping;



      // When the x offset exceeds the y offset by at least il, the push is along x only, and the
      // mirror case gives a push along y only.
      if (dx - il >= dy) {
         x = -dx / this.idealLength;
      } else if (dy - il >= dx) {
         y = -dy / this.idealLength;
      }

      else if (dx < il && dy < il && Math.sqrt(dx * dx + dy * dy) <= il) {
         // Offsets inside a circle of radius il are pushed straight back along the offset vector,
         // scaled by 1/idealLength.
         x = -dx / this.idealLength;
         y = -dy / this.idealLength;
      }

      else {

         // In the band near the diagonal, the square root stays real because |dx - dy| is below il
         // here. dx and dy of 30 with il 25 give diag about 12.32 and f about 0.0299, so both
         // components come out near -0.53.
         double diag = (dx + dy) / 2.0D - Math.sqrt(il * il - (dx - dy) * (dx - dy) / 2.0D) * Math.sqrt(2.0D) / 2.0D;
         double f = (diag + il) / (this.idealLength * il);
         x = f * (diag - dx);
         y = f * (diag - dy);

      }
      ctx.setX(x);
      ctx.setY(y);
   }

   @Override
   public void apply(LayoutContext dm, GraphView d) {
      // Every node moves by the same amount; a centre of (100, 50) and an origin of (20, 10) shift
      // each node by (80, 40).
      double dx = this.centerX - d.getOriginX();
      double dy = this.centerY - d.getOriginY();


      for (NodeIterator nodes = d.getGraph().nodeIterator(); nodes.hasNext(); nodes.next()) {
         Node2 n = nodes.current2();
         GraphView.ScratchPool dp = d.getNode(n);
         dp.setX(dp.getX() + dx);
         dp.setY(dp.getY() + dy);
      }

   }
}
