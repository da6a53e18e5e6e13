/*
 * Supplies an edge routing strategy for one region: it measures where each edge's run should lie
 * and produces the bend points that lead an edge to or around the region, using the router
 * settings' spacing, margins and corner radius. measureDistance updates two counters that spread
 * apart edges heading toward larger and smaller x, so its results depend on the order of calls,
 * and a new builder starts them afresh. Edges are looked up by their source node.
 */
package A.A.A.C.I;

import app.layout.Graph;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;

import java.util.ArrayList;
import java.util.List;

class RouteBuilder implements RoutingStrategy {
   private final List<Object> obstacles;
   private final Region layout;
   private final OrthogonalRouter settings;
   /**
    * Spacing already handed out to edges heading toward larger x; grows by one port spacing per
    * such edge.
    */
   double spacingUsed;
   /**
    * Offset for the next edge heading toward smaller x; shrinks by one port spacing per such edge.
    */
   double leftLimit;

   public RouteBuilder(List<Object> obstacles, Region layout, OrthogonalRouter settings) {
      boolean flag = SegmentLengths.needsInitialization();
      this.obstacles = obstacles;
      boolean flagCopy = flag;
      this.layout = layout;
      this.settings = settings;
      if(settings.isOctilinear()) {
         this.leftLimit = EdgeRouting.computeBendSpacing(obstacles, settings.getContext(), false, settings, layout) - 2.0D * settings.getCornerRadius();
         this.spacingUsed = 0.0D;
         if(!flagCopy) {
            return;
         }
      }

      this.leftLimit = EdgeRouting.computeBendSpacing(obstacles, settings.getContext(), false, settings, layout);
      this.spacingUsed = 0.0D;
   }

   @Override
   public double measureDistance(Point from, Point to, Edge edge) {
      boolean guard = SegmentLengths.isInitialized();
      // Source nodes that route at the node bypass all spacing and take the target's y.
      if(this.settings.isAtNodeRoute(edge.getSourceNode())) {
         return to.getY();
      } else {
         double portSpacing = this.settings.getPortSpacing();
         double nodeMargin = this.settings.getNodeMargin();
         // Capping at half the horizontal gap keeps the corner within it: radius 10 with x from 0
         // to 12 gives 6.
         double corner = Math.min(this.settings.getCornerRadius(), 0.5D * Math.abs(from.x - to.x));
         double heightAbove = EdgeRouting.maxHeightAbove(this.obstacles, this.settings);
         // Example: computeMinY 100, obstacle height 10, node margin 15, not octilinear, gives 100
         // - 15 = 85.
         double distance = this.layout.computeMinY() - Math.max(heightAbove, nodeMargin) - (this.settings.isOctilinear()?corner:0.0D);
         if(this.settings.isDistributed(edge.getSourceNode())) {
            double toX = to.getX();
            double fromX = from.getX();
            // With port spacing 5, right-heading edges get 85, 80, 75 in call order; with
            // leftLimit 20, left-heading edges get 65, 70, 75. Equal x leaves both counters
            // untouched.
            if(toX > fromX) {
               distance -= this.spacingUsed;
               this.spacingUsed += portSpacing;
               if(guard) {
                  return distance;
               }
            }

            if(toX < fromX) {
               distance -= this.leftLimit;
               this.leftLimit -= portSpacing;
            }
         }

         return distance;
      }
   }

   @Override
   public List<Object> getRoutePoints() {
      // Returns the constructor's list itself, not a copy.
      return this.obstacles;
   }

   @Override
   public Node2 findEdgeNode(Edge edge) {
      return edge.getSourceNode();
   }

   @Override
   public Point createPath(Graph graph, Region.Endpoint endpoint) {
      return endpoint.toPoint();
   }

   @Override
   public Point createReversePath(Graph graph, Region.Endpoint endpoint) {
      // The reverse path ignores the endpoint's own point and asks the graph for its edge's target
      // point.
      return graph.getTargetPoint(endpoint.getEdge());
   }

   @Override
   public List<Object> computeRoute(double x, double otherX, double y) {
      boolean guard = SegmentLengths.isInitialized();
      ArrayList points = new ArrayList();
      if(this.settings.isOctilinear()) {
         Region.Bounds bounds = this.layout.getBounds();
         double sideX = x < otherX?bounds.getMinX():bounds.getMaxX();
         double distanceToSide = Math.abs(x - sideX);
         double margin = Math.max(EdgeRouting.maxHeightAbove(this.obstacles, this.settings), this.settings.getNodeMargin());
         // The corner is capped by the distance from x to the side away from otherX, less the
         // margin when the margin is smaller. Example: x 40, otherX 100, minX 0, margin 10, radius
         // 8 gives min(8, 30) = 8 and points (40, y-8) and (48, y).
         double corner = Math.min(this.settings.getCornerRadius(), distanceToSide - (margin < distanceToSide?margin:0.0D));
         points.add(new Point(x, y - corner));
         points.add(new Point(x + (x < otherX?corner:-corner), y));
         if(guard) {
            return points;
         }
      }

      points.add(new Point(x, y));
      return points;
   }

   @Override
   public List<Object> computeRouteWithStyle(double x, double otherX, double y, SegmentLengths spacingSource) {
      ArrayList points = new ArrayList();
      Region.Bounds bounds = this.layout.getBounds();
      boolean guard = SegmentLengths.isInitialized();
      double centerX = bounds.centerX();
      double minX = bounds.getMinX();
      double maxX = bounds.getMaxX();
      boolean guardCopy = guard;
      if(this.settings.getStyleCode() == (byte)RouteStyle.ORTHOGONAL.getValue()) {
         double offset = spacingSource.getMinFirstSegment();
         Point end;
         sideChosen: {
            // The test reduces to x right of the center and x different from otherX. Those edges
            // pass the right side at maxX plus the minimum first segment, and the rest pass the
            // left side at minX minus it.
            if(x > otherX && x > centerX || x < otherX && x > centerX) {
               end = new Point(maxX + offset, y);
               if(guardCopy) {
                  break sideChosen;
               }
            }

            end = new Point(minX - offset, y);
         }

         // The orthogonal route runs at computeMinY minus the node margin to the side point's x,
         // then goes to the end.
         points.add(new Point(x, this.layout.computeMinY() - this.settings.getNodeMargin()));
         points.add(new Point(end.getX(), this.layout.computeMinY() - this.settings.getNodeMargin()));
         points.add(end);
         if(guardCopy) {
            return points;
         }
      }

      double radius = this.settings.getCornerRadius();
      double top = this.layout.computeMinY() - this.settings.getNodeMargin();
      if(x > otherX && x > centerX || x < otherX && x > centerX) {
         double rightTurnX = maxX + spacingSource.getMinFirstSegment();
         points.add(new Point(x, top - 2.0D * radius));
         rightBends: {
            // This variant makes a full rounded turn when x is more than two radii from the turn
            // column, and otherwise adds one diagonal point. Example with radius 5, top 90,
            // rightTurnX 120: x 100 gives (100,80), (105,85), (120,85), (125,90), and x 118 gives
            // (118,80), (125,87).
            if(Math.abs(x - rightTurnX - radius) > radius * 2.0D) {
               points.add(new Point(x + radius, top - radius));
               points.add(new Point(rightTurnX, top - radius));
               points.add(new Point(rightTurnX + radius, top));
               if(guardCopy) {
                  break rightBends;
               }
            }

            points.add(new Point(rightTurnX + radius, top - 2.0D * radius + Math.abs(x - rightTurnX - radius)));
         }

         points.add(new Point(rightTurnX + radius, y - radius));
         points.add(new Point(rightTurnX, y));
         if(guardCopy) {
            return points;
         }
      }

      // The left side mirrors the right with the offsets negated.
      double leftTurnX = minX - spacingSource.getMinFirstSegment();
      points.add(new Point(x, top - 2.0D * radius));
      leftBends: {
         if(Math.abs(x - leftTurnX + radius) > radius * 2.0D) {
            points.add(new Point(x - radius, top - radius));
            points.add(new Point(leftTurnX, top - radius));
            points.add(new Point(leftTurnX - radius, top));
            if(guardCopy) {
               break leftBends;
            }
         }

         points.add(new Point(leftTurnX - radius, top - 2.0D * radius + Math.abs(x - leftTurnX + radius)));
      }

      points.add(new Point(leftTurnX - radius, y - radius));
      points.add(new Point(leftTurnX, y));
      return points;
   }

   @Override
   public boolean hasSegment(double x, double otherX, SegmentLengths spacingSource) {
      double spacing = spacingSource.getMinFirstSegment();
      double corner = this.settings.isOctilinear()?this.settings.getCornerRadius():0.0D;
      Region.Bounds bounds = this.layout.getBounds();
      double minX = bounds.getMinX();
      double maxX = bounds.getMaxX();
      // True only when x and otherX differ by more than 0.01, and x either lies strictly inside
      // the region or lies within spacing plus corner of the side away from otherX. Example: minX
      // 0, maxX 100, spacing 10, no corner: x -5 with otherX 50 gives true, and x -20 gives false.
      return Math.abs(x - otherX) > 0.01D && (minX < x && maxX > x || Math.abs(x - (otherX > x?minX:maxX)) < spacing + corner);
   }

   @Override
   public List<Object> computeRouteFrom(Edge edge, double fromX, double toX) {
      ArrayList points = new ArrayList();
      boolean guard = SegmentLengths.isInitialized();
      double offset = EdgeRouting.computeOffset(this.obstacles, false, this.settings);
      double edgeSpacing = this.settings.getRouteOf(edge).getMinFirstSegment();
      boolean guardCopy = guard;
      // Endpoints within 0.01 in x yield an empty list.
      if(Math.abs(toX - fromX) > 0.01D) {
         double minY = this.layout.computeMinY();
         // At-node routes get one point at the larger of the two spacings before computeMinY.
         // Other routes get a point at fromX, offset plus edge spacing before it, and one at toX,
         // edge spacing before it.
         if(this.settings.isAtNodeRoute(edge.getSourceNode())) {
            points.add(new Point(fromX, minY - Math.max(offset, edgeSpacing)));
            if(guardCopy) {
               return points;
            }
         }

         points.add(new Point(fromX, minY - offset - edgeSpacing));
         points.add(new Point(toX, minY - edgeSpacing));
      }

      return points;
   }
}
