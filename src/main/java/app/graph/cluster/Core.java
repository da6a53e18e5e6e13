package app.graph.cluster;

import app.graph2.CycleDetector;
import app.graph2.ElementSet;
import app.graph2.Graph;
import javax.annotation.Nonnull;

/**
 * The checks that {@link GraphFacade} forwards to. The directed cycle check hands on to
 * {@link CycleDetector}; the checks on a planar embedding ({@link Diagram}) need the embedding's
 * members (graph, faces, cyclic order), which are not written yet, so they refuse.
 */
class Core {

  /** True when the graph has a directed cycle (a self-loop is one). */
  boolean containsNode(@Nonnull Graph graph) {
    return CycleDetector.hasCycle(graph);
  }

  boolean containsPath(Diagram embedding) {
    throw new UnsupportedOperationException("the planar embedding is not available");
  }

  ElementSet getNodes() {
    throw new UnsupportedOperationException("the planar embedding is not available");
  }

  boolean isSegmentValid(Diagram embedding) {
    throw new UnsupportedOperationException("the planar embedding is not available");
  }
}
