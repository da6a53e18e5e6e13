/*
 * Describes the area one piece of the routed layout takes up, as four side outlines (top, right,
 * bottom, left) plus an optional box of its nodes. It also keeps the member nodes, the member
 * edges and the lists of start and end connection points. Sides start as a unit square and are set
 * from rectangles, polygons or single segments. Merging folds a child region's sides, box and
 * connection points into this one. Translating moves the sides, node locations, edge points,
 * connection points and box together, so these stay in step.
 */
package A.A.A.C.I;

import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.layout.PointList;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Extent;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Shape2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Region {
   /**
    * Side indexes into sides; top and bottom extents run along x and store a y value, right and
    * left run along y and store an x value.
    */
   static final int TOP = 0;
   static final int RIGHT = 1;
   static final int BOTTOM = 2;
   static final int LEFT = 3;

   private static final double EPSILON = 1.0E-4;
   private final NodeList2 vertices;
   private final ElementSet edges;
   private final List<Object> startPoints;
   private final List<Object> endPoints;
   private final Extent[] sides;
   /**
    * Set once a real shape has been given; until then the sides only hold the placeholder unit
    * square.
    */
   private boolean built;
   private double originX;
   private double originY;
   /**
    * Box of the member nodes; stays null until the first addVertex or a merge from a region that
    * has one.
    */
   private Region.Bounds bounds;
   private boolean clipped;

   public Region(Graph graph, Edge edge) {
      // The start list holds the edge with the edge's target point and the end list holds it with
      // its source point, so the region's start vertex is the edge's source and its end vertex is
      // the edge's target.
      this();
      this.startPoints.add(new Region.Endpoint(edge, graph.getTargetPoint(edge)));
      this.endPoints.add(new Region.Endpoint(edge, graph.getSourcePoint(edge)));
   }

   public Region() {
      this.vertices = new NodeList2();
      this.edges = new ElementSet();
      this.startPoints = new ArrayList();
      this.endPoints = new ArrayList();
      this.originX = 0.0D;
      this.originY = 0.0D;
      // Placeholder unit square: top is x 0..1 at y 0, right is y 0..1 at x 1, bottom is x 0..1 at
      // y 1, left is y 0..1 at x 0.
      this.sides = new Extent[4];
      this.sides[0] = new Extent(0.0D, 1.0D, 0.0D);
      this.sides[2] = new Extent(0.0D, 1.0D, 1.0D);
      this.sides[1] = new Extent(0.0D, 1.0D, 1.0D);
      this.sides[3] = new Extent(0.0D, 1.0D, 0.0D);
      this.built = false;
   }

   /**
    * If this region is already built, top and left take union with the other's sides and right and
    * bottom take expandTo. Under the SegmentLengths check the result stays combined. Otherwise the
    * other's sides and box are copied in.
    */
   public void mergeFrom(Region other, boolean naturalOrder) {
      boolean guard = SegmentLengths.isInitialized();
      if(other.built) {
         copySides: {
            if(this.built) {
               this.sides[0].union(other.sides[0]);
               this.sides[1].expandTo(other.sides[1]);
               this.sides[2].expandTo(other.sides[2]);
               this.sides[3].union(other.sides[3]);
               if(other.bounds == null) {
                  break copySides;
               }

               this.bounds.unionWith(other.bounds);
               if(guard) {
                  break copySides;
               }
            }

            this.sides[0] = other.sides[0].copy(false, false);
            this.sides[1] = other.sides[1].copy(false, false);
            this.sides[2] = other.sides[2].copy(false, false);
            this.sides[3] = other.sides[3].copy(false, false);
            Region.Bounds otherBounds = other.bounds;
            if(otherBounds != null) {
               this.bounds = new Region.Bounds(otherBounds.getMinX(), otherBounds.getMaxX(), otherBounds.getMinY(), otherBounds.getMaxY());
            }

            this.built = true;
         }
      }

      // Connection points are appended as they come when natural order is asked for or when either
      // region has none.
      if(naturalOrder || this.startPoints.isEmpty() && this.endPoints.isEmpty() || other.startPoints.isEmpty() && other.endPoints.isEmpty()) {
         this.startPoints.addAll(other.getStartPoints());
         this.endPoints.addAll(other.endPoints);
         if(guard) {
            return;
         }
      }

      // The other region ends where this one starts, so it comes first and its start points become
      // this region's start points.
      if(this.getStartVertex() == other.getEndVertex()) {
         this.startPoints.clear();
         this.startPoints.addAll(other.getStartPoints());
         if(guard) {
            return;
         }
      }

      // Otherwise the other region follows this one, so its end points become this region's end
      // points.
      this.endPoints.clear();
      this.endPoints.addAll(other.getEndPoints());
   }

   public void setBox(Rect box) {
      this.setRect(box.getMinX(), box.getMinY(), box.getWidth(), box.getHeight());
   }

   public void setRect(double xmin, double ymin, double w, double h) {
      boolean guard = SegmentLengths.isInitialized();
      // A zero or negative width or height leaves the region as it was. Example: (10, 20, 30, 40)
      // gives top x 10..40 at y 20, bottom x 10..40 at y 60, right y 20..60 at x 40, left y 20..60
      // at x 10.
      if(w > 0.0D && h > 0.0D) {
         if(this.built) {
            this.getSide(0).setVertical(xmin, xmin + w, ymin);
            this.getSide(2).setHorizontal(xmin, xmin + w, ymin + h);
            this.getSide(1).setHorizontal(ymin, ymin + h, xmin + w);
            this.getSide(3).setVertical(ymin, ymin + h, xmin);
            if(guard) {
               return;
            }
         }

         this.sides[0] = new Extent(xmin, xmin + w, ymin);
         this.sides[2] = new Extent(xmin, xmin + w, ymin + h);
         this.sides[1] = new Extent(ymin, ymin + h, xmin + w);
         this.sides[3] = new Extent(ymin, ymin + h, xmin);
         this.built = true;
      }

   }

   void setPolygon(Shape2 polygon) {
      boolean guard = SegmentLengths.isInitialized();
      // A polygon thinner than EPSILON in either direction is handled as its bounding box,
      // avoiding slanted pieces with a near-zero run.
      if(isDegenerate(polygon)) {
         Rect box = polygon.getBox();
         this.setRect(box.getMinX(), box.getMinY(), box.getWidth(), box.getHeight());
         if(guard) {
            return;
         }
      }

      Point[] pts = Shape2.corners(polygon);

      for(int i = 0; i < pts.length; ++i) {
         Point current = pts[i];
         // The modulo closes the outline by pairing the last corner with the first.
         Point next = pts[(i + 1) % pts.length];
         this.setEdgeSides(current.x, current.y, next.x, next.y);
         if(!guard) {
            break;
         }
      }

   }

   // The border of one straight piece from (start, startValue) to (end, endValue).
   private static Extent slanted(double start, double end, double startValue, double endValue) {
      Extent extent = new Extent();
      // Slope is rise over run. Example: start 0, end 10, values 5 to 25 gives a slope of 2.
      // Callers only use it where the run exceeds EPSILON, so it never divides by zero.
      extent.addSegment(start, end, startValue, (endValue - startValue) / (end - start));
      return extent;
   }

   /**
    * Degenerate when width or height is under EPSILON.
    */
   private static boolean isDegenerate(Shape2 polygon) {
      return Math.abs(polygon.getWidth()) < 1.0E-4D || Math.abs(polygon.getHeight()) < 1.0E-4D;
   }

   // Adjusts the four side extents for the segment from (x1, y1) to (x2, y2).
   public void setEdgeSides(double x1, double y1, double x2, double y2) {
      boolean guard = SegmentLengths.isInitialized();
      // minx and maxx are the x ends ordered by x, and miny and maxy are the y values at those
      // same ends (not sorted). minyx and maxyx are the y ends ordered by y, paired with minxyx
      // and maxxyx. Example: (0,10)→(4,2) gives minx 0, maxx 4, miny 10, maxy 2, minyx 2, maxyx
      // 10, minxyx 4, maxxyx 0.
      double minx = x1 < x2?x1:x2;
      double maxx = x1 < x2?x2:x1;
      double miny = x1 < x2?y1:y2;
      double maxy = x1 < x2?y2:y1;
      double minyx = y1 < y2?y1:y2;
      double maxyx = y1 < y2?y2:y1;
      double minxyx = y1 < y2?x1:x2;
      double maxxyx = y1 < y2?x2:x1;
      if(Math.abs(x1 - x2) > 1.0E-4D) {
         if(Math.abs(y1 - y2) > 1.0E-4D) {
            // A slanted segment adds sloped pieces: along x for top and bottom, and along y for
            // right and left.
            this.sides[0].union(slanted(minx, maxx, miny, maxy));
            this.sides[1].expandTo(slanted(minyx, maxyx, minxyx, maxxyx));
            this.sides[2].expandTo(slanted(minx, maxx, miny, maxy));
            this.sides[3].union(slanted(minyx, maxyx, minxyx, maxxyx));
            if(guard) {
               return;
            }
         }

         // Horizontal case: the right and left sides would have zero length along y, so they are
         // widened by 0.5 on each end.
         this.sides[0].setVertical(minx, maxx, minyx);
         this.sides[1].setHorizontal(minyx - 0.5D, maxyx + 0.5D, maxx);
         this.sides[2].setHorizontal(minx, maxx, maxyx);
         this.sides[3].setVertical(minyx - 0.5D, maxyx + 0.5D, minx);
         if(guard) {
            return;
         }
      }

      if(Math.abs(y1 - y2) > 1.0E-4D) {
         // Vertical case: top and bottom are widened by 0.5 along x for the same reason.
         this.sides[0].setVertical(minx - 0.5D, maxx + 0.5D, minyx);
         this.sides[1].setHorizontal(minyx, maxyx, maxx);
         this.sides[2].setHorizontal(minx - 0.5D, maxx + 0.5D, maxyx);
         this.sides[3].setVertical(minyx, maxyx, minx);
         if(guard) {
            return;
         }
      }

      // A segment shorter than EPSILON both ways is a point, so every side gets the 0.5 widening.
      this.sides[0].setVertical(minx - 0.5D, maxx + 0.5D, minyx);
      this.sides[1].setHorizontal(minyx - 0.5D, maxyx + 0.5D, maxx);
      this.sides[2].setHorizontal(minx - 0.5D, maxx + 0.5D, maxyx);
      this.sides[3].setVertical(minyx - 0.5D, maxyx + 0.5D, minx);
   }

   public double computeMinX() {
      // Leftmost x is the smallest of where the top and bottom outlines begin and the lowest x
      // stored on the left side. For the unit square this is min(0, 0, 0) = 0.
      return Math.min(this.sides[0].first().getStart(), Math.min(this.sides[2].first().getStart(), this.sides[3].min()));
   }

   public double computeMinY() {
      return Math.min(this.sides[0].min(), Math.min(this.sides[1].first().getStart(), this.sides[3].first().getStart()));
   }

   public double computeMaxX() {
      // Rightmost x likewise uses where top and bottom end and the largest x stored on the right
      // side; 1 for the unit square.
      return Math.max(this.sides[0].last().getEnd(), Math.max(this.sides[2].last().getEnd(), this.sides[1].max()));
   }

   public double computeMaxY() {
      return Math.max(this.sides[1].last().getEnd(), Math.max(this.sides[2].max(), this.sides[3].last().getEnd()));
   }

   public double getOriginX() {
      return this.originX;
   }

   public void setOriginX(double originX) {
      this.originX = originX;
   }

   public double getOriginY() {
      return this.originY;
   }

   public void setOriginY(double originY) {
      this.originY = originY;
   }

   public NodeIterator vertexIterator() {
      return this.vertices.iterator4();
   }

   public void addVertex(Node2 vertex, Graph graph) {
      boolean guard = SegmentLengths.needsInitialization();
      this.vertices.add(vertex);
      // The first vertex seeds the box from its node bounds. Later ones extend it by the rectangle
      // from EdgeType.boundsOf.
      if(this.bounds == null) {
         this.bounds = new Region.Bounds(graph.getNodeBounds(vertex));
         if(!guard) {
            return;
         }
      }

      Rect vb = EdgeType.boundsOf(graph, vertex);
      this.bounds.extend(vb.getMinX(), vb.getMinX() + vb.getWidth(), vb.getMinY(), vb.getMinY() + vb.getHeight());
   }

   public EdgeIterator edgeIterator() {
      return this.edges.newIterator();
   }

   public void addEdge(Edge edge) {
      this.edges.add(edge);
   }

   public List<Object> getStartPoints() {
      return this.startPoints;
   }

   public List<Object> getEndPoints() {
      return this.endPoints;
   }

   public Extent getSide(int side) {
      return this.sides[side];
   }

   public double getMinX() {
      return this.computeMinX();
   }

   public double getMinY() {
      return this.computeMinY();
   }

   public boolean isBuilt() {
      return this.built;
   }

   public void translate(double x, double y) {
      boolean guard = SegmentLengths.needsInitialization();
      // Unbuilt regions are not moved at all. Each side extent receives the offsets in its own
      // axis order: x then y for top and bottom, y then x for right and left.
      if(this.built) {
         this.sides[0].setStart(x);
         this.sides[0].setEnd(y);
         this.sides[1].setStart(y);
         this.sides[1].setEnd(x);
         this.sides[2].setStart(x);
         this.sides[2].setEnd(y);
         this.sides[3].setStart(y);
         this.sides[3].setEnd(x);
         NodeIterator ndIt = this.vertexIterator();

         while(ndIt.hasMore()) {
            Node2 vertex = ndIt.current2();
            Graph nodeGraph = (Graph)vertex.getGraph();
            NodeBounds nb = nodeGraph.getNodeBounds(vertex);
            // Node locations are moved directly in each node's own graph.
            nb.setLocation(nb.getX() + x, nb.getY() + y);
            ndIt.advance();
            if(guard) {
               return;
            }

            if(guard) {
               break;
            }
         }

         EdgeIterator edgeIt = this.edgeIterator();

         while(edgeIt.hasMore()) {
            Edge edge = edgeIt.currentEdge();
            Graph edgeGraph = (Graph)edge.getGraph();
            PointList pl = edgeGraph.getPadding((Object)edge);
            if(guard) {
               return;
            }

            int i = 0;
            while(true) {
               if(i < pl.getCount()) {
                  Point p = pl.getPoint(i);
                  // Each stored point of the edge's padding point list is shifted by the same
                  // offset.
                  pl.setPoint(i, p.getX() + x, p.getY() + y);
                  ++i;
                  if(guard) {
                     break;
                  }

                  continue;
               }

               edgeIt.advance();
               break;
            }

            if(guard) {
               break;
            }
         }

         Iterator it = this.startPoints.iterator();

         while(true) {
            if(it.hasNext()) {
               Region.Endpoint sp = (Region.Endpoint)it.next();
               sp.setX(sp.getX() + x);
               sp.setY(sp.getY() + y);
               if(guard) {
                  break;
               }

               continue;
            }

            it = this.endPoints.iterator();
            break;
         }

         while(it.hasNext()) {
            Region.Endpoint ep = (Region.Endpoint)it.next();
            ep.setX(ep.getX() + x);
            ep.setY(ep.getY() + y);
            if(guard) {
               return;
            }

            if(guard) {
               break;
            }
         }

         // Assumes a built region has a box; the box is shifted last so it matches the moved
         // nodes.
         this.bounds.shift(x, y);
      }
   }

   public Node2 getStartVertex() {
      // Source of the edge in the first start point, or null when there are none; mergeFrom and
      // the stitching checks compare regions by this.
      return !this.startPoints.isEmpty()?((Region.Endpoint)this.startPoints.get(0)).getEdge().getSource():null;
   }

   public Node2 getEndVertex() {
      // Target of the edge in the first end point, or null when there are none.
      return !this.endPoints.isEmpty()?((Region.Endpoint)this.endPoints.get(0)).getEdge().getTarget():null;
   }

   public double centerX() {
      return (this.computeMinX() + this.computeMaxX()) * 0.5D;
   }

   public double centerY() {
      return (this.computeMinY() + this.computeMaxY()) * 0.5D;
   }

   public Region.Bounds getBounds() {
      return this.bounds;
   }

   public double width() {
      return this.computeMaxX() - this.computeMinX();
   }

   public double height() {
      return this.computeMaxY() - this.computeMinY();
   }

   public boolean isClipped() {
      return this.clipped;
   }

   public void setClipped(boolean clipped) {
      this.clipped = clipped;
   }

   /**
    * Axis-aligned box kept as min and max per axis; extend only ever grows it.
    */
   static class Bounds {
      private double minX;
      private double maxX;
      private double minY;
      private double maxY;

      Bounds(NodeBounds r) {
         this(r.getX(), r.getX() + r.getWidth(), r.getY(), r.getY() + r.getHeight());
      }

      Bounds(double minX, double maxX, double minY, double maxY) {
         this.minX = minX;
         this.maxX = maxX;
         this.minY = minY;
         this.maxY = maxY;
      }

      double getMinX() {
         return this.minX;
      }

      double getMaxX() {
         return this.maxX;
      }

      double getMinY() {
         return this.minY;
      }

      double getMaxY() {
         return this.maxY;
      }

      double centerX() {
         return (this.minX + this.maxX) * 0.5D;
      }

      double centerY() {
         return (this.minY + this.maxY) * 0.5D;
      }

      public double width() {
         return this.maxX - this.minX;
      }

      public double height() {
         return this.maxY - this.minY;
      }

      void shift(double dx, double dy) {
         this.minX += dx;
         this.maxX += dx;
         this.minY += dy;
         this.maxY += dy;
      }

      void unionWith(Region.Bounds other) {
         this.extend(other.getMinX(), other.getMaxX(), other.getMinY(), other.getMaxY());
      }

      void extend(double minX, double maxX, double minY, double maxY) {
         this.minX = Math.min(this.minX, minX);
         this.maxX = Math.max(this.maxX, maxX);
         this.minY = Math.min(this.minY, minY);
         this.maxY = Math.max(this.maxY, maxY);
      }
   }

   /**
    * Connection point of the region: the edge it belongs to and coordinates copied from the given
    * point. These move with translate.
    */
   public static class Endpoint {
      private final Edge edge;
      private double x;
      private double y;

      public Endpoint(Edge edge, Point p) {
         this.edge = edge;
         this.x = p.getX();
         this.y = p.getY();
      }

      public Edge getEdge() {
         return this.edge;
      }

      public double getX() {
         return this.x;
      }

      public void setX(double x) {
         this.x = x;
      }

      public double getY() {
         return this.y;
      }

      public void setY(double y) {
         this.y = y;
      }

      public Point toPoint() {
         return new Point(this.x, this.y);
      }

      public void setPoint(Point p) {
         this.x = p.getX();
         this.y = p.getY();
      }
   }
}
