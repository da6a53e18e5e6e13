/*
 * Collects the edges of one run in order, with a bend value and a nullable penalty that BendRouter
 * sets.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import javax.annotation.Nullable;

/**
 * Holds a run of edges together with its bend count and penalty.
 */
class OffsetAssigner {
  private ElementSet edges;
  private int bends;
  /**
   * The penalty is 10 until setPenalty replaces it, possibly with null.
   */
  private Integer penalty = 10;

  public OffsetAssigner() {
    edges = new ElementSet();
  }

  @Nullable
  public Integer getPenalty() {
    return penalty;
  }

  public void setPenalty(@Nullable Integer p) {
    this.penalty = p;
  }

  public int getBends() {
    return bends;
  }

  public void setBends(int b) {
    bends = b;
  }

  public void addEdge(Edge e) {
    edges.add(e);
  }

  public EdgeIterator edgeCursor() {
    return edges.newIterator();
  }

  /**
   * Counts the edges between the two ends, apart from the stored bends: a run e, a, b gives 1, and
   * fewer than two edges give a negative count.
   */
  public int bendCount() {
    return edges.size() - 2;
  }

  /**
   * Prints the edges separated by spaces, then =bends[penalty].
   */
  @Override
  public String toString() {
    String s = "";
    for (EdgeIterator c = edgeCursor(); c.hasNext(); c.advance()) {
      s += c.currentEdge() + " ";
    }
    s += "=" + bends + "[" + penalty + "]";
    return s;
  }
}
