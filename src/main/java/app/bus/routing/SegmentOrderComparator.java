package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;

import java.util.Comparator;

/**
 * A comparator used for the ordering the overlapping segments.
 */
class SegmentOrderComparator 
        implements Comparator<Object> {
  
  Graph graph;
  Node2 sourceNode;  
  
  /** The epsilon used for machine precision problems. */
  private static final double EPSILON = 1E-7;
  
  /**
   * Constructor.
   * @param graph the host graph.
   * @param sourceNode the node at which the compared segments start.
   */
  public SegmentOrderComparator(final Graph graph, 
          final Node2 sourceNode) {
    this.graph = graph;
    this.sourceNode = sourceNode;    
  }  
  
  /** {@inheritDoc} */
  @Override
  public int compare(final Object alpha, final Object beta) {
    final Edge eAlpha = (Edge) alpha;
    final Edge eBeta = (Edge) beta;

    // An edge that does not start at sourceNode is read from its last point backwards, so both
    // edges are compared from the same node.
    final boolean isAlphaBuiltFromSource =
            sourceNode == eAlpha.source();
    final boolean isBetaBuiltFromSource =
            sourceNode == eBeta.source();

    // The edges are compared by their first segment as seen from the source
    // node and by the direction in which the following segment turns.

    final Guard pointsAlpha = graph.getRouteChain(eAlpha);
    final int countAlpha = pointsAlpha.size();
    // Every edge is assumed to have at least two points; with exactly two there is no next
    // segment, and index two steps on would be out of range.
    final boolean isSingleSegmentAlpha = countAlpha == 2;

    final int startIndexAlpha = isAlphaBuiltFromSource ? 0 : countAlpha - 1;
    final Point qbAlphaCurrent = (Point) pointsAlpha.get(startIndexAlpha);
    final Point qbAlphaNext = (Point) pointsAlpha.get(startIndexAlpha
            + (isAlphaBuiltFromSource ? 1 : -1));
    final boolean isAlignedAlpha = isHorizontal(qbAlphaCurrent, qbAlphaNext);

    final boolean isPreferredSideAlpha;
    if (isSingleSegmentAlpha) {
      // there is no following segment
      isPreferredSideAlpha = false;
    } else {
      Point nextNextPoint;
      nextNextPoint = (Point) pointsAlpha.get(startIndexAlpha 
              + (isAlphaBuiltFromSource ? 1 : -1) + 
              (isAlphaBuiltFromSource ? 1 : -1));
      isPreferredSideAlpha = isAlignedWithNext(
              qbAlphaCurrent, qbAlphaNext, nextNextPoint
      );
    }

    final Guard pointsBeta = graph.getRouteChain(eBeta);
    final int countBeta = pointsBeta.size();
    final boolean isSingleSegmentBeta = countBeta == 2;

    final int startIndexBeta = isBetaBuiltFromSource ? 0 : countBeta - 1;
    final Point qbBetaCurrent = (Point) pointsBeta.get(startIndexBeta);
    final Point qbBetaNext = (Point) pointsBeta.get(startIndexBeta
            + (isBetaBuiltFromSource ? 1 : -1));
    final boolean isAlignedBeta = isHorizontal(qbBetaCurrent, qbBetaNext);

    final boolean isPreferredSideBeta;
    
    if (isSingleSegmentBeta) {
      // there is no following segment
      isPreferredSideBeta = false;
    
    } else {
        Point nextNextPoint =
              (Point) pointsBeta.get(startIndexBeta
                + (isBetaBuiltFromSource ? 1 : -1)
                 + (isBetaBuiltFromSource ? 1 : -1));
        isPreferredSideBeta = isAlignedWithNext(
              qbBetaCurrent, qbBetaNext, nextNextPoint
      );
    }

    if (isSingleSegmentAlpha && isSingleSegmentBeta) {
      // A horizontal and a vertical single segment cannot be ordered against each other and count
      // as equal, so this order may not be transitive.
      if (isAlignedAlpha != isAlignedBeta) {
        return 0;
      } else {
        // compare the coordinates across the segment direction
        final double nextAlpha = (isAlignedAlpha ? qbAlphaCurrent.y : qbAlphaCurrent.x);
        final double nextBeta = (isAlignedBeta ? qbBetaCurrent.y : qbBetaCurrent.x);

        if (nextAlpha < nextBeta) {
          return -1;
        } else if (nextAlpha > nextBeta) {
          return 1;
        } else {
          return 0;
        }
      }
    } else if (isSingleSegmentAlpha) {
      // A single segment comes after an edge that turns towards smaller coordinates and before one
      // that does not.
      if (isPreferredSideBeta) {
        return 1;
      } else {
        return -1;
      }
    } else if (isSingleSegmentBeta) {
      if (isPreferredSideAlpha) {
        return -1;
      } else {
        return 1;
      }
    } else {
      if (isPreferredSideAlpha && !isPreferredSideBeta) {
        return -1;
      } else if (!isPreferredSideAlpha && isPreferredSideBeta) {
        return 1;
      } else {
        // both segments turn the same way: order by the length of the first
        // segment, measured from the source node
        final double distanceAlpha = getDistance(qbAlphaNext, isAlignedAlpha);
        final double distanceBeta = getDistance(qbBetaNext, isAlignedBeta);

        if (isPreferredSideAlpha) {
          if (distanceAlpha < distanceBeta) {
            return -1;
          } else if (distanceAlpha > distanceBeta) {
            return 1;
          } else {
            return 0;
          }
        } else {
          if (distanceBeta < distanceAlpha) {
            return -1;
          } else if (distanceBeta > distanceAlpha) {
            return 1;
          } else {
            return 0;
          }
        }
      }
    }
  }

  /**
   * Computes the distance between the given point and the center of the
   * source node along one axis.
   * @param qb the point
   * @param horizontalDistance determines if the distance is calculated in
   * horizontal or vertical direction
   * @return the distance along the chosen axis
   */
  private double getDistance(final Point qb,
          final boolean horizontalDistance) {
    // A horizontal first segment is measured along x from the centre of sourceNode, and a vertical
    // one along y.
    if (horizontalDistance) {
      return Math.abs(qb.x - graph
              .getCenterX(sourceNode));
    } else {
      return Math.abs(qb.y - graph
              .getCenterY(sourceNode));
    }
  }

  /**
   * Returns whether the segment following the given one turns towards smaller
   * coordinates.
   * @param current the start point of the edge segment currently considered
   * @param next the end point of the edge segment currently considered
   * @param nextNext the end point of the next edge segment
   * @return true if the next edge segment turns towards smaller coordinates
   */
  private boolean isAlignedWithNext(final Point current,
                                    final Point next,
                                    final Point nextNext) {
    // Turning towards smaller coordinates counts an equal coordinate as a turn, so a straight
    // continuation is treated as the preferred side.
    if (Math.abs(current.y - next.y) < Math.abs(current.x -
            next.x)) {
      return nextNext.y <= next.y;
    } else {
      return nextNext.x <= next.x;
    }
  }

  /**
   * Returns true if the edge segment is horizontal.
   * @param current the start point of the edge segment currently considered
   * @param next the end point of the edge segment currently considered
   * @return true if the edge segment is horizontal
   */
  private boolean isHorizontal(final Point current,
                               final Point next) {
    // A segment at exactly 45 degrees is not counted as horizontal.
    return Math.abs(current.y - next.y) < Math.abs(current.x - next.x);
  }
}
