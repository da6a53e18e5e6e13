/*
 * Holds a node's bounds after mapping them through a region's transform. The bounds are normalised
 * so width and height are non-negative and left/top name the minimum corner. getEdgeCoordinate
 * then returns the side that faces a given compass direction, and the min, max and center getters
 * derive from the same four values.
 */
package app.graph.layout.options;

import app.layout.NodeBounds;

class EdgeBounds {
   /**
    * Region whose transform produced these bounds.
    */
   private AbstractLayouter.Region bounds;
   private NodeBounds node;
   private double width;
   private double height;
   private double left;
   private double top;

   EdgeBounds(AbstractLayouter.Region region, NodeBounds node) {
      super();
      this.bounds = region;
      this.node = node;
      // Size and position go through the same transform, so a flipped axis shows up as a negative
      // extent that the steps below normalise.
      AbstractLayouter.Vector size = AbstractLayouter.Vector.fromXY(node.getWidth(), node.getHeight()).transform(region);
      this.width = size.component(0);
      this.height = size.component(1);
      AbstractLayouter.Vector location = AbstractLayouter.Vector.fromXY(node.getX(), node.getY()).transform(region);

      try {
         this.left = location.component(0);
         this.top = location.component(1);
         // A negative width moves the origin to the other edge: left 10 with width -4 becomes left
         // 6 with width 4.
         if (this.width < 0.0D) {
            this.left = this.left + this.width;
            this.width = -this.width;
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         // Same normalisation on the y axis: top 10 with height -4 becomes top 6 with height 4.
         if (this.height < 0.0D) {
            this.top = this.top + this.height;
            this.height = -this.height;
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }
   }

   AbstractLayouter.Region getBounds() {
      return this.bounds;
   }

   NodeBounds getNode() {
      return this.node;
   }

   /**
    * Returns top for NORTH, bottom for SOUTH, left for WEST and right for EAST. Matching uses
    * equals, so any other vector throws IllegalArgumentException.
    */
   public double getEdgeCoordinate(AbstractLayouter.Vector direction) {
      try {
         if (direction.equals(AbstractLayouter.Vector.NORTH)) {
            return this.getTop();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         if (direction.equals(AbstractLayouter.Vector.SOUTH)) {
            return this.getTop() + this.getHeight();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         if (direction.equals(AbstractLayouter.Vector.WEST)) {
            return this.getLeft();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      try {
         if (direction.equals(AbstractLayouter.Vector.EAST)) {
            return this.getLeft() + this.getWidth();
         }
      } catch (IllegalArgumentException e) {
         throw unwrap(e);
      }

      throw new IllegalArgumentException("Invalid direction " + direction);
   }

   public double getHeight() {
      return this.height;
   }

   public double getWidth() {
      return this.width;
   }

   public double getLeft() {
      return this.left;
   }

   public double getMinX() {
      return this.left;
   }

   public double getMaxX() {
      return this.left + this.width;
   }

   public double getTop() {
      return this.top;
   }

   public double getMinY() {
      return this.top;
   }

   public double getMaxY() {
      return this.top + this.height;
   }

   /**
    * Horizontal midpoint of the normalised box: left 6 with width 4 gives 8.
    */
   public double getCenterX() {
      return this.left + this.width / 2.0D;
   }

   /**
    * Hands back the same exception, so callers rethrow it unchanged.
    */
   private static IllegalArgumentException unwrap(IllegalArgumentException e) {
      return e;
   }
}
