package app.layout2;

import app.graph2.Node2;

/**
 * The default node mover: a node moves along its force, held back by its weight and cut to the
 * node spacing of the layout. Fixed nodes and nodes of weight 1 stay. Where the pipeline allows
 * no overlap, a node that ends its move on other nodes is then pushed off each of them along the
 * line between their centers, by as much as they overlap (along x where the centers meet).
 */
class LabelContext implements Anchor {
  @Override
  public double measure(GraphView.ScratchPool node, LayoutContext context) {
    Point3F move = new Point3F(node.takeMove());
    double max = context.getNodeSpacing();
    // A spacing of 0 or less would divide by zero at the return, so no move is made then.
    if (node.isFixed() || node.getWeight() >= 1 || max <= 0) {
      return 0;
    }
    // Weight 0.75 keeps a quarter of the move: a move of 20 becomes 5.
    move.scale(1 - node.getWeight());
    if (move.length() > max) {
      move.setLength(max);
    }
    if (context.getConfig() != null && !context.getConfig().isAllowOverlap()) {
      // The push is added after the cut, so the final move may be longer than the spacing.
      move.add(separation(node, move, context.getLayoutGraph()));
    }
    node.moveBy(move);
    return Math.min(1, move.length() / max);
  }

  /**
   * The push that takes the moved node off the nodes it would lie on.
   */
  private static Vector2D separation(GraphView.ScratchPool node, Vector2D move, GraphView view) {
    double x = node.getX() + move.getX();
    double y = node.getY() + move.getY();
    Point3F push = new Point3F();
    for (Node2 n : view.getGraph().getNodeArray()) {
      GraphView.ScratchPool other = view.getNode(n);
      if (other == null || other == node) continue;
      double dx = x - other.getX();
      double dy = y - other.getY();
      double r = other.getRadius() + node.getRadius();
      double d = Math.sqrt(dx * dx + dy * dy);
      if (d < r) {
        // Coinciding centers give no direction, so the push goes along x by the full radius sum.
        if (d == 0) {
          push.add(r, 0, 0);
        } else {
          // Radii 10 and 10 with centers 15 apart: a push of 5 along the line from the other
          // center.
          push.add(dx / d * (r - d), dy / d * (r - d), 0);
        }
      }
    }
    return push;
  }
}
