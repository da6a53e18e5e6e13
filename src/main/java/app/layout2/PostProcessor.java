package app.layout2;

import app.graph2.Node2;
import app.layout.Analysis;
import app.layout.ColumnInfo;
import app.layout.Graph;
import app.layout.Port;

import javax.annotation.Nullable;

/**
 * Ends a partition grid layout: where no node was held in place, the nodes and the grid move so
 * that the grid's first column and first row start at the origin; a held node keeps the layout
 * where it is.
 */
final class PostProcessor {
  private PostProcessor() {
  }

  /**
   * grid and nodes default to the graph's partition grid and all its nodes when null.
   */
  static void apply(Graph graph, boolean anyFixed, @Nullable Analysis grid, @Nullable Node2[] nodes) {
    // A held node pins the whole layout, so neither the nodes nor the grid move.
    if (anyFixed) {
      return;
    }
    Analysis g = grid != null ? grid : Analysis.fromContext(graph);
    // Without a first column and a first row there is nothing to align to, so nothing moves.
    if (g == null || g.getColumnList().isEmpty() || g.getRowList().isEmpty()) {
      return;
    }
    // Example: a first column at 40 and a first row at -10 give dx -40 and dy 10, so both then
    // start at 0.
    double dx = -((Port) g.getColumnList().get(0)).getWeight();
    double dy = -((ColumnInfo) g.getRowList().get(0)).getOriginalWidth();
    for (Node2 n : nodes != null ? nodes : graph.getNodeArray()) {
      graph.setCenter(n, graph.getCenterX(n) + dx, graph.getCenterY(n) + dy);
    }
    // The grid shifts by the same offsets as the nodes, so every node keeps its cell.
    for (Object o : g.getColumnList()) {
      ((Port) o).setWeight(((Port) o).getWeight() + dx);
    }
    for (Object o : g.getRowList()) {
      ((ColumnInfo) o).setOriginalWidth(((ColumnInfo) o).getOriginalWidth() + dy);
    }
  }
}
