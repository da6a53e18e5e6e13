/*
 * Orders edges by the x coordinate of their target nodes' centers, reading both coordinates from
 * the graph of the first edge's target.
 */
package app.graph.layout.options;

import app.layout.Graph;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Sorting;

import java.util.Comparator;

class NodeComparator implements Comparator<Object>, Sorting.NaturalMarker {
  public NodeComparator() {
  }

  @Override
  public int compare(Object o1, Object o2) {
    Node2 n1 = ((Edge) o1).getTarget();
    Node2 n2 = ((Edge) o2).getTarget();
    Graph base = (Graph) n1.getGraph();
    // Scaling by 100 and truncating to int makes centers closer than 0.01 compare equal: 10.004
    // against 10.0 gives 0.4, which becomes 0.
    return (int) (100D * (base.getCenterX(n1) - base.getCenterX(n2)));
  }
}
