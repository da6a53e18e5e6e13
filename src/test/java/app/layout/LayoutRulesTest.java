/*
 * Checks argument checks and lookups in the layout types: rejected codes and values, code and flag
 * lookups, halo bounds, a label tag round trip, port sides and offsets turned into the frame of
 * each orientation, and which of a map, a function or a value a CapacityMap uses.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.Node2;
import app.graph2.Point;

import org.junit.jupiter.api.Test;

class LayoutRulesTest {

  @Test
  void unknownCodesAndBadValuesAreRejected() {
    assertThrows(IllegalArgumentException.class, () -> Direction.fromCode(7));
    assertThrows(IllegalArgumentException.class, () -> EdgeType.create(-1, 0, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> new LayoutSettings().setRoutingStyle(null));
    assertThrows(IllegalArgumentException.class, () -> new EdgeLabel2().add(Attribute.of(Compass.ANY, 0), 0));
    assertThrows(IllegalStateException.class, () -> {
      AbstractLayout layout = new AbstractLayout() {
        @Override
        protected void doLayout(Graph graph) {
        }
      };
      // With the core algorithm cleared to null, setting an orientation is refused with
      // IllegalStateException rather than an argument error.
      layout.setCoreAlgorithm(null);
      layout.setOrientation(Direction.LEFT_TO_RIGHT);
    });
  }

  @Test
  void flagTypesMapValuesBack() {
    assertSame(LabelStyle.NEAR, LabelStyle.fromCode(1));
    // fromFlags keeps a combined flag value, here 3, rather than mapping it to one named style.
    assertEquals(3, LabelStyle.fromFlags(3).getValue());
    assertSame(Options.EDGE_LABELS, Options.fromValue(8));
    assertEquals(Direction.RIGHT_TO_LEFT, Direction.fromValue(Direction.RIGHT_TO_LEFT.getCode()));
  }

  @Test
  void haloBoundsIncludeTheHalo() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 n = g.createNode();
    g.setLocation(n, 10, 10);
    g.setSize(n, 20, 20);
    // Without an EdgeType provider on the graph, a node gets NONE.
    assertSame(EdgeType.NONE, EdgeType.forNode(g, n));
    g.addDataProvider(EdgeType.KEY, new app.graph2.DefaultReader() {
      @Override
      public Object read(Object key) {
        return EdgeType.create(1, 2, 3, 4);
      }
    });
    // The node spans 10 to 30 on both axes, and create(1, 2, 3, 4) gives minX 10 - 2 = 8, minY 10
    // - 1 = 9, width 20 + 2 + 4 = 26 and height 20 + 1 + 3 = 24.
    assertEquals(8, EdgeType.boundsOf(g, n).getMinX());
    assertEquals(9, EdgeType.boundsOf(g, n).getMinY());
    assertEquals(26, EdgeType.boundsOf(g, n).getWidth());
    assertEquals(24, EdgeType.boundsOf(g, n).getHeight());
  }

  @Test
  void curveShapeRoundTripsItsTag() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 a = g.createNode();
    g.setSize(a, 10, 10);
    g.setCenter(a, 50, 50);
    CurveShape shape = new CurveShape();
    Object tag = new Point(-3, 7);
    app.graph2.Shape2 box = shape.createBounds(new app.graph2.NodeSize(12, 4),
        g.getPointList(g.createEdge(a, a)), g.getNodeBounds(a), g.getNodeBounds(a), tag);
    // The box made from the tag is turned back into a tag equal to the original point.
    assertEquals(tag, shape.createTag(box, null, g.getNodeBounds(a), g.getNodeBounds(a)));
  }

  @Test
  void aPortCandidateIsTurnedIntoTheLayoutFrameOfTheOrientation() {
    Attribute north = Attribute.of(3, -5, Compass.NORTH, 0);
    assertSame(Compass.NORTH, north.getSideFor(Direction.TOP_TO_BOTTOM));
    assertSame(Compass.EAST, north.getSideFor(Direction.LEFT_TO_RIGHT));
    assertSame(Compass.SOUTH, north.getSideFor(Direction.BOTTOM_TO_TOP));
    // With PortSide.NONE the offsets (3, -5) come out as x 5 and y 3 for left to right; the other
    // PortSide arguments give -5 and -3.
    assertEquals(5, north.getOffsetX(Direction.LEFT_TO_RIGHT, PortSide.NONE));
    assertEquals(3, north.getOffsetY(Direction.LEFT_TO_RIGHT, PortSide.NONE));
    assertEquals(-5, north.getOffsetX(Direction.LEFT_TO_RIGHT, PortSide.LEFT_TO_RIGHT));
    assertEquals(-3, north.getOffsetX(Direction.TOP_TO_BOTTOM, PortSide.TOP_TO_BOTTOM));
  }

  @Test
  void aFunctionOrValueSetAfterAMapReplacesTheMap() {
    CapacityMap<String, Integer> values = new CapacityMap<>();
    values.getMap().put("a", 1);
    // A function set after entries were put into the map replaces the map, and a value set later
    // replaces the function in turn.
    values.setFunction(item -> 7);
    assertEquals(7, values.toMapper().get("a"));
    values.setValue(9);
    assertEquals(9, values.toMapper().get("a"));
  }
}
