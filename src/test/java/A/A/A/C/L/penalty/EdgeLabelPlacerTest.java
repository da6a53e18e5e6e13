/*
 * Checks how Settings treats source port candidates read under SOURCE_PORT_KEY for an edge between
 * two 30 by 30 nodes centred 300 apart on the x axis. A single candidate at offset (0, -40),
 * outside node a, pins where the route begins. With two candidates the route instead begins inside
 * the node.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import app.layout.Layouter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class EdgeLabelPlacerTest {

  @Test
  void theOneFixedCandidateOutsideTheNodeIsWhereTheRouteStarts() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    final Edge e = g.createEdge(a, b);
    g.addDataProvider(Keys.SOURCE_PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // The offset (0, -40) from a's centre is 40 above it, 25 beyond a's top at y -15. Other
        // edges get null.
        return edge == e ? Collections.singletonList(Attribute.of(0, -40, Compass.NORTH, 0)) : null;
      }
    });

    new Settings((Layouter) null).layout(g);

    // The route's first point lands exactly on that candidate.
    Point first = g.getRoute(e).toArray()[0];
    assertEquals(0.0, first.getX(), 1e-6);
    assertEquals(-40.0, first.getY(), 1e-6);
  }

  @Test
  void withTwoFittingCandidatesNoEndIsFixed() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setSize(a, 30, 30);
    g.setSize(b, 30, 30);
    g.setCenter(a, 0, 0);
    g.setCenter(b, 300, 0);
    final Edge e = g.createEdge(a, b);
    g.addDataProvider(Keys.SOURCE_PORT_KEY, new DefaultReader() {
      @Override
      public Object read(Object edge) {
        // A second candidate mirrors the first on the south side at (0, 40).
        return edge == e ? Arrays.asList(Attribute.of(0, -40, Compass.NORTH, 0), Attribute.of(0, 40, Compass.SOUTH, 0)) : null;
      }
    });

    new Settings((Layouter) null).layout(g);

    // Neither candidate is taken as the start, so the first route point lies within a's bounds.
    assertTrue(g.getBounds(a).containsPointOf(g.getRoute(e).toArray()[0]), "the route leaves the node itself");
  }
}
