package app.layout;

import app.graph2.NodeSize;
import app.graph2.Point;
import app.util.Marker;

/**
 * A simple rectangle which implements NodeBounds.
 */
@Deprecated
@Marker
public class Rectangle2 implements NodeBounds {
   /**
    * The position is the top left corner. None of the setters check width or height, so negative
    * sizes are stored as given.
    */
   private double x; // top left corner
   private double y;
   private double width;
   private double height;

   public Rectangle2 () {
   }

   /**
    * Creates a new instance from another NodesBounds instance.
    * 
    * @param bounds an NodeBounds instance to copy coordinates from.
    */
   public Rectangle2 (NodeBounds bounds) {
      // The four values are copied once, so later changes to bounds do not affect this rectangle.
      this (bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
   }

   /**
    * Creates a new rectangle with the given specifiers.
    * 
    * @param x      the x position of the upper left corner
    * @param y      the y position of the upper left corner
    * @param width  the rectangle width
    * @param height the rectangle height
    */
   public Rectangle2 (double x, double y, double width, double height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Creates a new rectangle with the given specifiers.
    */
   public Rectangle2 (Point position, NodeSize size) {
      this (position.x, position.y, size.width, size.height);
   }

   @Override
   public void setLocation (double x, double y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Centers the rectangle at the new position.
    */
   public void setCenter (double xc, double yc) {
      // The current size is used. For example, width 10 and height 4 centred at (5, 5) give x 0
      // and y 3. When resizing, call setSize first.
      this.x = xc - width / 2;
      this.y = yc - height / 2;
   }

   @Override
   public void setSize (double width, double height) {
      // The top left corner stays fixed, so resizing moves the centre.
      this.width = width;
      this.height = height;
   }

   @Override
   public double getHeight () {
      return height;
   }

   public void setHeight (double height) {
      this.height = height;
   }

   @Override
   public double getWidth () {
      return width;
   }

   public void setWidth (double width) {
      this.width = width;
   }

   @Override
   public double getX () {
      return x;
   }

   public void setX (double x) {
      this.x = x;
   }

   @Override
   public double getY () {
      return y;
   }

   public void setY (double y) {
      this.y = y;
   }
}
