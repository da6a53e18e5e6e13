/*
 * Gives each node a layer one above its highest predecessor, working one connected component at a
 * time. Each component's labels are added to the result set, and the layers may then be shifted
 * down toward successors or handed to a solver, depending on the policy. score returns the largest
 * per-component height, which is either the layer count or the solver's cost. visit hands edge
 * sections to a CoreUnwrapper built around this object.
 */
package layout.routing;

import app.graph2.Bucket;
import app.graph2.Connectivity;
import app.graph2.CostCalculator;
import app.graph2.Cursor2;
import app.graph2.ElementSet;
import app.graph2.ForestFactory;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Assigns layers to the nodes of each connected component and optionally
 * re-ranks them according to the configured policy.
 */
public class FallbackLayerer implements Layerer, EdgeVisitor {

  /**
   * Holds the value of a RerankingMode; setPolicy stores only NO_RERANKING, DOWN_SHIFT or
   * TIGHT_TREE and rejects any other mode.
   */
  byte policy;

  @Nonnull
  public RerankingMode getPolicy() {
    return RerankingMode.fromValue(policy);
  }

  public void setPolicy(@Nonnull RerankingMode policy) {
    if (policy.getValue() != RerankingMode.NO_RERANKING.getValue()
      && policy.getValue() != RerankingMode.DOWN_SHIFT.getValue()
      && policy.getValue() != RerankingMode.TIGHT_TREE.getValue()) {
      throw new IllegalArgumentException( "Unknown ranking policy: " + policy.getValue());
    }
    this.policy = (byte) policy.getValue();
  }

  /**
   * Returns 0 for an empty graph without touching rowInfo. Otherwise the component map is created
   * before the loop and disposed after it, and the bucket is cleared.
   */
  @Override
  public int score(app.layout.Graph graph, NodeMap rowInfo, ElementSet result) {
    if (graph.isEmpty()) {
      return 0;
    }
    NodeMap layers = graph.createNodeMap();
    int count = Connectivity.countComponents(graph, layers);
    Bucket bucket = new Bucket(graph, layers);
    int height = 0;
    for (int cc = 0; cc < count; cc++) {
      // removeUnmatched is called with the current component index before that component is
      // layered.
      bucket.removeUnmatched(Integer.valueOf(cc));
      int depth = computeDepth(graph, rowInfo);
      int h = depth;
      applyCallback(graph, rowInfo, result);
      switch (RerankingMode.fromValue(policy)) {
        case DOWN_SHIFT:
          assignLayers(graph, rowInfo, depth);
          break;
        case TIGHT_TREE:
          assignLayers(graph, rowInfo, depth);
          // With TIGHT_TREE, the height counted for this component is the solver's cost rather
          // than the layer count.
          h = computeSpanWidth(graph, rowInfo);
          break;
        default:
          break;
      }
      height = Math.max(height, h);
    }
    bucket.clear();
    graph.disposeNodeMap(layers);
    return height;
  }

  /**
   * Returns the number of layers, one more than the highest layer index; for example, a chain a to
   * b to c gets layers 0, 1 and 2 and returns 3.
   */
  int computeDepth(Graph graph, NodeMap rowInfo) {
    int depth = 0;
    NodeList2 nand = ForestFactory.dfsOrder(graph);
    nand.reverse();
    for (NodeIterator it = nand.iterator4(); it.hasMore(); it.advance()) {
      // Every node is reset to -1 first, so a predecessor not yet visited reads as -1 and a node
      // with no predecessors gets layer 0.
      rowInfo.set(it.current2(), -1);
    }
    for (NodeIterator it = nand.iterator4(); it.hasMore(); it.advance()) {
      Node2 n = it.current2();
      int dist = -1;
      for (NodeIterator it2 = n.predecessors(); it2.hasMore(); it2.advance()) {
        final Node2 m = it2.current2();
        dist = Math.max(dist, rowInfo.readInt(m));
      }
      rowInfo.set(n, dist + 1);
      depth = Math.max(depth, dist + 1);
    }
    return depth + 1;
  }

  private void applyCallback(Graph graph, NodeMap rowInfo, ElementSet result) {
    result.addAll(LayerLabels.labelFrom(graph, rowInfo));
  }

  /**
   * Groups the nodes by layer, then scans the layers from depth - 1 down to 0. A node with
   * successors whose out-degree is at least its in-degree moves up to one below its nearest
   * successor; for example, a node at 1 with successors at 4 and 5 moves to 3.
   */
  private void assignLayers(Graph graph, NodeMap rowInfo, int depth) {
    final Guard[] stack = new Guard[depth + 1];
    for (int i = 0; i <= depth; ++i) {
      stack[i] = new Guard();
    }
    for (NodeIterator it = graph.nodeCursor(); it.hasMore(); it.advance()) {
      stack[rowInfo.readInt(it.current2())].addLast(it.current2());
    }
    // Going from high layers to low ones means successors have already moved before their
    // predecessors are checked; the buckets themselves are not updated after a move.
    for (int i = depth - 1; i >= 0; --i) {
      for (Cursor2 it = stack[i].cursor(); it.hasMore(); ) {
        Node2 dst = (Node2) it.current();
        if (dst.getSize() != 0) {
          // move the node to the layer just before its nearest successor
          // if that leaves a gap
          int cmax = depth;
          for (NodeIterator it2 = dst.successors(); it2.hasMore(); it2.advance()) {
            cmax = Math.min(cmax, rowInfo.readInt(it2.current2()));
          }
          if (cmax > rowInfo.readInt(dst) + 1 && dst.getSize() >= dst.getSecondSize()) {
            rowInfo.set(dst, cmax - 1);
          }
        }
        it.advance();
      }
    }
  }

  /**
   * Copies each node's layer into an array by node index and gives every edge weight 1. The solver
   * then works on that array, its values are written back as the new layers, and the solver's cost
   * is returned.
   */
  private int computeSpanWidth(Graph graph, NodeMap layers) {
    int[] dist = new int[graph.nodeCount()];
    for (NodeIterator it = graph.nodeCursor(); it.hasMore(); it.advance()) {
      Node2 n = it.current2();
      dist[n.index()] = layers.readInt(n);
    }
    int[] weight = new int[graph.edgeCount()];
    Arrays.fill(weight, 1);
    final int cost = CostCalculator.solve(graph, dist, weight, Long.MAX_VALUE);

    // write the new layering back
    for (NodeIterator it = graph.nodeCursor(); it.hasMore(); it.advance()) {
      Node2 n = it.current2();
      layers.set(n, dist[n.index()]);
    }

    return cost;
  }

  /**
   * Each call builds a new CoreUnwrapper around this layerer and passes the arguments on
   * unchanged.
   */
  @Override
  public void visit(@Nonnull app.layout.Graph graph, @Nonnull EdgeSection what, @Nonnull Lookup state) {
    new CoreUnwrapper(this).visit(graph, what, state);
  }

}
