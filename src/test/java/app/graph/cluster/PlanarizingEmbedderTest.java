package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
  void aPlanarEmbeddingIsKeptAndLeavesNoEdgeOut() {
    Handler handler = new Handler();
    PlanarizingEmbedder embedder = new PlanarizingEmbedder(handler);
    assertThrows(RuntimeException.class, embedder::getEmbedding);
    Diagram triangle = new Diagram(complete(3));

    embedder.planarize(triangle);

    assertEquals(0, embedder.getEmbedding().size());
    assertEquals(null, handler.planarized);
    assertEquals(6, triangle.getGraph().edgeCount());
    assertEquals(2, triangle.faceCount());
    assertEquals(3, triangle.getOuterFace().size());
    assertTrue(new GraphFacade().isSegmentValid(triangle));
  }

  @Test
  void aNonPlanarGraphGoesToTheHandler() {
    Handler handler = new Handler();
    PlanarizingEmbedder embedder = new PlanarizingEmbedder(handler);
    Diagram k5 = new Diagram(complete(5));

    embedder.planarize(k5);

    assertSame(k5, handler.planarized);
    assertSame(handler.result, embedder.getEmbedding());
    assertFalse(k5.isPlanar());
  }

  @Test
  void splittingAnEdgeKeepsTheFacesAndCopiesItsFlagsToThePieces() {
    Graph g = complete(3);
    Diagram d = new Diagram(g);
    EdgeMap source = g.createEdgeMap(), target = g.createEdgeMap(), bend = g.createEdgeMap(),
        mark = g.createEdgeMap(), reverse = g.createEdgeMap();
    d.setEdgeRouter(new EdgeRouter5(d, source, target, bend, mark, reverse));
    Edge e = g.firstEdge();
    d.createReverseEdges();
    source.set(e, true);

    Node2 middle = d.splitEdge(e);
    d.refresh();

    Edge first = middle.firstInEdge().source() == e.source() ? middle.firstInEdge() : middle.lastInEdge();
    assertTrue(source.readBoolean(first));
    assertFalse(source.readBoolean(d.getReverse(first)));
    assertEquals(2, d.faceCount());
    assertEquals(4, d.getFace(first).size());
    assertTrue(d.isPlanar());
  }
}
