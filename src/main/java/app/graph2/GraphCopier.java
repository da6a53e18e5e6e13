package app.graph2;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Copies a graph, or the part of it that a node cursor gives, through a {@link CopyFactory}.
 */
public class GraphCopier {

  /** Makes the copies: the target graph and each node and edge. */
  public interface CopyFactory {
    @Nonnull
    Node2 copyNode(@Nonnull Graph target, @Nonnull Node2 node);

    @Nonnull
    Edge copyEdge(@Nonnull Graph target, @Nonnull Node2 source, @Nonnull Node2 targetNode,
        @Nonnull Edge edge);

    @Nonnull
    Graph createGraph();

    void beforeCopy(@Nonnull Graph source, @Nonnull Graph target);

    /** nodeMap and edgeMap map each original to its copy. */
    void afterCopy(@Nonnull Graph source, @Nonnull Graph target, @Nonnull Map<Object, Object> nodeMap,
        @Nonnull Map<Object, Object> edgeMap);
  }

  private final CopyFactory factory;

  public GraphCopier(@Nonnull CopyFactory factory) {
    this.factory = factory;
  }

  @Nonnull
  public CopyFactory getCopyFactory() {
    return factory;
  }

  /** Copies the whole of source into a new graph of the factory. */
  @Nonnull
  public Graph copyGraph(@Nonnull Graph source) {
    return copyGraphWithCursor(source, source.nodes());
  }

  /**
   * Copies the nodes that nodes gives, and the edges of source between them, into a new graph of
   * the factory.
   */
  @Nonnull
  public Graph copyGraphWithCursor(@Nonnull Graph source, @Nonnull NodeIterator nodes) {
    Graph target = factory.createGraph();
    // beforeCopy sees the target while it is still empty, before any copyNode call.
    factory.beforeCopy(source, target);
    Map<Object, Object> nodeMap = new HashMap<Object, Object>();
    Map<Object, Object> edgeMap = new HashMap<Object, Object>();
    // Nodes are copied first, so each edge copy finds both of its ends in nodeMap.
    for (nodes.toFirst(); nodes.ok(); nodes.advance()) {
      Node2 v = nodes.node();
      nodeMap.put(v, factory.copyNode(target, v));
    }
    for (EdgeIterator it = source.edges(); it.ok(); it.advance()) {
      Edge e = it.currentEdge();
      Node2 s = (Node2) nodeMap.get(e.source());
      Node2 t = (Node2) nodeMap.get(e.target());
      // An edge with an end outside the cursor's nodes is left out, so a partial cursor yields
      // only the edges among the chosen nodes. edgeMap holds copied edges only.
      if (s != null && t != null) {
        edgeMap.put(e, factory.copyEdge(target, s, t, e));
      }
    }
    // afterCopy runs once every node and edge is in the maps.
    factory.afterCopy(source, target, nodeMap, edgeMap);
    return target;
  }
}
