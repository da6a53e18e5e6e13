package app.graph2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Breadth-first layers: the roots form layer 0, and each further layer holds the nodes first
 * reached from the layer before it.
 */
public final class RankBuilder {

  private RankBuilder() {
  }

  /**
   * Builds the layers from roots. A directed walk follows outgoing edges only, an undirected one
   * all edges. layerOut (when given) receives each node's layer, and -1 for the nodes not reached.
   * maxLayers bounds the number of layers; 0 or less means no bound.
   */
  @Nonnull
  public static NodeList2[] buildLayers(@Nonnull Graph graph, @Nonnull NodeList2 roots,
      boolean directed, @Nullable NodeMap layerOut, int maxLayers) {
    // When layerOut is given, every node's entry in it is overwritten, so earlier values there are
    // lost.
    NodeMap layer = layerOut != null ? layerOut : graph.createNodeMap();
    for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
      // -1 marks a node as not reached yet. Every node is reset first so that marks left in a
      // reused map do not stop the walk.
      layer.set(it.node(), -1);
    }
    List<NodeList2> layers = new ArrayList<NodeList2>();
    NodeList2 current = new NodeList2();
    for (NodeIterator it = roots.iterator4(); it.ok(); it.advance()) {
      Node2 root = it.node();
      // A root listed twice, or reached as another root, goes into layer 0 only once.
      if (layer.readInt(root) < 0) {
        layer.set(root, 0);
        current.add(root);
      }
    }
    // Stops when a layer finds no new node, or once maxLayers layers are kept.
    while (!current.isEmpty() && (maxLayers <= 0 || layers.size() < maxLayers)) {
      layers.add(current);
      NodeList2 next = new NodeList2();
      for (NodeIterator it = current.iterator4(); it.ok(); it.advance()) {
        Node2 v = it.node();
        for (EdgeIterator ei = directed ? v.outEdges() : v.edges(); ei.ok(); ei.advance()) {
          // On a self-loop the opposite node is v itself, already marked, so it is skipped.
          Node2 w = ei.currentEdge().opposite(v);
          if (layer.readInt(w) < 0) {
            // current was just added, so layers.size() is the index of the layer being built;
            // after layer 0 it is 1.
            layer.set(w, layers.size());
            next.add(w);
          }
        }
      }
      current = next;
    }
    // Nodes found for a layer past maxLayers count as not reached.
    for (NodeIterator it = current.iterator4(); it.ok(); it.advance()) {
      // current can hold nodes here only when the walk stopped at the bound; otherwise it is empty
      // and nothing changes.
      if (maxLayers > 0 && layers.size() >= maxLayers) {
        layer.set(it.node(), -1);
      }
    }
    return layers.toArray(new NodeList2[0]);
  }

  /** Same as {@link #buildLayers}. */
  @Nonnull
  public static NodeList2[] assignRanks(@Nonnull Graph graph, @Nonnull NodeList2 roots,
      boolean directed, @Nullable NodeMap layerOut, int maxLayers) {
    return buildLayers(graph, roots, directed, layerOut, maxLayers);
  }

  /** Undirected layers without bound, each node's layer written to layerOut. */
  @Nonnull
  public static NodeList2[] assignRanks(@Nonnull Graph graph, @Nonnull NodeList2 roots,
      @Nullable NodeMap layerOut) {
    return buildLayers(graph, roots, false, layerOut, 0);
  }

  /** Same as {@link #assignRanks(Graph, NodeList2, NodeMap)}. */
  @Nonnull
  public static NodeList2[] build(@Nonnull Graph graph, @Nonnull NodeList2 roots,
      @Nullable NodeMap layerOut) {
    return buildLayers(graph, roots, false, layerOut, 0);
  }

  /** Undirected layers without bound. */
  @Nonnull
  public static NodeList2[] build(@Nonnull Graph graph, @Nonnull NodeList2 roots) {
    return buildLayers(graph, roots, false, null, 0);
  }

  /** Same as {@link #build(Graph, NodeList2)}. */
  @Nonnull
  public static NodeList2[] layers(@Nonnull Graph graph, @Nonnull NodeList2 roots) {
    return buildLayers(graph, roots, false, null, 0);
  }
}
