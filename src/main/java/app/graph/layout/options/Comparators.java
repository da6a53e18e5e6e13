package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.Comparator;

/**
 * Comparators of the outgoing edges of a node, used to order its children.
 */
final class Comparators {
  /**
   * Not instantiable; the class only holds the comparators.
   */
  private Comparators() {
  }

  /**
   * Orders edges by the current center of their targets: along x, or along y when vertical is set;
   * the order is reversed with a negative direction.
   */
  static final class PositionComparator implements Comparator<Object>, Sorting.NaturalMarker {
    private final boolean vertical;
    private int direction = 1;

    PositionComparator(boolean vertical) {
      this.vertical = vertical;
    }

    void setDirection(int direction) {
      this.direction = direction;
    }

    @Override
    public int compare(Object o1, Object o2) {
      Node2 n1 = ((Edge) o1).getTarget();
      Node2 n2 = ((Edge) o2).getTarget();
      // Both targets are read from the first target's graph, which must be a layout Graph. The
      // centers are read at each call, so the order follows the current positions.
      Graph graph = (Graph) n1.getGraph();
      double c1 = vertical ? graph.getCenterY(n1) : graph.getCenterX(n1);
      double c2 = vertical ? graph.getCenterY(n2) : graph.getCenterX(n2);
      // A direction of -1 reverses the order, and 0 makes all edges compare equal.
      return direction * Double.compare(c1, c2);
    }
  }
}
