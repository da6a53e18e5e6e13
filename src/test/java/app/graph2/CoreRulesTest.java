/*
 * Tests for the graph2 core types: node lists and their cursors, value maps backed by arrays or a
 * hash map, and readers that adapt them. Also covered are edge and neighbour cursors of a node,
 * the PortAssignment overlay on a graph's data providers, and the Ring that orders entries by
 * index. Each test builds its own Graph and reads back what the calls left behind.
 */
package app.graph2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CoreRulesTest {

  @Test
  void listsWalkForwardThroughPrevAndCursorsWrap() {
    NodeList2 list = new NodeList2();
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    list.addLast(b);
    list.addLast(c);
    list.addFirst(a);
    // Cells link forward through prev (see Guard).
    assertSame(a, list.head().getValue());
    assertSame(b, list.head().getPrev().getValue());
    assertNull(list.tail().getPrev());
    NodeIterator it = list.iterator4();
    // next returns the current node and moves on, so after it returns a the cursor stands on b.
    assertSame(a, it.next());
    assertSame(b, it.node());
    it.rewind();
    it.rewind();
    // Past the last element a cyclic step comes back to the first.
    assertSame(a, it.node());
    // Removing the current node takes a out of the list and moves the cursor to c; the cursor
    // still reports size 3 while the list reports 2.
    it.removeCurrent();
    assertSame(c, it.node());
    assertEquals(3, it.size());
    // After reversing, c leads the list through both first and head2.
    list.reverse();
    assertSame(c, list.first());
    assertSame(c, list.head2());
    assertEquals(2, list.size());
  }

  @Test
  void arrayMapsAreIndexedByElementAndReadersAdapt() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge e = g.createEdge(a, b);
    // The array has one slot per node, read through the node's index; a slot never set reads as
    // the int default 0.
    NodeMap ints = Factory.nodeInts(new int[g.nodeCount()]);
    ints.set(b, 7);
    assertEquals(7, ints.readInt(b));
    assertEquals(0, ints.readInt(a));
    // A map of ints refuses a boolean read with UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> ints.readBoolean(a));
    EdgeMap flags = Factory.edgeBooleans(new boolean[g.edgeCount()]);
    flags.set(e, true);
    // negate flips the stored true of e to false.
    assertTrue(Accessors.negate(flags).readBoolean(e) == false);
    // mapFirst reads the map at an edge's source and mapSecond at its target: e runs a to b, so
    // they give 0 and 7.
    Reader source = Accessors.mapFirst(ints);
    Reader target = Accessors.mapSecond(ints);
    assertEquals(0, source.readInt(e));
    assertEquals(7, target.readInt(e));
    assertEquals(2.5, Accessors.constant(2.5).readDouble(null), 0);
    AttributeMap hash = Factory.createHashMapWritable();
    hash.set("k", 3);
    // The hash map turns the stored int 3 into 3.0 on a double read, and an absent key reads as
    // false.
    assertEquals(3.0, hash.readDouble("k"), 0);
    assertFalse(hash.readBoolean("missing"));
  }

  @Test
  void nodeCursorsOfEachList() {
    Graph g = new Graph();
    Node2 v = g.createNode();
    Node2 w = g.createNode();
    Node2 x = g.createNode();
    Edge out1 = g.createEdge(v, w);
    Edge out2 = g.createEdge(v, x);
    Edge in = g.createEdge(x, v);
    EdgeIterator all = v.edges();
    // v's edges are out1, out2, then in, so two steps from out1 land on in.
    assertSame(out1, all.currentEdge());
    all.next();
    all.next();
    // Outgoing edges come first, then the incoming ones.
    assertSame(in, all.currentEdge());
    assertEquals(3, all.size());
    // outEdges(out2) starts the cursor at out2 rather than at v's first outgoing edge.
    assertSame(out2, v.outEdges(out2).currentEdge());
    NodeIterator around = v.neighbors();
    // x is returned twice, once through out2 and once through the incoming edge from x, so a
    // neighbour appears once per edge; after three nodes the cursor is used up.
    assertSame(w, around.next());
    assertSame(x, around.next());
    assertSame(x, around.next());
    assertFalse(around.ok());
    // The comparator sorts by descending target index: x (index 2) before w (index 1), so out2
    // becomes v's first outgoing edge.
    v.sortPrimary((p, q) -> ((Edge) q).target().getIndex() - ((Edge) p).target().getIndex());
    assertSame(out2, v.firstOutEdge());
  }

  @Test
  void portAssignmentReadsItsMapOverTheUnderlyingReader() {
    Graph g = new Graph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    NodeMap directions = g.createNodeMap();
    directions.set(a, 1);
    directions.set(b, 2);
    NodeMap hints = g.createNodeMap();
    PortAssignment paired = new PortAssignment(hints, directions);
    paired.getMap().set(b, 5);
    // a has no hint and reads the direction 1; b's hint 5 takes precedence over its direction 2.
    assertEquals(1, paired.readInt(a));
    assertEquals(5, paired.readInt(b));

    // Installed on the graph over the reader under a key, and taken off again.
    g.addDataProvider("dirs", directions);
    // forGraph replaces the provider under "dirs" with an overlay: a reads the written 7 and b
    // still reads 2 from directions.
    PortAssignment overlay = PortAssignment.forGraph(g, "dirs");
    overlay.getMap().set(a, 7);
    assertEquals(7, g.getDataProvider("dirs").readInt(a));
    assertEquals(2, g.getDataProvider("dirs").readInt(b));
    // clear puts the original directions reader back under its key.
    overlay.clear();
    assertSame(directions, g.getDataProvider("dirs"));
    // With nothing registered under a key, clear leaves that key without a provider.
    PortAssignment.forGraph(g, "none").clear();
    assertNull(g.getDataProvider("none"));
  }

  @Test
  void ringPlacesAMovedEntryBeforeOrAfterTheEntriesOfItsIndex() {
    // allocate, moveTo, first and remove run through graph-misc's NodeQueueTest
    Ring ring = new Ring(4);
    Ring.Entry a = ring.allocate(5, "a");
    Ring.Entry b = ring.allocate(2, "b");
    Ring.Entry c = ring.allocate(5, "c");
    // Moving b before the entries of index 5 places it ahead of a and c, so it comes first.
    ring.moveBefore(b, 5);
    assertSame(b, ring.first());
    // after the entries at index 5 it follows c, which follows a in the order they were placed
    ring.moveAfter(b, 5);
    assertSame(a, ring.first());
    // Once a is removed, c, the other entry at index 5, comes first.
    ring.remove(a);
    assertSame(c, ring.first());
  }
}
