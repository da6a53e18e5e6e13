/*
 * Checks SpatialIndex. notifyChanged with one obstacle and a 100 by 100 area cuts the area along
 * the obstacle's borders into a grid of cells. A registered ExpansionObserver hears of each cell
 * as it is made, split or dropped. Queries then map an obstacle to the cells it covers, a cell to
 * its obstacles and lanes, and a rectangle to lanes. reset drops every cell.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SpatialIndexTest {

  @Test
  void gridIsCutAlongTheObstacleBordersAndTellsItsObserversOfEachCell() {
    SpatialIndex grid = new SpatialIndex();
    List<Constraint> made = new ArrayList<>();
    List<Constraint> dropped = new ArrayList<>();
    List<Object> parts = new ArrayList<>();
    grid.onAdded(new ExpansionObserver() {
      public void onStart(Constraint cell) { made.add(cell); }
      public void onPath(Constraint cell, List<Object> path) { parts.addAll(path); }
      public void onVisit(Constraint cell) { }
      public void onFinish(Constraint cell) { dropped.add(cell); }
    });
    // A 20 by 20 obstacle at (40, 40); its borders at 40 and 60 cut each axis into 0-40, 40-60 and
    // 60-100, giving nine cells.
    PathNode node = new PathNode(new Rect(40, 40, 20, 20), "node");
    grid.notifyChanged(new ArrayList<>(Arrays.asList((Object) node)), new Rect(0, 0, 100, 100));

    // the whole area first, then the nine cells it is divided into
    assertEquals(10, made.size());
    // onPath receives the nine cells in the same order onStart reported them.
    assertEquals(made.subList(1, 10), parts);
    // Splitting drops only the whole area so far.
    assertEquals(1, dropped.size());
    // The obstacle lies in exactly one cell, the middle one from 40 to 60.
    List<Object> covered = grid.findRoutesFor(node);
    assertEquals(1, covered.size());
    Constraint middle = (Constraint) covered.get(0);
    assertEquals(40, middle.getMinX());
    assertEquals(60, middle.getMaxY());
    assertEquals(Arrays.asList((Object) node), grid.findRoutes(middle));
    assertEquals(4, grid.listLanes(middle).size());
    Constraint corner = made.get(1);
    assertTrue(grid.findRoutes(corner).isEmpty());
    assertEquals(2, grid.listLanes(corner).size());
    // The rectangle spans x 10 to 45 and y 35 to 45, crossing the cut at 40 on both axes.
    assertEquals(4, grid.listLanesIn(new Rect(10, 35, 35, 10)).size());

    grid.reset();
    // reset drops the nine grid cells, which adds to the whole area dropped earlier for a total of
    // ten.
    assertEquals(10, dropped.size());
  }
}
