package app.layout2;

import app.graph2.ElementSet;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.layout.Graph;

import java.util.HashSet;

/**
 * Base of the chain layouts: a group layout whose chain is laid out by the copier of
 * {@link #createForce()} and that, once the chain stands in its place again, applies its
 * constraint to the chain through the two edges that join the chain to the rest of the graph.
 */
abstract class AbstractConstraint extends BaseLayout {
  /** The graph that holds the chain. */
  protected final Graph graph;
  /** The nodes of the chain. */
  protected final NodeList2 nodes;
  /** The two edges that join the chain to the rest of the graph; null unless there are two. */
  protected ElementSet pair;

  AbstractConstraint(NodeList2 nodes, Graph graph) {
    super(nodes, graph);
    this.graph = graph;
    this.nodes = nodes;
  }

  /** The copier that lays out the chain. */
  abstract AbstractGraphCopier createForce();

  @Override
  AbstractGraphCopier createStep() {
    return createForce();
  }

  @Override
  protected HashSet collectNodes() {
    HashSet set = super.collectNodes();
    // pair is recomputed on every collection, so a chain with other than exactly two joining edges
    // clears a pair left from an earlier call.
    pair = edges != null && edges.size() == 2 ? edges : null;
    return set;
  }

  /** Whether the constraint is left out, so that the chain stays as laid out. */
  protected boolean isLocked() {
    return false;
  }

  /** Applies the constraint to the chain, whose proxy stood at target. */
  protected abstract void apply(NodeGroup group, Point target);

  @Override
  protected void onLayoutComplete(NodeGroup output, Point point) {
    // A subclass whose isLocked returns true skips apply, and the chain keeps the positions its
    // copier gave it.
    if (!isLocked()) {
      apply(output, point);
    }
  }
}
