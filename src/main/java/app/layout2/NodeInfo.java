/*
 * Holds one node's working centre, size, force sums and flags for a layout pass, with an optional
 * circular shape. Positions are kept as a centre; getBox builds the rectangle only when needed and
 * caches it until a position change clears it. Force is summed with addForce and moved to
 * prevForce by commitForce. maxDisplacement acts as a floor that y can only rise above. The static
 * overlaps test handles box-box, circle-circle and mixed pairs.
 */
package app.layout2;

import app.graph2.Boundable;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;

import java.util.ArrayList;

class NodeInfo implements Boundable {
   private final Node2 node;
   private final boolean leafFlag;
   private final double width;
   private final double height;
   private Rect bounds;
   private double x, y;
   private final ArrayList edges;
   private double force;
   private boolean moved;
   private double maxDisplacement;
   private double prevForce;
   private final boolean circular;

   NodeInfo(Node2 node, boolean leaf, Rect bounds, double overlap, boolean circular) {
      this.node = node;
      // The overlap margin is added once to each dimension, so bounds of 40x20 with overlap 4 give
      // 44x24.
      this.width = bounds.width + overlap;
      this.height = bounds.height + overlap;
      // The centre is taken from the enlarged size, so it lies half the overlap right of and below
      // the bounds' own centre.
      this.x = bounds.getMinX() + width * 0.5;
      this.y = bounds.getMinY() + height * 0.5;
      this.leafFlag = leaf;
      this.edges = new ArrayList();
      // maxDisplacement starts at the lowest double, so the first raiseMaxDisplacement always
      // takes effect.
      this.force = Double.MAX_VALUE;
      this.prevForce = Double.MAX_VALUE;
      this.maxDisplacement = -Double.MAX_VALUE;
      this.circular = circular;
      // Circular nodes must be square because width alone is used as the diameter in the overlap
      // tests.
      if (circular && this.width != this.height) {
         throw new IllegalStateException("Circular node info must have width equal to height");
      }
   }


   public Node2 getNode() {
      return node;
   }


   public double getPrevForce() {
      return prevForce;
   }

   public double getForce() {
      return force;
   }


   public void addForce(double force) {
      this.force += force;
   }


   /**
    * Ends a round: the summed force becomes prevForce, the sum restarts at zero and the moved flag
    * is cleared.
    */
   public void commitForce() {
      this.prevForce = this.force;
      this.force = 0.0;
      this.moved = false;
   }

   public boolean isMoved() {
      return moved;
   }

   public void setMoved(boolean moved) {
      this.moved = moved;
   }

   public double getMaxDisplacement() {
      return maxDisplacement;
   }

   public void raiseMaxDisplacement(double maxDisplacement) {


      // Only a larger floor is stored, and y is lifted to it if it sits below; with y at 10,
      // raising to 25 sets y to 25 and drops the cached box.
      if (this.maxDisplacement < maxDisplacement) {
         this.maxDisplacement = maxDisplacement;
         if (y < maxDisplacement) {
            bounds = null;
            y = maxDisplacement;
         }
      }
   }

   void addEdge(SpringEdge edge) {
      edges.add(edge);
   }

   void clearEdges() {
      edges.clear();
   }

   public int getEdgeCount() {
      return edges.size();
   }

   public SpringEdge getEdge(int index) {
      return (SpringEdge) edges.get(index);
   }

   public Point getCenterPoint() {
      return new Point(x, y);
   }

   public double getY() {

      return y;
   }

   public void setY(double y) {
      // Values not strictly above the floor are ignored; with a floor of 25, setY(25) does nothing
      // and setY(30) applies.
      if (maxDisplacement < y) {
         bounds = null;
         this.y = y;
      }
   }

   public double getX() {
      return x;
   }

   public void setX(double x) {
      bounds = null;
      this.x = x;
   }

   public boolean isCircular() {
      return circular;
   }

   public double getHeight() {
      return height;
   }

   public double getWidth() {
      return width;
   }


   @Override
   public Rect getBox() {
      // A null cache means a setter moved the centre, so the box is rebuilt from it here.
      if (bounds == null)
         bounds = new Rect(x - width / 2.0, y - height / 2.0, width, height);
      return bounds;
   }

   /****************************
    STATIC METHODS
    ***************************/


   public static final boolean overlaps(NodeInfo n1, NodeInfo n2) {
      double dx, dy;
      // Two circles overlap when the centre distance is below the sum of their radii; exact
      // touching does not count.
      if (n1.circular && n2.circular) {
         dx = n1.x - n2.x;
         dy = n1.y - n2.y;
         double dist = Math.sqrt(dx * dx + dy * dy);
         return dist < n1.getWidth()*0.5 + n2.getWidth()*0.5;
      }
      // The cheap box test runs first, and only pairs whose boxes intersect go on to the mixed
      // case.
      if (!intersects(n1, n2))
         return false;
      if (n1.circular || n2.circular) {
         // w holds the circular node and circle the rectangular one, the order overlapsCircle
         // checks for.
         NodeInfo w = n1.circular ? n1 : n2;
         NodeInfo circle = n1.circular ? n2 : n1;
         return overlapsCircle(w, circle);
      }
      return true;
   }


   private static boolean overlapsCircle(NodeInfo w, NodeInfo circle) {
      if (!w.circular || circle.circular)
         throw new IllegalArgumentException();
      // A circle centre inside the box counts as overlap before any edge is tested.
      if (containsPoint(circle, w.x, w.y))
         return true;

      double radius = w.width * 0.5;
      Point[] corners = getCorners(circle);

      // Otherwise the pair overlaps if any of the four box edges lies closer to the circle centre
      // than its radius.
      if (distanceToSegment(corners[0], corners[1], w.x, w.y) < radius)
         return true;
      if (distanceToSegment(corners[1], corners[2], w.x, w.y) < radius)
         return true;
      if (distanceToSegment(corners[2], corners[3], w.x, w.y) < radius)
         return true;

      return distanceToSegment(corners[3], corners[0], w.x, w.y) < radius;
   }

   private static Point[] getCorners(NodeInfo info) {
      double x0 = info.x - info.width * 0.5;
      double y0 = info.y - info.height * 0.5;
      Point p0 = new Point(x0, y0);
      Point p1 = new Point(x0 + info.width, y0);
      Point p2 = new Point(x0 + info.width, y0 + info.height);
      Point p3 = new Point(x0, y0 + info.height);
      return new Point[]{p0, p1, p2, p3};
   }

   // Distance from (px, py) to the segment p1-p2.
   private static double distanceToSegment(Point p1, Point p2, double px, double py) {
      // u is the dot product of the point's offset from p1 with the segment; zero or below means
      // the point is nearest p1, whose squared distance is already in ex and ey.
      double lenSq = 0.0, u, num, px2, py2, x1, x2, y1, y2, ex, ey;
      x1 = p1.x;
      x2 = p2.x;
      y1 = p1.y;
      y2 = p2.y;
      px2 = x2 - x1;
      py2 = y2 - y1;
      ex = px - x1;
      ey = py - y1;
      u = ex * px2 + ey * py2;
      // Past p1, the offset is taken from p2 instead; a positive u again means the foot of the
      // perpendicular lies on the segment, and lenSq is the squared projection to subtract.
      // Segment (0,0)-(10,0) and point (5,3) give u 50, lenSq 25, num 9 and distance 3.
      if (u > 0.0) {
         ex = px2 - ex;
         ey = py2 - ey;
         u = ex * px2 + ey * py2;
         if (u > 0.0)
            lenSq = u * u / (px2 * px2 + py2 * py2);
      }
      num = ex * ex + ey * ey - lenSq;
      // Rounding can make the squared perpendicular slightly negative, so it is clamped to zero.
      if (num < 0.0)
         return 0.0;
      return Math.sqrt(num);
   }


   private static boolean containsPoint(NodeInfo info, double px, double py) {
      return Rect.containsPointIn(info.x - info.width * 0.5,
              info.y - info.height * 0.5,
              info.width,
              info.height,
              px, py, false);

   }


   private static boolean intersects(final NodeInfo i1, final NodeInfo i2) {
      final double x1 = i1.x - i1.width / 2.0, y1 = i1.y - i1.height / 2.0;
      final double x2 = i2.x - i2.width / 2.0, y2 = i2.y - i2.height / 2.0;
      // Strict comparisons mean boxes that only share an edge do not intersect.
      return (x1 + i1.width) > x2 && y1 + i1.height > y2 && x1 < x2 + i2.width
              && y1 < y2 + i2.height;
   }

}
