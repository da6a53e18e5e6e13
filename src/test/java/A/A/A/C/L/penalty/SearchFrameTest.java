/*
 * Checks SearchFrame.buildClusters. It groups the current segments of Slot routes that lie on one
 * line into a shared EdgeGroup, stored in each route's bundle for that level. It returns a Guard
 * of frames that carry the grouped routes on to their next segment. Each route from route(...) has
 * two segments: rightwards at y, then down at x.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.LayeredGraphImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SearchFrameTest {

  /** A route that runs right at y, then down at x. */
  private static Slot route(Edge edge, double y, double x) {
    // First segment (0, y) to (x, y), second (x, y) to (x, y + 200); with y = 10 and x = 100 the
    // second runs (100, 10) to (100, 210).
    return new Slot(edge, new LineSegment[] {
        new LineSegment(new Point(0, y), new Point(x, y)),
        new LineSegment(new Point(x, y), new Point(x, y + 200))});
  }

  @Test
  void segmentsOnOneLineAreGroupedLevelByLevel() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Slot first = route(g.createEdge(a, b), 10, 100);
    Slot second = route(g.createEdge(a, c), 10, 100);
    // Its first segment lies at y = 300, away from the other two at y = 10, so it has no partner.
    Slot apart = route(g.createEdge(b, c), 300, 100);

    List<Object> items = new ArrayList<>(Arrays.asList(first, second, apart));
    // The frame works on the routes' first segments, which getBundle(0) checks below.
    Guard next = new SearchFrame(items, 0, null).buildClusters();

    EdgeGroup group = first.getBundle(0).getGroup();
    assertNotNull(group);
    assertSame(group, second.getBundle(0).getGroup());
    // A segment alone on its line gets no group.
    assertNull(apart.getBundle(0).getGroup());
    // the two grouped routes go on to their second segments, which share x = 100 as well
    assertEquals(1, next.size());
    ((SearchFrame) next.get(0)).buildClusters();
    assertNotNull(first.getBundle(1).getGroup());
    assertSame(first.getBundle(1).getGroup(), second.getBundle(1).getGroup());
  }

  @Test
  void routesBetweenTheSameNodesStopBeforeTheirLastSegment() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Slot first = route(g.createEdge(a, b), 10, 100);
    // The same two nodes in reverse order, with identical geometry to the first route.
    Slot second = route(g.createEdge(b, a), 10, 100);

    Guard next = new SearchFrame(new ArrayList<>(Arrays.asList(first, second)), 0, null).buildClusters();

    assertSame(first.getBundle(0).getGroup(), second.getBundle(0).getGroup());
    // The first segments are grouped, but no frame follows, so the last segments of these routes
    // are never clustered.
    assertEquals(0, next.size());
  }
}
