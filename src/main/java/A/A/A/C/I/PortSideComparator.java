/*
 * Orders edges by the port side of their target end: west first, then unconstrained or any-side,
 * then east. Ties compare target point x; west or east edges at equal x compare y instead,
 * ascending for west and descending for east. Two edges without constraints are always equal. The
 * graph comes from the first edge and serves both.
 */
package A.A.A.C.I;

import app.graph2.Sorting;
import app.graph2.Edge;
import app.graph2.Point;
import app.layout.Graph;
import app.layout.EdgeLabel;

import java.util.Comparator;

public class PortSideComparator implements Comparator<Object> {
   private static final int SIDE_NONE = 0;
   private static final int SIDE_WEST = -1;
   private static final int SIDE_EAST = 1;

   @Override
   public int compare(Object edge1, Object edge2) {
      Edge firstEdge = (Edge)edge1;
      Edge secondEdge = (Edge)edge2;
      Graph graph = (Graph)firstEdge.getGraph();
      EdgeLabel firstConstraint = EdgeLabel.forTarget(graph, firstEdge);
      EdgeLabel secondConstraint = EdgeLabel.forTarget(graph, secondEdge);
      if (firstConstraint == null && secondConstraint == null) {
         return 0;
      } else {
         int firstRank = this.sideRank(firstConstraint);
         int secondRank = this.sideRank(secondConstraint);
         if (firstRank != secondRank) {
            return Sorting.compareInts(firstRank, secondRank);
         } else {
            Point firstPoint = graph.getTargetPoint(firstEdge);
            Point secondPoint = graph.getTargetPoint(secondEdge);
            // Example: two east edges at x 50 with target y 10 and 20 put the y-20 edge first.
            return firstRank != 0 && firstPoint.getX() == secondPoint.getX()?(firstRank == -1?Sorting.compareDoubles(firstPoint.getY(), secondPoint.getY()):-Sorting.compareDoubles(firstPoint.getY(), secondPoint.getY())):Sorting.compareDoubles(firstPoint.getX(), secondPoint.getX());
         }
      }
   }

   private int sideRank(EdgeLabel side) {
      if (side != null && !side.isAnySide()) {
         switch(side.getSide()) {
         case EAST:
            return 1;
         case WEST:
            return -1;
         default:
            return 0;
         }
      } else {
         return 0;
      }
   }
}
