/*
 * Tests for the mutable Graph. They cover the node and edge counts, the per-node edge lists and
 * their links, and removing and reinserting elements. Indices close up after a removal. Edge
 * cursors allow removal during a walk, and node maps read 0 where nothing was set. Relinking,
 * reversing and reordering are checked through degrees, endpoints and indices.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GraphTest {

  @Test
  void buildsListsAndRemovesElements() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge ac = g.createEdge(a, c);
    Edge cb = g.createEdge(c, b);

    assertEquals(3, g.nodeCount());
    assertEquals(3, g.edgeCount());
    assertSame(a, ab.source());
    assertSame(b, ab.target());
    assertSame(a, ab.opposite(b));
    assertEquals(2, a.outDegree());
    assertEquals(2, b.inDegree());
    // a's outgoing edges are linked in creation order (ab, then ac); at b, ab's next incoming edge
    // is cb.
    assertSame(ab, a.firstOutEdge());
    assertSame(ac, ab.nextOutEdge());
    assertSame(cb, ab.nextInEdge());
    // findEntry finds ab from either end, while findPrimaryEntry from b to a gives null, as no
    // edge runs from b to a.
    assertSame(ab, a.findEntry(b));
    assertSame(ab, b.findEntry(a));
    assertNull(b.findPrimaryEntry(a));

    int seen = 0;
    // a's successors are b and c, so the loop runs twice.
    for (NodeIterator it = a.successors(); it.ok(); it.next()) {
      seen++;
    }
    assertEquals(2, seen);

    // Removing a node takes its edges; the indices of the rest close up.
    g.removeNode(a);
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // With a at index 0 gone, b drops from 1 to 0 and c from 2 to 1; cb, the only edge left, gets
    // edge index 0.
    assertEquals(0, b.getIndex());
    assertEquals(1, c.getIndex());
    assertEquals(0, cb.getIndex());
    assertFalse(g.containsEdge(ab));
    assertEquals(1, b.inDegree());

    // Removed elements can be put back.
    g.reinsertNode(a);
    g.reinsertEdge(ab);
    assertTrue(g.containsEdge(ab));
    assertSame(ab, b.findEntry(a));
    assertThrows(IllegalArgumentException.class, () -> g.reinsertEdge(ab));
  }

  @Test
  void cursorsAreSnapshotsAndMapsHoldValues() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, a);
    NodeMap marks = g.createNodeMap();
    // Removing every edge while walking the edge cursor is safe.
    for (EdgeIterator it = g.edges(); it.ok(); it.next()) {
      g.removeEdge(it.currentEdge());
    }
    assertEquals(0, g.edgeCount());
    for (NodeIterator it = g.nodes(); it.hasNext();) {
      Node2 v = it.next();
      // Stores index * 2.5: a gets 0 and b gets 2.5.
      marks.set(v, v.getIndex() * 2.5);
    }
    assertEquals(2.5, marks.readDouble(b));
    // A node created after the values were written reads 0 from the map.
    assertEquals(0, marks.readInt(g.createNode()));
  }

  @Test
  void changeEdgeRelinksBothEnds() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Edge e = g.createEdge(a, b);
    // e now runs from c to a, so b loses its only edge and a has one incoming edge and no outgoing
    // one.
    g.changeEdge(e, c, a);
    assertSame(c, e.source());
    assertSame(a, e.target());
    assertEquals(0, b.degree());
    assertEquals(1, a.inDegree());
    assertEquals(0, a.outDegree());
    g.reverseEdge(e);
    assertSame(a, e.source());
    // Moving a, at index 0, to the end gives it index 2; b and c shift down to 0 and 1.
    g.moveToLast(a);
    assertEquals(2, a.getIndex());
    assertEquals(0, b.getIndex());
    assertSame(a, g.lastNode());
  }
}
