/*
 * Writes into consumer a force along the scratch direction with magnitude (1 - factor) * distance
 * * strength, skipping zero distance, a factor of 1 and a zero direction; factor 0.5, distance 4
 * and the default strength 100 give 200.
 */
package app.layout2;

class ForceScaler implements NodeVisitor {
  private double strength;

  ForceScaler() {
    this(100d);
  }

  ForceScaler(double strength) {
    this.strength = strength;
  }

  public double getStrength() {
    return strength;
  }

  public void setStrength(double strength) {
    this.strength = strength;
  }

  @Override
  public void visit(GraphView.ScratchPool scratch, LayoutContext layout,
                    ForceAccumulator consumer) {
    if (scratch.getDistanceSquared() == 0d) return;
    if (scratch.getFactor() == 1d) return;
    double distance = Math.sqrt(scratch.getDistanceSquared());
    if (distance == 0d) return;
    Vector2D dir = scratch.getDirection();
    if (dir.isZero()) return;
    consumer.set(dir.getX(), dir.getY(), dir.getZ());
    consumer.normalize();
    consumer.scale((1d - scratch.getFactor()) * distance * strength);
    scratch.release(consumer);
  }
}
