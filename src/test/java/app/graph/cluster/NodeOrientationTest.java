package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NodeOrientationTest {

  @Test
  void turnsAndShapeSymbols() {
    assertEquals(NodeOrientation.EAST, NodeOrientation.NORTH.next());
    assertEquals(NodeOrientation.NORTH, NodeOrientation.WEST.next());
    assertEquals(NodeOrientation.WEST, NodeOrientation.NORTH.prev());
    assertEquals(NodeOrientation.SOUTH, NodeOrientation.EAST.step(5));
    assertEquals(NodeOrientation.WEST, NodeOrientation.EAST.opposite());
    assertEquals("_<", NodeOrientation.fromChar('^').opposite() + "" + NodeOrientation.fromChar('>').opposite());
    assertEquals(NodeOrientation.SOUTH, NodeOrientation.fromIndex(2));
    assertThrows(IllegalArgumentException.class, () -> NodeOrientation.fromChar('x'));
  }
}
