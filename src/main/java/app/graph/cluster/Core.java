package app.graph.cluster;

import app.graph2.CycleDetector;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Graph;
import javax.annotation.Nonnull;

/**
 * The checks that {@link GraphFacade} forwards to, and the planarizer that
 * {@link PlanarizingEmbedder} tries first. The directed cycle check hands on to
 * {@link CycleDetector}; the checks on a planar embedding hand on to the {@link Diagram}: its faces
 * are built from the cyclic edge order the diagram's graph has, and that order is kept when it is
 * planar.
 */
class Core {

  private ElementSet result;

  /** True when the graph has a directed cycle (a self-loop is one). */
  boolean containsNode(@Nonnull Graph graph) {
    return CycleDetector.hasCycle(graph);
  }

  /**
   * Adds the missing twins, builds the faces and answers whether the embedding is planar. Then
   * {@link #getNodes()} holds the edges left out of it: none.
   */
  boolean containsPath(@Nonnull Diagram embedding) {
    embedding.createReverseEdges();
    embedding.refresh();
    if (!embedding.isPlanar()) {
      return false;
    }
    result = new ElementSet();
    return true;
  }

  /** The edges that the last successful {@link #containsPath(Diagram)} left out. */
  ElementSet getNodes() {
    if (result == null) {
      throw new IllegalStateException("no planar embedding was made yet");
    }
    return result;
  }

  /** True when every edge has a twin that runs back along it and has the edge as its twin. */
  boolean isSegmentValid(@Nonnull Diagram embedding) {
    for (Edge e : embedding.getGraph().getEdgeArray()) {
      Edge twin = embedding.getReverse(e);
      if (twin == null || embedding.getReverse(twin) != e || twin.source() != e.target()
          || twin.target() != e.source()) {
        return false;
      }
    }
    return true;
  }
}
