/*
 * Step factory that writes into the accumulator a pull toward a center point, scaled by how far a
 * node lies beyond the gap between the two radii.
 */
package app.layout2;

class CircularConstraint implements StepFactory {
  private double innerRadius = 0.0;
  private double outerRadius = 0.0;
  private Vector2D center = new Point3F();

  public CircularConstraint() {}

  public CircularConstraint(Vector2D c, double ir, double or) {
    innerRadius = ir;
    outerRadius = or;
    center = c;
  }

  public double getInnerRadius() {
    return innerRadius;
  }

  public void setInnerRadius(double r) {
    innerRadius = r;
  }

  public double getOuterRadius() {
    return outerRadius;
  }

  public void setOuterRadius(double r) {
    outerRadius = r;
  }

  public Vector2D getCenter() {
    return center;
  }

  public void setCenter(Vector2D c) {
    center = c;
  }

  /**
   * Returns acc untouched when innerRadius or the gap outerRadius − innerRadius is not positive,
   * or when the node is nearer the center than that gap. Otherwise the force points from the node
   * to the center with length (dist − gap) / innerRadius. For center (0,0), node (30,40) and radii
   * 10 and 30: dist is 50, gap 20, length 3, and the force is (−1.8, −2.4).
   */
  @Override
  public Vector2D create(LayoutNode node,
      LayoutContext ctx,
      ForceAccumulator acc) {
    Vector2D u = node.getCenter();
    double dx = center.getX() - u.getX();
    double dy = center.getY() - u.getY();
    double dist = Math.sqrt(dx * dx + dy * dy);
    double rng = outerRadius - innerRadius;
    if (innerRadius <= 0 || rng <= 0 ||
        dist < rng)
      return acc;
    double f = (dist - rng) / innerRadius;
    double fx = dx / dist * f;
    double fy = dy / dist * f;
    acc.setX(fx);
    acc.setY(fy);
    acc.setZ(0.0);
    return acc;
  }

}
