/*
 * Supplies routing geometry for edges led below the region and then across to their target x.
 * measureDistance picks the horizontal channel y for each edge and, for distributed targets,
 * consumes leftOffset or rightOffset so successive edges get different channels, which makes the
 * order of calls decide which edge gets which offset. computeRoute, computeRouteWithStyle and
 * computeRouteFrom build bend lists from the region's bounds and max Y, the node margin, corner
 * radius and minimum first segment, and hasSegment tests whether a target x needs such a detour.
 * Edge ends resolve to the target node, the source point, or an endpoint's own point.
 */
package A.A.A.C.I;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.List;

class EdgeRouteSpacing implements RoutingStrategy {
   private final List<Object> items;
   private final Region context;
   private final OrthogonalRouter options;
   /**
    * Starts at 0 and grows by the edge spacing after each leftward edge into a distributed target.
    */
   double leftOffset = 0.0D;
   /**
    * Starts at the computed bend spacing and shrinks by the edge spacing after each rightward
    * edge. Example: bend spacing 40 and edge spacing 10 give offsets 40, 30, 20 for right edges
    * and 0, 10, 20 for left ones.
    */
   double rightOffset;

   public EdgeRouteSpacing(List<Object> items, Region context, OrthogonalRouter options) {
      this.items = items;
      boolean initialized = SegmentLengths.isInitialized();
      this.context = context;
      this.options = options;
      if (options.isOctilinear()) {
         // Octilinear routes reserve two corner radii: bend spacing 40 with radius 5 leaves 30.
         this.rightOffset = EdgeRouting.computeBendSpacing(items, options.getContext(), true, options, context) - 2.0D * options.getCornerRadius();
         if (initialized) {
            return;
         }
      }

      this.rightOffset = EdgeRouting.computeBendSpacing(items, options.getContext(), true, options, context);
   }

   @Override
   public double measureDistance(Point sourcePoint, Point targetPoint, Edge edge) {
      boolean needsInit = SegmentLengths.needsInitialization();
      // Edges into an at-node-route target keep the source y.
      if (this.options.isAtNodeRoute(edge.target())) {
         return sourcePoint.getY();
      } else {
         double spacing = this.options.getEdgeSpacing();
         double verticalOffset = this.options.getNodeMargin();
         // Capped at half the horizontal run: radius 10 with a run of 12 gives 6.
         double cornerSize = Math.min(this.options.getCornerRadius(), Math.abs(sourcePoint.x - targetPoint.x) * 0.5D);
         double minimumOffset = EdgeRouting.maxHeightBelow(this.items, this.options);
         // Example: region max Y 200, items height 8, node margin 20 and octilinear corner 6 give
         // y 226.
         double y = this.context.computeMaxY() + Math.max(minimumOffset, verticalOffset) + (this.options.isOctilinear()?cornerSize:0.0D);
         // parallel edges are stacked by consuming the offsets from both sides
         if (this.options.isDistributed(edge.target())) {
            // Rightward edges return with the right offset; edges with equal x get no offset.
            if (targetPoint.getX() > sourcePoint.getX()) {
               y += this.rightOffset;
               this.rightOffset -= spacing;
               if (!needsInit) {
                  return y;
               }
            }

            if (targetPoint.getX() < sourcePoint.getX()) {
               y += this.leftOffset;
               this.leftOffset += spacing;
            }
         }

         return y;
      }
   }

   @Override
   public List<Object> getRoutePoints() {
      return this.items;
   }

   @Override
   public Node2 findEdgeNode(Edge edge) {
      return edge.target();
   }

   @Override
   public Point createPath(Graph graph, Region.Endpoint portInfo) {
      return graph.getSourcePoint(portInfo.getEdge());
   }

   @Override
   public Point createReversePath(Graph graph, Region.Endpoint portInfo) {
      return portInfo.toPoint();
   }

   @Override
   public List<Object> computeRoute(double lowX, double highX, double highY) {
      boolean needsInit = SegmentLengths.needsInitialization();
      ArrayList<Object> bends = new ArrayList<>();
      if (this.options.isOctilinear()) {
         Region.Bounds bounds = this.context.getBounds();
         // Measured from highX to minX when lowX < highX, otherwise to maxX.
         double distance = Math.abs(highX - (lowX < highX?bounds.getMinX():bounds.getMaxX()));
         double offset = Math.max(EdgeRouting.maxHeightBelow(this.items, this.options), this.options.getNodeMargin());
         // The offset is taken off the distance only when it is smaller. Example: radius 10,
         // distance 25, offset 20 give min(10, 5) = 5.
         double cornerSize = Math.min(this.options.getCornerRadius(), distance - (offset < distance?offset:0.0D));
         // With the flag set, octilinear routes get two bends cutting the corner at (highX,
         // highY); other routes get a single bend there.
         bends.add(new Point(highX + (lowX < highX?-cornerSize:cornerSize), highY));
         bends.add(new Point(highX, highY + cornerSize));
         if (!needsInit) {
            return bends;
         }
      }

      bends.add(new Point(highX, highY));
      return bends;
   }

   /**
    * Routes from lowY out past the region's left or right side by the first-segment minimum, down
    * to the region's max Y plus node margin, then across to highX. Orthogonal style returns three
    * bends; other styles cut the corners at 45 degrees by the corner radius.
    */
   @Override
   public List<Object> computeRouteWithStyle(double lowX, double highX, double lowY, SegmentLengths l) {
      ArrayList<Object> bends = new ArrayList<>();
      Region.Bounds bounds = this.context.getBounds();
      double centerX = bounds.centerX();
      boolean needsInit = SegmentLengths.needsInitialization();
      double maxX = bounds.getMaxX();
      double minX = bounds.getMinX();
      boolean orthogonal;
      if (this.options.getStyleCode() == (byte)RouteStyle.ORTHOGONAL.getValue()) {
         orthogonal = true;
      } else {
         orthogonal = false;
      }

      if (orthogonal) {
         double firstSegment = l.getMinFirstSegment();
         double verticalOffset = this.options.getNodeMargin();
         double maxY = this.context.computeMaxY();
         // Both clauses require highX < centerX, so together they mean highX left of the region
         // center and lowX different from highX; such routes pass the left side, all others the
         // right.
         if (lowX > highX && highX < centerX || lowX < highX && highX < centerX) {
            bends.add(new Point(minX - firstSegment, lowY));
            bends.add(new Point(minX - firstSegment, maxY + verticalOffset));
            if (!needsInit) {
               bends.add(new Point(highX, maxY + verticalOffset));
               return bends;
            }
         }

         bends.add(new Point(maxX + firstSegment, lowY));
         bends.add(new Point(maxX + firstSegment, maxY + verticalOffset));
         bends.add(new Point(highX, maxY + verticalOffset));
         if (!needsInit) {
            return bends;
         }
      }

      double cornerSize = this.options.getCornerRadius();
      double channelY = this.context.computeMaxY() + this.options.getNodeMargin();
      if (lowX > highX && highX < centerX || lowX < highX && highX < centerX) {
         double startX = minX - l.getMinFirstSegment();
         bends.add(new Point(startX, lowY));
         bends.add(new Point(startX - cornerSize, lowY + cornerSize));
         double distance = Math.abs(startX - cornerSize - highX);
         // Full corners need more than twice the radius; otherwise two bends end in a 45-degree
         // diagonal, since the last segment's x and y changes both equal distance. Example: minX
         // 0, first segment 15, radius 10 give startX -15, and highX 40 gives distance 65 > 20.
         if (distance > cornerSize * 2.0D) {
            bends.add(new Point(startX - cornerSize, channelY));
            bends.add(new Point(startX, channelY + cornerSize));
            bends.add(new Point(highX - cornerSize, channelY + cornerSize));
            if (!needsInit) {
               bends.add(new Point(highX, channelY + 2.0D * cornerSize));
               return bends;
            }
         }

         bends.add(new Point(startX - cornerSize, channelY + 2.0D * cornerSize - distance));
         bends.add(new Point(highX, channelY + 2.0D * cornerSize));
         if (!needsInit) {
            return bends;
         }
      }

      double startX = maxX + l.getMinFirstSegment();
      bends.add(new Point(startX, lowY));
      bends.add(new Point(startX + cornerSize, lowY + cornerSize));
      double distance = Math.abs(startX + cornerSize - highX);
      if (distance > cornerSize * 2.0D) {
         bends.add(new Point(startX + cornerSize, channelY));
         bends.add(new Point(startX, channelY + cornerSize));
         bends.add(new Point(highX + cornerSize, channelY + cornerSize));
         if (!needsInit) {
            bends.add(new Point(highX, channelY + 2.0D * cornerSize));
            return bends;
         }
      }

      bends.add(new Point(startX + cornerSize, channelY + 2.0D * cornerSize - distance));
      bends.add(new Point(highX, channelY + 2.0D * cornerSize));
      return bends;
   }

   @Override
   public boolean hasSegment(double sourceX, double targetX, SegmentLengths l) {
      double firstSegment = l.getMinFirstSegment();
      double cornerSize = 0.0D;
      if (this.options.isOctilinear()) {
         cornerSize = this.options.getCornerRadius();
      }

      Region.Bounds bounds = this.context.getBounds();
      double minX = bounds.getMinX();
      double maxX = bounds.getMaxX();
      // Example: region x from 0 to 100, first segment 15, no corner, source 50, target 110: 110
      // lies 10 from maxX, under 15, so true. A target within 0.01 of the source always gives
      // false.
      return Math.abs(targetX - sourceX) > 0.01D && (minX < targetX && maxX > targetX || Math.abs(targetX - (targetX > sourceX?maxX:minX)) < firstSegment + cornerSize);
   }

   /**
    * Returns no bends when dim1 and dim2 lie within 0.01. An at-node-route target gets one bend at
    * dim2, below max Y by the larger of extra height and first segment; other targets get a bend
    * at dim1 and one at dim2 lower by the extra height.
    */
   @Override
   public List<Object> computeRouteFrom(Edge edge, double dim1, double dim2) {
      ArrayList<Object> bends = new ArrayList<>();
      boolean initialized = SegmentLengths.isInitialized();
      double extraHeight = EdgeRouting.computeOffset(this.items, true, this.options);
      double firstSegment = this.options.getRouteOf(edge).getMinFirstSegment();
      if (Math.abs(dim2 - dim1) > 0.01D) {
         double maxY = this.context.computeMaxY();
         if (this.options.isAtNodeRoute(this.findEdgeNode(edge))) {
            bends.add(new Point(dim2, maxY + Math.max(extraHeight, firstSegment)));
            if (initialized) {
               return bends;
            }
         }

         bends.add(new Point(dim1, maxY + firstSegment));
         bends.add(new Point(dim2, maxY + firstSegment + extraHeight));
      }

      return bends;
   }
}
