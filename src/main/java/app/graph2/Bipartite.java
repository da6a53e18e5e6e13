package app.graph2;

import javax.annotation.Nonnull;

/**
 * Tests a ( connected ) graph being bipartite.
 *
 * A graph is bipartite if this two colors can be
 * assigned to the nodes: red and blue.
 * This is True if no two adjacent nodes have the same
 * color.
 * In other words: there do not exist arcs between
 * nodes of the color red or between nodes within color
 * blue
 */
public final class Bipartite {
  @Nonnull
  public static final Object colorRed = "RED";
  @Nonnull
  public static final Object colorBlue = "BLUE";

  private Bipartite() { 
    ;
  }

/**
 * Tests if the given graph is bipartite
 *
 * @param graph
 * @return true if adjacent nodes have different colors
 */
  public static final boolean isBipartite(@Nonnull Graph graph) {
    NodeMap colors = graph.createNodeMap();
    boolean bp = checkColoring(graph, colors);
    // The derived map is released after the check, so it must not be used outside this method.
    graph.releaseNodeMap(colors);

    return bp;
  }  // isBipartite

/**
 * Tests the consistency of given node colors regarding the definition of a bi-partition.
 *
 * @param graph
 * @param colors
 * @return true if there is no two adjacent nodes having the same color
 */
  public static final boolean checkColoring(@Nonnull Graph graph, @Nonnull NodeMap colors) {
    ColoringChecker walker = new ColoringChecker(colors);
    walker.collectDistinct(graph);

    return walker.bipartite;

  }  // checkColoring

  static class ColoringChecker extends DfsVisitor {
/**
 * nodes a assigned to either of the colors red or blue
 */
    NodeMap colors;
/**
 * true if neighboring nodes have distinct colors.
 */
    boolean bipartite = true;

/**
 * Creates a new ColoringChecker
 * @param colors is a NodeMap of a graph where to assign the color
 * to a node to.
 */
    ColoringChecker(NodeMap colors) {
      this.colors = colors;

    }  // ColoringChecker

/**
 * Assign colorRed to the entered Node
 * @param node the Node to color
 * @param depth is not used
 */
    @Override
    protected void onEnter(Node2 node, int depth) {
      // Only the first entered node of an uncolored component gets red; later nodes are colored
      // through their arcs.
      if (colors.get(node) == null) {
        colors.put(node, colorRed);
      }
    }  // onEnter

/**
 * Two nodes have the same color they can't be bi-partite.
 * An uncolored node gets the color opposite to the other end of the arc.
 * @param e is the arc whose other end is compared
 * @param node is either the source or the target node of the arc
 * @param direction is not used
 */
    @Override
    protected void onEdge(Edge e, Node2 node, boolean direction) {
      // The color of node, not of other, is checked; when node is still uncolored it takes the
      // opposite of other and the arc is not compared.
      Node2 other = e.otherEnd(node);
      if (colors.get(node) == null) {
        // Colors are compared by reference, so only the colorRed and colorBlue objects count as
        // equal colors.
        colors.put(node, (colors.get(other) == colorRed) ? colorBlue : colorRed);
        return;
      }
      // A null color on other never equals a set color, so such arcs do not mark the graph as
      // non-bipartite.
      if (colors.get(node) == colors.get(other)) {
        bipartite = false;
      }
    }  // onEdge

  }  // checker
}
