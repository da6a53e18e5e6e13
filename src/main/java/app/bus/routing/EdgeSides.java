/*
 * Geometric helpers that decide on which side of a node a point, a group of nodes or a bundle of
 * edges lies, using node bounds from the Graph. sideOfPoint and sideOfPointRelativeTo classify a
 * point against node bounds. sideBounds and nodesOnSide take a side byte; one builds the gap
 * rectangle between a node and a group, the other keeps the group members lying beyond a spacing.
 * sideOfBundle and bundleSide tally votes in a four-slot array ordered north, south, west, east
 * and return the side with the highest count, with earlier slots winning ties. bundleSide adds
 * port attribute votes and a half-vote bias from isSpreadHorizontally.
 */
package app.bus.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.Keys;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.NodeBounds;

class EdgeSides {

   /**
    * Holds the four compass values combined with bitwise OR; the static block sets it.
    */
   private static final byte SIDE_MASK;

   public static final Compass sideOfPoint(Graph graph, Node2 n1, Point p) {
      // Left and right are tested before top and bottom, so a point outside a corner gives WEST or
      // EAST. A point inside or on the border gives ANY. Example: for bounds x 0..10 and y 0..10,
      // (-1, -5) gives WEST and (5, 11) gives SOUTH.
      NodeBounds b = graph.getNodeBounds(n1);
      double left = b.getX();
      double top = b.getY();
      double right = left + b.getWidth();
      double bottom = top + b.getHeight();
      if (p.x < left) {
         return Compass.WEST;
      } else if (p.x > right) {
         return Compass.EAST;
      } else if (p.y < top) {
         return Compass.NORTH;
      } else if (p.y > bottom) {
         return Compass.SOUTH;
      } else {
         return Compass.ANY;
      }
   }

   public static final Compass sideOfPointRelativeTo(Graph graph, Node2 n1, Point p, Node2 n2) {
      // n1 only chooses the order of tests, through sideOfPoint. The bounds compared with p are
      // those of n2.
      NodeBounds b = graph.getNodeBounds(n2);
      double left = b.getX();
      double top = b.getY();
      double right = left + b.getWidth();
      double bottom = top + b.getHeight();
      switch (sideOfPoint(graph, n1, p).getValue()) {
         case 1:
            // Tests first whether n2 lies wholly left or wholly right of p, then whether it lies
            // wholly above or below.
            if (left < p.x && right < p.x) {
               return Compass.WEST;
            }

            if (left > p.x && right > p.x) {
               return Compass.EAST;
            }

            if (bottom < p.y) {
               return Compass.NORTH;
            }

            if (top > p.y) {
               return Compass.SOUTH;
            }
         case 2:
            if (left < p.x && right < p.x) {
               return Compass.WEST;
            }

            if (left > p.x && right > p.x) {
               return Compass.EAST;
            }

            if (bottom < p.y) {
               return Compass.NORTH;
            }

            if (top > p.y) {
               return Compass.SOUTH;
            }
         case 8:
            // Here the vertical test comes first: n2 wholly above p gives NORTH and wholly below
            // gives SOUTH. Only after that is the horizontal position checked.
            if (top < p.y && bottom < p.y) {
               return Compass.NORTH;
            }

            if (top > p.y && bottom > p.y) {
               return Compass.SOUTH;
            }

            if (right < p.x) {
               return Compass.WEST;
            }

            if (left > p.x) {
               return Compass.EAST;
            }
         case 4:
            if (top < p.y && bottom < p.y) {
               return Compass.NORTH;
            }

            if (top > p.y && bottom > p.y) {
               return Compass.SOUTH;
            }

            if (right < p.x) {
               return Compass.WEST;
            }

            if (left > p.x) {
               return Compass.EAST;
            }
         default:
            return Compass.ANY;
      }
   }

   public static final Rectangle2 sideBounds(Graph graph, Node2 n1, NodeList2 nodes, byte side) {
      // The edge set passed in is empty, so only the node boxes make up nodesBounds.
      Rectangle2 nodesBounds = GraphUtils.collectBounds(graph, nodes.nodeIterator(), new ElementSet().edges(), false);
      String scope = RoutingScope.active();
      Rectangle2 bounds = new Rectangle2();
      switch (side) {
         // Gap between the bottom of the nodes and n1's top, wide enough to cover both. Example:
         // n1 at x 20..80 with top 100, and nodes at x 0..50 ending at y 60, give x 0, y 60, width
         // 80 and height 40.
         case 1:
            double far1 = Math.min(graph.getX(n1), nodesBounds.getX());
            double min1 = nodesBounds.getY() + nodesBounds.getHeight();
            double max1 = Math.max(graph.getX(n1) + graph.getWidth(n1),
                  nodesBounds.getX() + nodesBounds.getWidth());
            bounds.setRect(far1, min1, max1 - far1, graph.getY(n1) - min1);
            if (scope != null) {
               return bounds;
            }
         // Gap from n1's bottom down to the top of the nodes, spanning both horizontally.
         case 2:
            double far = Math.min(graph.getX(n1), nodesBounds.getX());
            double min = graph.getY(n1) + graph.getHeight(n1);
            double max = Math.max(graph.getX(n1) + graph.getWidth(n1),
                  nodesBounds.getX() + nodesBounds.getWidth());
            bounds.setRect(far, min, max - far, nodesBounds.getY() - min);
            if (scope != null) {
               return bounds;
            }
         // Gap from the nodes' right edge to n1's left edge, spanning both vertically.
         case 8:
            double far2 = nodesBounds.getX() + nodesBounds.getWidth();
            double min2 = Math.min(nodesBounds.getY(), graph.getY(n1));
            double max2 = Math.max(graph.getY(n1) + graph.getHeight(n1),
                  nodesBounds.getY() + nodesBounds.getHeight());
            bounds.setRect(far2, min2, graph.getX(n1) - (nodesBounds.getX() + nodesBounds.getWidth()),
                  max2 - min2);
            if (scope != null) {
               return bounds;
            }
         // Gap from n1's right edge to the nodes' left edge. The width or height becomes negative
         // when the nodes overlap n1 on that axis; nothing clamps it.
         case 4:
            double far3 = graph.getX(n1) + graph.getWidth(n1);
            double min3 = Math.min(nodesBounds.getY(), graph.getY(n1));
            double max3 = Math.max(graph.getY(n1) + graph.getHeight(n1),
                  nodesBounds.getY() + nodesBounds.getHeight());
            bounds.setRect(far3, min3, nodesBounds.getX() - far3, max3 - min3);
      }

      // A side value outside the four cases returns the Rectangle2 exactly as constructed.
      return bounds;
   }

   public static final NodeList2 nodesOnSide(Graph graph, Node2 n1, NodeList2 nodes, byte side,
         double spacing) {
      // Keeps the nodes that lie wholly beyond n1 on the given side by at least spacing. Any other
      // side value adds no node.
      NodeBounds nodeBounds = graph.getNodeBounds(n1);
      String scope = RoutingScope.active();
      double left = nodeBounds.getX();
      double top = nodeBounds.getY();
      double right = left + nodeBounds.getWidth();
      double bottom = top + nodeBounds.getHeight();
      NodeList2 newNodes = new NodeList2();
      NodeIterator it = nodes.nodeIterator();

      while (it.hasMore()) {
         Node2 n2 = it.currentNode();
         NodeBounds b2 = graph.getNodeBounds(n2);
         switch (side) {
            case 1:
               // Example: with n1's top at 100 and spacing 10, a node ending at y 90 is kept, and
               // one ending at y 95 is not.
               if (top - spacing >= b2.getY() + b2.getHeight()) {
                  newNodes.add(n2);
                  if (scope != null) {
                     break;
                  }
               } else {
                  break;
               }
            case 2:
               if (bottom + spacing <= b2.getY()) {
                  newNodes.add(n2);
                  if (scope != null) {
                     break;
                  }
               } else {
                  break;
               }
            case 8:
               if (left - spacing >= b2.getX() + b2.getWidth()) {
                  newNodes.add(n2);
                  if (scope != null) {
                     break;
                  }
               } else {
                  break;
               }
            case 4:
               if (right + spacing <= b2.getX()) {
                  newNodes.add(n2);
               }
         }

         it.advance();
         if (scope == null) {
            break;
         }
      }

      return newNodes;
   }

   public static final Compass sideOfBundle(Graph graph, Node2 n, ElementSet edges, boolean sources) {
      NodeBounds bounds = graph.getNodeBounds(n);
      String scope = RoutingScope.active();
      double left = bounds.getX();
      double top = bounds.getY();
      double right = left + bounds.getWidth();
      double bottom = top + bounds.getHeight();
      // Vote slots in the order north, south, west, east. An end node votes for every side it lies
      // wholly beyond, so a node off a corner votes twice and an overlapping node does not vote.
      double[] sideCounts = new double[4];

      EdgeIterator it;
      for (it = edges.newIterator(); it.hasNext(); it.advance()) {
         // sources picks which end of each edge is measured.
         NodeBounds b2 = graph.getNodeBounds(
               sources ? it.currentEdge().getSource() : it.currentEdge().getTarget());
         if (b2.getY() + b2.getHeight() < top) {
            ++sideCounts[0];
         }

         if (b2.getY() > bottom) {
            ++sideCounts[1];
         }

         if (b2.getX() + b2.getWidth() < left) {
            ++sideCounts[2];
         }

         if (b2.getX() > right) {
            ++sideCounts[3];
         }

         if (scope == null) {
            break;
         }
      }

      // Strict comparisons keep the earlier side on ties, so an empty bundle or no votes at all
      // give NORTH.
      double max = sideCounts[0];
      Compass side = Compass.NORTH;
      if (sideCounts[1] > max) {
         max = sideCounts[1];
         side = Compass.SOUTH;
      }

      if (sideCounts[2] > max) {
         max = sideCounts[2];
         side = Compass.WEST;
      }

      if (sideCounts[3] > max) {
         max = sideCounts[3];
         side = Compass.EAST;
      }

      return side;
   }

   static final boolean isSpreadHorizontally(Graph g, ElementSet edges) {
      // Sums the squared deviations of the source centers on each axis. The method returns true
      // when the y spread exceeds the x spread. Example: centers (0, 0) and (0, 10) give an x sum
      // of 0 and a y sum of 50, so the result is true.
      double varianceX = 0.0D;
      double varianceY = 0.0D;
      double avgX = 0.0D;
      String scope = RoutingScope.active();
      double avgY = 0.0D;

      EdgeIterator it = edges.newIterator();
      while (true) {
         if (it.hasNext()) {
            Edge edge = it.currentEdge();
            avgX += g.getCenterX(edge.getSource());
            avgY += g.getCenterY(edge.getSource());
            it.advance();
            if (scope == null) {
               break;
            }
            continue;
         }

         // For an empty set the division by zero gives NaN averages, but the second loop never
         // runs, both sums stay 0 and the result is false.
         avgX /= (double) edges.size();
         avgY /= (double) edges.size();
         break;
      }

      for (EdgeIterator it2 = edges.newIterator(); it2.hasNext(); it2.advance()) {
         double tmp = avgX - g.getCenterX(it2.currentEdge().getSource());
         varianceX += tmp * tmp;
         tmp = avgY - g.getCenterY(it2.currentEdge().getSource());
         varianceY += tmp * tmp;
         if (scope == null) {
            return false;
         }
      }

      return varianceY > varianceX;
   }

   /**
    * Each single flag maps to one side. Zero, combined flags and any other value give ANY.
    */
   public static final Compass sideFromFlag(byte flag) {
      switch (flag) {
         case 1:
            return Compass.SOUTH;
         case 2:
            return Compass.NORTH;
         case 4:
            return Compass.WEST;
         case 8:
            return Compass.EAST;
         default:
            return Compass.ANY;
      }
   }

   /**
    * Exact double comparison with no tolerance; hasSameY works the same way.
    */
   public static final boolean hasSameX(Point p1, Point p2) {
      return p1.x == p2.x;
   }

   public static final boolean hasSameY(Point p1, Point p2) {
      return p1.y == p2.y;
   }

   public static final Compass sideBetweenPorts(Graph graph, Node2 node, Guard ports) {
      // ports must hold at least two points. Points with equal x are treated as a vertical pair,
      // and p1's y is compared with the node center; otherwise p1's x is compared.
      Point p1 = (Point) ports.valueAt(0);
      Point p2 = (Point) ports.valueAt(1);
      if (p1.x == p2.x) {
         return p1.y < graph.getCenterY(node) ? Compass.NORTH : Compass.SOUTH;
      } else {
         return p1.x < graph.getCenterX(node) ? Compass.WEST : Compass.EAST;
      }
   }

   public static final Compass bundleSide(Graph graph, Node2 node, ElementSet edges) {
      NodeBounds bounds = graph.getNodeBounds(node);
      String scope = RoutingScope.active();
      double left = bounds.getX();
      double top = bounds.getY();
      double right = left + bounds.getWidth();
      double bottom = top + bounds.getHeight();
      double[] sideCounts = new double[4];
      // Only the first edge's target port attribute is read here, and it votes directly for each
      // side it covers.
      Attribute attr = findBestCandidate(edges.first(), false, graph);
      // An attribute covering all four sides expresses no preference and casts no vote.
      if (attr != null && !coversAllSides(attr)) {
         if (attr.covers(Compass.NORTH)) {
            ++sideCounts[0];
         }

         if (attr.covers(Compass.SOUTH)) {
            ++sideCounts[1];
         }

         if (attr.covers(Compass.WEST)) {
            ++sideCounts[2];
         }

         if (attr.covers(Compass.EAST)) {
            ++sideCounts[3];
         }
      }

      EdgeIterator it = edges.newIterator();
      while (true) {
         counting: {
            if (it.hasNext()) {
               Edge edge = it.currentEdge();
               attr = findBestCandidate(edge, true, graph);
               if (scope == null) {
                  break counting;
               }

               // A source port attribute votes for the opposite slot. Covering SOUTH counts for
               // north, covering EAST counts for west, and so on.
               if (attr != null && !coversAllSides(attr)) {
                  if (attr.covers(Compass.SOUTH)) {
                     ++sideCounts[0];
                  }

                  if (attr.covers(Compass.NORTH)) {
                     ++sideCounts[1];
                  }

                  if (attr.covers(Compass.EAST)) {
                     ++sideCounts[2];
                  }

                  if (attr.covers(Compass.WEST)) {
                     ++sideCounts[3];
                  }
               }

               // Each source node also votes for every side of node it lies wholly beyond, as in
               // sideOfBundle.
               NodeBounds b2 = graph.getNodeBounds(edge.getSource());
               if (b2.getY() + b2.getHeight() < top) {
                  ++sideCounts[0];
               }

               if (b2.getY() > bottom) {
                  ++sideCounts[1];
               }

               if (b2.getX() + b2.getWidth() < left) {
                  ++sideCounts[2];
               }

               if (b2.getX() > right) {
                  ++sideCounts[3];
               }

               it.advance();
               if (scope != null) {
                  continue;
               }
            }

            // The half-vote only decides ties. A horizontal spread adds 0.5 to west and east;
            // otherwise north and south get 0.5. Example: north 1, west 1 and a horizontal spread
            // give west 1.5, so WEST wins.
            if (isSpreadHorizontally(graph, edges)) {
               sideCounts[2] += 0.5D;
               sideCounts[3] += 0.5D;
               if (scope != null) {
                  break;
               }
            }

            sideCounts[0] += 0.5D;
         }

         sideCounts[1] += 0.5D;
         break;
      }

      // Same selection as in sideOfBundle: highest count wins, and earlier slots win ties.
      double max = sideCounts[0];
      Compass side = Compass.NORTH;
      if (sideCounts[1] > max) {
         max = sideCounts[1];
         side = Compass.SOUTH;
      }

      if (sideCounts[2] > max) {
         max = sideCounts[2];
         side = Compass.WEST;
      }

      if (sideCounts[3] > max) {
         max = sideCounts[3];
         side = Compass.EAST;
      }

      return side;
   }

   // Prefers the first attribute that is not complete, otherwise the first one.
   private static Attribute findBestCandidate(Edge edge, boolean sources, Graph graph) {
      String scope = RoutingScope.active();
      // sources selects the source or target port reader. A missing reader, or a null value for
      // the edge, gives null.
      Reader r = graph.getReader(sources ? Keys.SOURCE_PORT_KEY : Keys.TARGET_PORT_KEY);
      if (r == null || r.read(edge) == null) {
         return null;
      } else {
         // The stored value is cast to an Iterable of Attribute, so the port readers must hold
         // such collections.
         Iterable<Attribute> attrs = (Iterable<Attribute>) r.read(edge);

         Attribute attr = null;
         for (Attribute candidate : attrs) {
            if (scope == null) {
               return attr;
            }

            if (attr == null) {
               attr = candidate;
            }

            // Stops at the first attribute that is not fixed. If every attribute is fixed the
            // first one is kept, and an empty collection gives null.
            if (!candidate.isFixed()) {
               attr = candidate;
               break;
            }
         }

         return attr;
      }
   }

   /**
    * True only when all four sides are covered; callers skip such attributes in voting.
    */
   private static boolean coversAllSides(Attribute a) {
      return a.covers(Compass.EAST) && a.covers(Compass.WEST) && a.covers(Compass.NORTH)
            && a.covers(Compass.SOUTH);
   }

   static {
      SIDE_MASK = (byte) (Compass.NORTH.getValue() | Compass.WEST.getValue() | Compass.EAST.getValue()
            | Compass.SOUTH.getValue());
   }
}
