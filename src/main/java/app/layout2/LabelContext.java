package app.layout2;

import app.graph2.Node2;

/**
 * The default node mover: a node moves along its force, held back by its weight and cut to the
 * node spacing of the layout. Fixed nodes and nodes of weight 1 stay. Where the pipeline allows
 * no overlap, a move that would end on another node is halved until it does not (at most three
 * times) or dropped; moving away from a node it already lies on is always allowed.
 */
class LabelContext implements Anchor {
  @Override
  public double measure(GraphView.ScratchPool node, LayoutContext context) {
    Point3F move = new Point3F(node.takeMove());
    double max = context.getNodeSpacing();
    if (node.isFixed() || node.getWeight() >= 1 || max <= 0) {
      return 0;
    }
    move.scale(1 - node.getWeight());
    if (move.length() > max) {
      move.setLength(max);
    }
    if (context.getConfig() != null && !context.getConfig().isAllowOverlap()) {
      int tries = 0;
      while (!move.isZero() && overlaps(node, move, context.getLayoutGraph())) {
        if (++tries > 3) {
          move.reset();
        } else {
          move.scale(0.5);
        }
      }
    }
    node.moveBy(move);
    return move.length() / max;
  }

  private static boolean overlaps(GraphView.ScratchPool node, Vector2D move, GraphView view) {
    double x = node.getX() + move.getX();
    double y = node.getY() + move.getY();
    for (Node2 n : view.getGraph().getNodeArray()) {
      GraphView.ScratchPool other = view.getNode(n);
      if (other == null || other == node) continue;
      double dx = other.getX() - x;
      double dy = other.getY() - y;
      double ox = other.getX() - node.getX();
      double oy = other.getY() - node.getY();
      double r = other.getRadius() + node.getRadius();
      if (dx * dx + dy * dy < r * r && dx * dx + dy * dy < ox * ox + oy * oy) {
        return true;
      }
    }
    return false;
  }
}
