/*
 * Tests PlanarizingEmbedder, which is expected to embed a planar diagram itself and to pass a
 * non-planar one to the EmbeddingAlgorithm it was built with. It also tests Diagram.splitEdge. The
 * Handler stub records the diagram it receives, so a null record shows the fallback was never
 * called. Its own result set lets a test tell, by identity, which embedding the embedder returns.
 * complete(n) builds the complete graphs used as inputs.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import org.junit.jupiter.api.Test;

class PlanarizingEmbedderTest {

  /** Records the diagrams it is handed and answers with a set of its own. */
  private static final class Handler implements EmbeddingAlgorithm {
    Diagram planarized;
    final ElementSet result = new ElementSet();

    @Override
    public void planarize(Diagram diagram) {
      planarized = diagram;
    }

    @Override
    public ElementSet getEmbedding() {
      return result;
    }
  }

  /**
   * Creates n nodes, then one edge for each unordered pair, directed from the lower index to the
   * higher, so n = 4 gives K4 with 6 edges.
   */
  private static Graph complete(int n) {
    Graph g = new Graph();
    Node2[] v = new Node2[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    return g;
  }

  @Test
  void aPlanarGraphIsEmbeddedAndLeavesNoEdgeOut() {
    Handler handler = new Handler();
    PlanarizingEmbedder embedder = new PlanarizingEmbedder(handler);
    Diagram k4 = new Diagram(complete(4));

    embedder.planarize(k4);

    // An empty embedding set means no edge was left out, and the handler's null field shows it was
    // never called.
    assertEquals(0, embedder.getEmbedding().size());
    assertEquals(null, handler.planarized);
    // Twelve is twice the six edges of K4, so each edge is expected to have gained a reverse
    // partner during embedding.
    assertEquals(12, k4.getGraph().edgeCount());
    // By Euler's formula V - E + F = 2, K4 gives 4 - 6 + F = 2, so F = 4. segments() counts faces,
    // and the outer face of K4 is a triangle.
    assertEquals(4, k4.segments().size());
    assertEquals(3, k4.getOuterFace().size());
    assertTrue(new GraphFacade().isSegmentValid(k4));
  }

  @Test
  void aNonPlanarGraphGoesToTheHandler() {
    // Nodes 0 to 2 each connect to nodes 3 to 5, which gives the nine edges of K3,3. The extra
    // edge 0-1 below brings the total to ten.
    Graph g = new Graph();
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 3; j < 6; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    g.createEdge(v[0], v[1]);
    Handler handler = new Handler();
    PlanarizingEmbedder embedder = new PlanarizingEmbedder(handler);
    Diagram k33 = new Diagram(g);

    embedder.planarize(k33);

    // K3,3 cannot be embedded without crossings, so the same diagram object must reach the
    // handler.
    assertSame(k33, handler.planarized);
    // Still ten edges: unlike the planar case, no reverse edges were added.
    assertEquals(10, g.edgeCount());
    assertSame(handler.result, embedder.getEmbedding());
    assertFalse(new GraphFacade().isSegmentValid(k33));
  }

  @Test
  void splittingAnEdgeKeepsTheFacesAndCopiesItsFlagsToThePieces() {
    // K3 embeds with two faces, each a triangle of three edges.
    Graph g = complete(3);
    Diagram d = new Diagram(g);
    EdgeMap source = g.createEdgeMap(), target = g.createEdgeMap(), bend = g.createEdgeMap(),
        mark = g.createEdgeMap(), reverse = g.createEdgeMap();
    d.setEdgeRouter(new EdgeRouter5(d, source, target, bend, mark, reverse));
    Edge e = g.firstEdge();
    // Runs after the edge router is set, so every edge has a reverse partner; only e's flag is
    // set, and its reverse's flag stays false.
    d.createReverseEdges();
    source.set(e, true);

    Node2 middle = d.splitEdge(e);
    // Rebuilds the faces after the split, before any face is queried.
    d.refresh();

    // The middle node has two in-edges, one from each end of e. The piece chosen is the one
    // starting at e's source, whichever order the in-edges are stored in.
    Edge first = middle.firstInEdge().source() == e.source() ? middle.firstInEdge() : middle.lastInEdge();
    // The flag is copied to the piece but not to the piece's reverse.
    assertTrue(source.readBoolean(first));
    assertFalse(source.readBoolean(d.getReverse(first)));
    assertEquals(2, d.segments().size());
    // The split adds one edge to each of the two faces, so the triangle 3 becomes 4.
    assertEquals(4, d.getFace(first).size());
    assertTrue(d.isPlanar());
  }
}
