package app.graph.layout.options;

import A.A.A.C.Graph;
import A.A.A.D.Edge;
import A.A.A.D.Node2;
import A.A.A.D.Sorting;

import java.util.Comparator;

class NodeComparator implements Comparator<Object>, Sorting.NaturalMarker {
  public NodeComparator() {
  }

  @Override
  public int compare(Object o1, Object o2) {
    // Both arguments must be edges; the nodes they lead to are compared.
    Node2 n1 = ((Edge) o1).getNode();
    Node2 n2 = ((Edge) o2).getNode();
    Graph base = (Graph) n1.getGraph();
    // Scaled by 100 and truncated, so centers less than 0.01 apart compare equal, e.g. 10.004
    // against 10.0 gives 0.
    return (int) (100D * (base.getCenterX(n1) - base.getCenterX(n2)));
  }
}
