/*
 * Tests FaceSplitter.splitFace on a square, first without chords and then with one, and on two
 * triangles sharing an edge. A visible edge is placed whole across one face. A hidden edge that
 * must cross a placed one comes back in two pieces through a new crossing node. After each split
 * the segment count, face size and planarity are checked, and refresh is expected to give the
 * count the splitter left.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

class FaceSplitterTest {

  @Test
  void edgesGoInThroughAFaceAndAcrossAnEdge() {
    Graph g = new Graph();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
    g.createEdge(d, a);
    Diagram square = new Diagram(g);
    square.createReverseEdges();
    square.refresh();
    // The chord ac raises the square's two segments to three, and its face is a triangle of three
    // edges.
    assertEquals(2, square.segments().size());
    FaceSplitter splitter = new FaceSplitter(square);

    Edge ac = g.createEdge(a, c);
    ElementSet placed = splitter.splitFace(new ElementSet(), ac);

    assertSame(ac, placed.first());
    assertEquals(3, square.segments().size());
    assertEquals(3, square.getFace(ac).size());
    assertTrue(square.isPlanar());

    Edge bd = g.createEdge(b, d);
    // bd is hidden before the split, unlike ac, and comes back as pieces rather than as itself.
    g.hideEdge(bd);
    ElementSet pieces = splitter.splitFace(new ElementSet(ac), bd);

    assertEquals(2, pieces.size());
    Node2 crossing = pieces.first().target();
    assertSame(b, pieces.first().source());
    assertSame(crossing, pieces.last().source());
    assertSame(d, pieces.last().target());
    assertEquals(4, crossing.outDegree());
    // Worked example: the crossing adds one node and cuts ac and bd into two pieces each, so 5
    // nodes and 8 edges, and 5 - 8 + 5 = 2 is Euler's formula with five faces.
    assertEquals(5, square.segments().size());
    assertTrue(square.isPlanar());
    // Refreshing gives five again, matching the count the splitter left.
    square.refresh();
    assertEquals(5, square.segments().size());
  }

  @Test
  void anEdgeIsCrossedWhereverItStandsOnTheBordersOfItsFaces() {
    Graph g = new Graph();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(a, c);
    g.createEdge(b, c);
    g.createEdge(a, d);
    g.createEdge(b, d);
    Diagram diagram = new Diagram(g);
    // The two triangles a, b, c and a, b, d share ab, and containsPath is expected to succeed
    // before cd is added.
    assertTrue(new Core().containsPath(diagram));
    Edge cd = g.createEdge(c, d);
    g.hideEdge(cd);

    // the twin of ab stands in the middle of its face's border list
    assertEquals(2, new FaceSplitter(diagram).splitFace(new ElementSet(ab), cd).size());

    // Worked example: the crossing makes 5 nodes, and cutting ab and cd makes 8 edges, so 5 - 8 +
    // 5 = 2.
    assertEquals(5, diagram.segments().size());
    assertTrue(diagram.isPlanar());
  }
}
