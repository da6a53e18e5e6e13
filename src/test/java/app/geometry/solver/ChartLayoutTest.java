package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.graph2.Accessors;
import app.graph2.Node2;
import app.layout.Analysis;
import app.layout.ColumnInfo;
import app.layout.LayeredGraphImpl;
import app.layout.NodeBounds;
import app.layout.Port;

import org.junit.jupiter.api.Test;

class ChartLayoutTest {

  /**
   * Both keys are answered by the same grid.
   */
  private static LayeredGraphImpl graphWith(Analysis grid) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    g.addDataProvider(Analysis.partitionGridKey, Accessors.constant(grid));
    g.addDataProvider(Analysis.partitionCellIdKey, Accessors.constant(grid));
    return g;
  }

  /** Separators follow the rows, and their moved places are written back as row positions and sizes. */
  @Test
  void separatorsAreBuiltAndWrittenBackToTheRows() {
    Analysis grid = new Analysis(2, 1);
    ColumnInfo row0 = grid.getRow(0);
    ColumnInfo row1 = grid.getRow(1);
    // On rows, width holds the position and computed height the size.
    row0.setWidth(0);
    row0.setComputedHeight(50);
    row1.setWidth(50);
    row1.setComputedHeight(30);
    Port column = grid.getColumn(0);
    column.setSpare(0);
    column.setComputedWidth(100);
    LayeredGraphImpl g = graphWith(grid);
    Node2 member = g.createNode();

    ChartLayout chart = new ChartLayout(g);
    chart.buildGrid();
    // three row separators, two column separators, one column gap and two row gaps
    assertEquals(9, g.nodeCount());

    // a layout moves the second and third row separators down
    Node2[] rowSeparators = new Node2[3];
    int i = 0;
    for (Node2 n : g.getNodeArray()) {
      // Only row separators span the whole 100 width of the column.
      if (n != member && g.getWidth(n) == 100) {
        rowSeparators[i++] = n;
      }
    }
    assertEquals(3, i);
    // Separators sit where the rows start, 0 and 50, and at the end 50 + 30 = 80.
    assertEquals(50, g.getY(rowSeparators[1]));
    assertEquals(80, g.getY(rowSeparators[2]));
    g.setLocation(rowSeparators[1], 0, 70);
    g.setLocation(rowSeparators[2], 0, 120);

    // Writing back gives row 0 the size 70 - 0 = 70, and row 1 the position 70 and the size 120 -
    // 70 = 50.
    chart.applyLayout();
    assertEquals(0, row0.getWidth());
    assertEquals(70, row0.getComputedHeight());
    assertEquals(70, row1.getWidth());
    assertEquals(50, row1.getComputedHeight());
    // Only the member is left; the helper nodes are all removed.
    assertEquals(1, g.nodeCount());
    // After writing back, the layout holds no analysis.
    assertNull(chart.getAnalysis());
  }

  /** Each row starts after the previous row's trailing inset and ends past its own. */
  @Test
  void trailingInsetsShiftPositionAndSize() {
    Analysis grid = new Analysis(2, 1);
    ColumnInfo row0 = grid.getRow(0);
    ColumnInfo row1 = grid.getRow(1);
    row0.setBottomInset(5);
    row1.setBottomInset(3);
    row0.setWidth(100);
    row0.setComputedHeight(60);
    row1.setWidth(160);
    row1.setComputedHeight(40);
    grid.getColumn(0).setComputedWidth(10);
    LayeredGraphImpl g = graphWith(grid);

    ChartLayout chart = new ChartLayout(g);
    chart.buildGrid();
    chart.applyLayout();
    // separator 1 sits at 160 - 5; row 1 starts 5 below it, and ends at separator 2 plus 3
    assertEquals(160, row1.getWidth());
    assertEquals(40, row1.getComputedHeight());
    assertEquals(100, row0.getWidth());
    assertEquals(60, row0.getComputedHeight());
    // The graph had no nodes of its own, so removing the helpers empties it.
    assertEquals(0, g.nodeCount());
  }

  /** Without a grid of at least one row and column nothing is built. */
  @Test
  void graphWithoutGridIsLeftAlone() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = g.createNode();
    ChartLayout chart = new ChartLayout(g);
    chart.buildGrid();
    chart.applyLayout();
    assertNull(chart.getAnalysis());
    assertFalse(chart.containsMember(n));
    assertEquals(1, g.nodeCount());

    // A grid without rows counts as no grid, even before a build.
    ChartLayout empty = new ChartLayout(graphWith(new Analysis(0, 1)));
    assertNull(empty.getAnalysis());
  }
}
