/*
 * Computes a horizontal band for a group of graph nodes and returns candidate anchor segments for
 * it, sorted by Segment.ORDER. layoutLabels sets the band's vertical place and height. A one-node
 * group is stretched between its nearest filtered predecessor and successor. A larger group turns
 * each filtered edge touching the given nodes into a marker and picks the position bounded by the
 * most markers. placeLabels then either passes the band to TickPlanner.collectSegments or falls
 * back to one segment at the band's anchor height, and for one-node groups it changes the node's
 * height in the graph as a side effect.
 */
package app.geometry.solver;

import app.graph2.Bounds;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.layout.CollisionIndex;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class LabelPlacer {
   /**
    * Default clearance kept between a neighbouring node and the band; setGap changes it for later
    * calls.
    */
   private static final double DEFAULT_GAP = 30.0D;
   private double gap = DEFAULT_GAP;

   public LabelPlacer() {
   }

   public void setGap(double gap) {
      this.gap = gap;
   }

   public double getGap() {
      return this.gap;
   }

   /**
    * With resolveZones set, the band is handed to TickPlanner.collectSegments together with the
    * gap; otherwise the result holds one segment at the anchor's Y.
    */
   public SortedSet placeLabels(Graph graph, LayoutNode group, Set<Object> nodes, Point location, boolean resolveZones) {
      ElementSet edges = group.getEdges();
      String state = SolverState.current();
      AnchoredBox box = this.layoutLabels(graph, group, nodes, edges, location);
      String guard = state;
      SortedSet zones;
      if (resolveZones) {
         zones = TickPlanner.collectSegments(graph, group, box, location, true, this.gap);
         if (guard == null) {
            return zones;
         }
      }

      zones = new TreeSet<>(Segment.ORDER);
      Bounds bounds = graph.getBoundingBox();
      double minX = bounds.getMinX();
      double maxX = bounds.getMaxX();
      // The fallback line runs a full graph width past each side of the bounding box: with minX 0
      // and maxX 100 it goes from x -100 to x 200 at the anchor's Y, with weight 0.
      zones.add(new Segment(new Point(minX - (maxX - minX), box.getAnchor().getY()), new Point(maxX + (maxX - minX), box.getAnchor().getY()), 0));
      return zones;
   }

   /**
    * Returns the band as an AnchoredBox whose anchor keeps the X of location and takes the chosen
    * center as Y; in the multi-node case, nodes decides which edge endpoints create markers.
    */
   private AnchoredBox layoutLabels(Graph graph, LayoutNode group, Set<Object> nodes, ElementSet edges, Point location) {
      Bounds bounds = graph.getBoundingBox();
      double minX = bounds.getMinX();
      double maxX = bounds.getMaxX();
      double minY = bounds.getMinY();
      double maxY = bounds.getMaxY();
      double height = maxY - minY;
      String state = SolverState.current();
      // Bounds of the group's nodes, collected with an empty edge set; its minY is the reference
      // from which member offsets are measured.
      Rectangle2 groupBox = GraphUtils.collectBounds(graph, group.getBinding(), new ElementSet().edges(), false);
      double groupMinY = groupBox.getMinY();
      String guard = state;
      // The one-node path counts an edge only if this filter exists and accepts it, whereas the
      // multi-node path treats a missing filter as accepting every edge.
      Reader edgeFilter = graph.getDataProvider(SolverState.EDGE_FILTER_KEY);
      if (group.size() == 1) {
         CollisionIndex index = new CollisionIndex(graph);
         Node2 node = group.getHead();
         ElementSet inEdges = index.getEdgesGoingIn(node);
         ElementSet outEdges = index.getEdgesGoingOut(node);
         if ((inEdges == null || inEdges.size() == 0) && (outEdges == null || outEdges.size() == 0)) {
            inEdges.addFromCursor(node.inEdges((Edge)null));
            outEdges.addFromCursor(node.outEdges((Edge)null));
         }

         // Starting at the graph's minY means only sources centered strictly below the top count;
         // the loop keeps the largest source center Y, which is the lowest predecessor.
         double sourceLimit = minY;
         int foundSource = 0;
         EdgeIterator inCursor = inEdges.edges();

         while(inCursor.ok()) {
            Edge edge = inCursor.edge();
            if (edgeFilter != null && edgeFilter.getBool(edge) && graph.getCenterY(edge.source()) > sourceLimit) {
               sourceLimit = graph.getCenterY(edge.source());
               foundSource = 1;
            }

            inCursor.next();
            if (guard != null) {
               break;
            }
         }

         // Mirrors the source scan from the bottom: the smallest target center Y wins, giving the
         // nearest successor below.
         double targetLimit = maxY;
         int foundTarget = 0;
         EdgeIterator outCursor = outEdges.edges();

         while(outCursor.ok()) {
            Edge edge = outCursor.edge();
            if (edgeFilter != null && edgeFilter.getBool(edge) && graph.getCenterY(edge.target()) < targetLimit) {
               targetLimit = graph.getCenterY(edge.target());
               foundTarget = 1;
            }

            outCursor.next();
            if (guard != null) {
               break;
            }
         }

         double offset = 0.0D;
         NodeSize size = graph.getSize(node);
         double nodeHeight = size.getHeight();
         double span;
         // With both sides found, the span is the distance between them: sources at Y 100 and
         // targets at Y 300 give 200, so a 40-high node becomes 200 high; otherwise the node keeps
         // its height.
         if (foundSource != 0 && foundTarget != 0) {
            span = targetLimit - sourceLimit;
            if (guard != null) {
               span = nodeHeight;
            }
         } else {
            span = nodeHeight;
         }

         // The node is resized in the graph itself, so callers see the stretched height after this
         // method returns.
         double boxHeight = Math.max(nodeHeight, span);
         NodeSize newSize = new NodeSize(size.getWidth(), boxHeight);
         graph.setSize(node, newSize);
         graph.setSize(node, newSize);
         double center = 0.0D;
         NodeSpacing spacing = (NodeSpacing)graph.getDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY).get(node);
         chooseCenter: {
            if (foundSource != 0 && foundTarget != 0) {
               // This is the midpoint between both limits. When only one side was found, the
               // box is offset by the gap and node spacing from that side's limit.
               center = (targetLimit + sourceLimit) / 2.0D;
               if (guard == null) {
                  break chooseCenter;
               }
            }

            if (foundSource != 0 && foundTarget == 0) {
               center = sourceLimit + newSize.getHeight() / 2.0D + this.gap + spacing.top;
               if (guard == null) {
                  break chooseCenter;
               }
            }

            if (foundSource == 0 && foundTarget != 0) {
               center = targetLimit - newSize.getHeight() / 2.0D - this.gap - spacing.bottom;
            }
         }

         // The box starts one graph width left of minX and is three widths wide; its y is the
         // chosen center and its height the stretched node height, so in the example above both
         // are 200.
         double boxX = minX - (maxX - minX);
         double boxY = center;
         double boxWidth = (maxX - minX) * 3.0D;
         double boxSpan = boxHeight;
         index.dispose();
         return new AnchoredBox(boxX, boxY, boxWidth, boxSpan, new Point(location.getX(), center));
      }

      // Records each member's Y offset from the group's top, so each marker position is shifted by
      // the other endpoint's place inside the group.
      NodeMap offsets = graph.createNodeMap();
      NodeIterator nodeCursor = group.getBinding();

      while(nodeCursor.ok()) {
         Node2 member = nodeCursor.node();
         offsets.setDouble(member, graph.getLocation(member).getY() - groupMinY);
         nodeCursor.next();
         if (guard != null) {
            break;
         }
      }

      // One slot per group edge, filled by edge index; edges rejected by the filter, or touching
      // none of the given nodes, leave their slot null and are skipped later.
      Marker[] markers = new Marker[edges.size()];
      int edgeIndex = 0;
      EdgeIterator edgeCursor = edges.edges();

      while(true) {
         if (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            if (guard != null) {
               break;
            }

            if (edgeFilter == null || edgeFilter.getBool(edge)) {
               if (nodes.contains(edge.source())) {
                  // ABOVE marker: the source's bottom plus the gap, less the target's offset; a
                  // source centered at 100 and 20 high, with gap 30 and target offset 10, gives
                  // 100 + 10 + 30 - 10 = 130.
                  double position = graph.getCenterY(edge.source()) + graph.getHeight(edge.source()) / 2.0D + this.gap - offsets.getDouble(edge.target());
                  markers[edgeIndex] = new Marker(position, Marker.ABOVE);
               }

               if (nodes.contains(edge.target())) {
                  double sourceHeight = graph.getHeight(edge.source());
                  // BELOW marker: the target's top minus the gap and the source's height, less the
                  // source's offset; when both endpoints are in nodes, this replaces the ABOVE
                  // marker in the same slot.
                  double position = graph.getCenterY(edge.target()) - graph.getHeight(edge.target()) / 2.0D - this.gap - sourceHeight - offsets.getDouble(edge.source());
                  markers[edgeIndex] = new Marker(position, Marker.BELOW);
               }
            }

            ++edgeIndex;
            edgeCursor.next();
            if (guard == null) {
               continue;
            }
         }

         // The offset map is released once all markers exist, before the candidate scan starts.
         graph.disposeNodeMap(offsets);
         break;
      }

      // Count the markers that bound each candidate position and keep the best one.
      int bestCount = 0;
      double bestPosition = 0.0D;
      // The graph's height stands in as the distance when no marker bounds a side, so a group with
      // no markers gets position 0 and a band twice that height.
      double bestBelow = height;
      double bestAbove = height;
      int i = 0;

      while(i < markers.length) {
         Marker marker = markers[i];
         // Runs once per non-null marker, using its position as the candidate; the break at the
         // end leaves the labeled block after that one pass.
         candidate: while(marker != null) {
            double position = markers[i].getPosition();
            int count = 0;
            double below = height;
            double above = height;
            int j = 0;

            while(j < markers.length) {
               marker = markers[j];
               if (guard != null) {
                  continue candidate;
               }

               if (marker != null) {
                  // A BELOW marker at or after the candidate bounds it from below, and an ABOVE
                  // marker at or before it bounds it from above; each side keeps its nearest
                  // distance, and a marker counts itself.
                  if (markers[j].getPosition() >= position && markers[j].getSide() == Marker.BELOW) {
                     double distance = markers[j].getPosition() - position;
                     if (distance < below) {
                        below = distance;
                     }

                     ++count;
                  }

                  if (markers[j].getPosition() <= position && markers[j].getSide() == Marker.ABOVE) {
                     double distance = position - markers[j].getPosition();
                     if (distance < above) {
                        above = distance;
                     }

                     ++count;
                  }
               }

               ++j;
               if (guard != null) {
                  break;
               }
            }

            // The strict comparison keeps the earliest candidate on ties: with ABOVE at 50 and
            // BELOW at 120 both candidates reach count 2, so 50 wins with above 0 and below 70.
            if (count > bestCount) {
               bestCount = count;
               bestPosition = position;
               bestAbove = above;
               bestBelow = below;
            }
            break;
         }

         ++i;
         if (guard != null) {
            break;
         }
      }

      // The anchor sits half the group's height past the winning position, and the band reaches
      // bestAbove before that center and bestBelow after it.
      double center = bestPosition + groupBox.getHeight() / 2.0D;
      return new AnchoredBox(minX - (maxX - minX), center - bestAbove, (maxX - minX) * 3.0D, bestAbove + bestBelow, new Point(location.getX(), center));
   }

   /**
    * A rectangle that also carries the point where the group is anchored.
    */
   public static class AnchoredBox extends Rect {
      private Point anchor;

      public AnchoredBox(double x, double y, double width, double height, Point anchor) {
         super(x, y, width, height);
         this.anchor = anchor;
      }

      public Point getAnchor() {
         return this.anchor;
      }

      public void setAnchor(Point anchor) {
         this.anchor = anchor;
      }
   }

   /**
    * A candidate line for the group's anchor, weighted by its distance to the wanted place
    * (smaller is better).
    */
   static class Segment {
      /** Lower weight first; lines of the same weight by their start, then their end point. */
      static final Comparator<Segment> ORDER = Comparator.<Segment>comparingInt(s -> s.weight)
            .thenComparingDouble(s -> s.start.getX()).thenComparingDouble(s -> s.start.getY())
            .thenComparingDouble(s -> s.end.getX()).thenComparingDouble(s -> s.end.getY());
      private final Point start;
      private final Point end;
      private final int weight;

      Segment(Point start, Point end, int weight) {
         this.start = start;
         this.end = end;
         this.weight = weight;
      }
   }

   /**
    * One bound taken from an edge: a Y position tagged ABOVE when a candidate must lie at or after
    * it, or BELOW when the candidate must lie at or before it.
    */
   static class Marker {
      public static final byte ABOVE = 0;
      public static final byte BELOW = 1;
      private double position;
      private byte side;

      Marker(double position, byte side) {
         this.side = side;
         this.position = position;
      }

      public byte getSide() {
         return this.side;
      }

      public void setSide(byte side) {
         this.side = side;
      }

      public double getPosition() {
         return this.position;
      }

      public void setPosition(double position) {
         this.position = position;
      }
   }
}
