/*
 * Collects the axis-parallel route segments of every edge that the engine does not treat as fixed,
 * then hands them down a tree of Constraint nodes so that each node ends up holding the pieces of
 * route that run inside its bounds. The callbacks share two fields and need this order: onExpand
 * fills pendingSegments, onStart gives that list to the first node started, onPath moves a node's
 * segments to the neighbours they pass through, onVisit turns the segments a node still holds into
 * LaneLink records for its CrossingDetector, onFinish detaches those records again, and onDone
 * drops the state.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.LineSegment;
import app.graph2.Guard;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.SlotNode;
import app.layout.Alignment;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class EdgeRouteBuilder extends ExtensionBase {

   private static final double EPSILON = 1.0E-6D;

   /**
    * Maps each Constraint to the List of RouteSegment pieces currently assigned to it; a node with
    * no entry has no route passing through it.
    */
   private HashMap routesByNode;
   /**
    * Segments gathered by onExpand that no node owns yet; null once onStart has handed them over
    * or when no edge produced a segment.
    */
   private List<Object> pendingSegments;

   @Override
   public void onDone() {
      // The fields are cleared after the superclass cleanup, so onPath, onVisit and addSegment
      // need a new onExpand before they can be used again.
      super.onDone();
      this.routesByNode = null;
      this.pendingSegments = null;
   }

   /**
    * Splits each of the node's segments into consecutive runs of lines, one run per neighbour, and
    * files each run under that neighbour; lines that only pass through a neighbour are stored
    * there as single-line fragments by attachSegment.
    */
   @Override
   public void onPath(Constraint node, List<Object> neighbors) {
      SlotNode[] shared = SearchStage.getSharedBuffers();

      List<RouteSegment> segments = (List)this.routesByNode.get(node);
      if (segments != null) {
         for(RouteSegment segment : segments) {
            Edge edge = segment.edge;
            Constraint lastConn = null;
            int startIndex = 0;

            // The walk over a segment's lines only runs while SearchStage.getSharedBuffers()
            // returns null.
            for(int i = 0; shared == null && i < segment.lines.length; ++i) {
               LineSegment line = segment.lines[i];
               if (shared != null) {
                  break;
               }

               if (lastConn != null && !lastConn.getBounds().containsPointOf(line.getEnd())) {
                  // this line ends outside lastConn: store the lines collected since startIndex with it
                  RouteSegment dummy = this.sliceSegment(edge, segment, startIndex, i - startIndex + 1);
                  this.addSegment(lastConn, dummy);
               } else if (lastConn != null) {
                  continue;
               }

               // Picks the neighbour that contains the end of this line; that neighbour becomes
               // the owner of the run that starts here.
               lastConn = this.attachSegment(neighbors, line, lastConn, segment.offset + i, edge);
               startIndex = i;
               if (lastConn == null) {
                  // No neighbour contains the line's end, so the rest of the segment stays
                  // unassigned.
                  break;
               }
            }

            if (lastConn != null) {
               RouteSegment dummy = this.sliceSegment(edge, segment, startIndex, segment.lines.length - startIndex);
               this.addSegment(lastConn, dummy);
            }

            if (shared != null) {
               return;
            }
         }

         // The node gives up its segments once they have been passed on to its neighbours.
         this.routesByNode.remove(node);
      }
   }

   /**
    * Copies lines[startIndex .. startIndex + length - 1] and shifts the offset to match, so offset
    * 4 with startIndex 2 gives a slice whose first line sits at position 6 of the edge's route.
    */
   private RouteSegment sliceSegment(Edge edge, RouteSegment segment, int startIndex, int length) {
      LineSegment[] lines = new LineSegment[length];
      System.arraycopy(segment.lines, startIndex, lines, 0, length);
      return new RouteSegment(edge, lines, segment.offset + startIndex);
   }

   /**
    * Returns the last touching node whose bounds contain the line's end; every other touching node
    * that is not lastNode, and where the line does more than touch its border, gets a one-line
    * fragment with the given offset.
    */
   private Constraint attachSegment(List<Object> nodes, LineSegment line, Constraint lastNode, int offset, Edge edge) {
      Constraint endNode = null;
      SlotNode[] shared = SearchStage.getSharedBuffers();

      for(Object candidate : nodesTouching(nodes, line)) {
         Constraint node = (Constraint)candidate;
         if (shared != null) {
            return node;
         }

         // Nodes whose border the line only meets at its start or its end are ignored entirely.
         if (!alignsWithSide(node, line, true) && !alignsWithSide(node, line, false)) {
            if (node.getBounds().containsPointOf(line.getEnd())) {
               // The node that contains the end is not given a fragment here; the caller stores
               // the full run for it instead.
               endNode = node;
               if (shared == null) {
                  continue;
               }
            }

            if (node != lastNode) {
               RouteSegment fragment = new RouteSegment(edge, new LineSegment[]{line}, offset);
               this.addSegment(node, fragment);
            }
         }

         if (shared != null) {
            return endNode;
         }
      }

      return endNode;
   }

   /**
    * Creates the node's list on first use, so one node can collect pieces from many edges.
    */
   private void addSegment(Constraint node, RouteSegment segment) {
      List<RouteSegment> nodeSegments = (List)this.routesByNode.get(node);
      if (nodeSegments == null) {
         nodeSegments = new ArrayList();
         this.routesByNode.put(node, nodeSegments);
      }

      nodeSegments.add(segment);
   }

   /**
    * Returns the nodes whose bounds the line overlaps, in list order.
    */
   private static List<Object> nodesTouching(List<Object> nodes, LineSegment line) {
      ArrayList touching = new ArrayList();
      SlotNode[] shared = SearchStage.getSharedBuffers();

      for(Object candidate : nodes) {
         Constraint n = (Constraint)candidate;
         if (line.overlapsRect(n.getBounds())) {
            touching.add(n);
         }

         if (shared != null) {
            break;
         }
      }

      return touching;
   }

   /**
    * Tells whether the chosen endpoint lies within 1.0E-6 of the side the line would leave or
    * enter through. For a node with x from 0 to 10 and a line from (10,5) to (20,5), the start
    * tested with first=true matches maxX, so the line only starts on the right edge. Lines that
    * are neither horizontal nor vertical never match.
    */
   private static boolean alignsWithSide(Constraint node, LineSegment line, boolean first) {
      Point start = line.getStart();
      Point end = line.getEnd();
      Point endpoint = first ? start : end;
      boolean aligned;
      if (line.isHorizontal()) {
         // True for a start on a line running toward larger x, or for an end on a line running
         // toward smaller x; both cases test maxX, the other two test minX.
         if ((start.getX() <= end.getX() || !first) && (start.getX() >= end.getX() || first)) {
            aligned = Math.abs(endpoint.getX() - node.getMaxX()) < 1.0E-6D;
         } else {
            aligned = Math.abs(endpoint.getX() - node.getMinX()) < 1.0E-6D;
         }
      } else if (line.isVertical()) {
         if ((start.getY() <= end.getY() || !first) && (start.getY() >= end.getY() || first)) {
            aligned = Math.abs(endpoint.getY() - node.getMaxY()) < 1.0E-6D;
         } else {
            aligned = Math.abs(endpoint.getY() - node.getMinY()) < 1.0E-6D;
         }
      } else {
         aligned = false;
      }

      return aligned;
   }

   @Override
   public void onVisit(Constraint node) {
      SlotNode[] shared = SearchStage.getSharedBuffers();
      List<RouteSegment> nodeSegments = (List)this.routesByNode.get(node);
      if (nodeSegments != null && nodeSegments.size() > 0) {
         // The node's visitor is cast to CrossingDetector, so every node that holds segments must
         // carry one.
         CrossingDetector detector = (CrossingDetector) node.getVisitor();

         for(RouteSegment segment : nodeSegments) {
            Rect bounds = node.getBounds();
            LineSegment firstLine = segment.lines[0];
            LineSegment lastLine = segment.lines[segment.lines.length - 1];
            // The first line is checked at its start and the last line at its end, which gives the
            // places where the run enters and leaves the node.
            PortShift startShift = this.boundaryShift(bounds, firstLine, true);
            PortShift endShift = this.boundaryShift(bounds, lastLine, false);
            // A side and range stay null when the run's endpoint lies inside the node instead of
            // on its border.
            LaneLink record = new LaneLink(segment.edge, node, startShift.range, endShift.range, startShift.side, endShift.side, segment.offset);
            detector.registerRoute(record, segment.edge, segment.edge.getGraph());
            if (shared != null) {
               break;
            }
         }

      }
   }

   @Override
   public void onFinish(Constraint node) {
      SlotNode[] shared = SearchStage.getSharedBuffers();
      if (((CrossingDetector) node.getVisitor()).getRoutes() != null) {
         Guard paths = ((CrossingDetector) node.getVisitor()).getRoutes();

         for(int i = 0; i < paths.size(); ++i) {
            CrossingDetector.RouteRecord record = (CrossingDetector.RouteRecord)paths.get(i);
            record.detach();
            if (shared != null) {
               break;
            }
         }
      }

   }

   /**
    * Finds the border an endpoint sits on, using a 1.0E-6 tolerance. For bounds with minX 0 and
    * width 10, a horizontal first line starting at x = 0 gives RIGHT and Domain(y, y, 0, true);
    * the same point as the end of the last line gives LEFT.
    */
   private PortShift boundaryShift(Rect bounds, LineSegment line, boolean first) {
      double minX = bounds.getMinX();
      // The maximum is taken as the minimum plus the width or height.
      double maxX = minX + bounds.getWidth();
      double minY = bounds.getMinY();
      double maxY = minY + bounds.getHeight();
      Point endpoint = first ? line.getStart() : line.getEnd();
      double x = endpoint.getX();
      double y = endpoint.getY();
      if (Settings.isHorizontalSegment(line)) {
         if (x < minX + 1.0E-6D) {
            return new PortShift(first ? Alignment.RIGHT : Alignment.LEFT, new Domain(y, y, minX, true));
         }

         if (x > maxX - 1.0E-6D) {
            return new PortShift(first ? Alignment.LEFT : Alignment.RIGHT, new Domain(y, y, maxX, true));
         }
      } else {
         if (y < minY + 1.0E-6D) {
            return new PortShift(first ? Alignment.DOWN : Alignment.UP, new Domain(x, x, minY, false));
         }

         if (y > maxY - 1.0E-6D) {
            return new PortShift(first ? Alignment.UP : Alignment.DOWN, new Domain(x, x, maxY, false));
         }
      }

      // The endpoint is not on the border for the line's direction, so both side and range are
      // null.
      return new PortShift((Alignment)null, (Domain)null);
   }

   @Override
   public void onStart(Constraint node) {
      if (this.pendingSegments != null) {
         this.routesByNode.put(node, this.pendingSegments);
         this.pendingSegments = null;
      }

   }

   @Override
   public void onExpand(SearchContext context, LineLayout state) {
      super.onExpand(context, state);
      SlotNode[] shared = SearchStage.getSharedBuffers();
      Graph graph = context.getGraph();
      this.routesByNode = new HashMap();
      Engine engine = context.getEngine();
      this.pendingSegments = new ArrayList();

      for(EdgeIterator edgeIterator = graph.edgeIterator(); edgeIterator.hasNext(); edgeIterator.advance()) {
         Edge edge = edgeIterator.currentEdge();
         boolean skipEdge = engine.isFixed(edge);
         if (shared != null || !skipEdge) {
            SegmentIterator chainIterator = graph.getRoute(edge).segmentCursor();
            // Orthogonal edges become one RouteSegment that holds all of their computed lines,
            // starting at offset 0.
            if (Settings.isOrthogonalEdge(edge, graph)) {
               LineSegment[] lines = Settings.computeSegments(edge, graph);
               this.pendingSegments.add(new RouteSegment(edge, lines, 0));
            } else {
               // The offset counts every segment of the route, including rejected ones, so it
               // stays the segment's position in the full chain.
               for(int offset = 0; chainIterator.hasNext(); ++offset) {
                  LineSegment line = chainIterator.segment();
                  boolean accepted = Settings.isAxisSegment(line);
                  if (shared != null) {
                     break;
                  }

                  if (accepted) {
                     this.pendingSegments.add(new RouteSegment(edge, new LineSegment[]{line}, offset));
                  }

                  chainIterator.advance();
                  if (shared != null) {
                     break;
                  }
               }
            }

            if (shared != null) {
               break;
            }
         }
      }

      // Storing null here makes onStart skip giving an empty list to a node.
      if (this.pendingSegments.isEmpty()) {
         this.pendingSegments = null;
      }

   }

   /**
    * The border side an endpoint sits on and its one-point range; both are null for an interior
    * endpoint.
    */
   private static class PortShift {
      final Alignment side;
      final Domain range;

      PortShift(Alignment side, Domain range) {
         this.side = side;
         this.range = range;
      }
   }

   /**
    * A run of consecutive lines of one edge's route.
    */
   private static class RouteSegment {
      final Edge edge;
      /**
       * Position of lines[0] within the edge's full chain of segments.
       */
      final int offset;
      final LineSegment[] lines;

      RouteSegment(Edge edge, LineSegment[] lines, int offset) {
         this.edge = edge;
         this.offset = offset;
         this.lines = lines;
      }
   }
}
