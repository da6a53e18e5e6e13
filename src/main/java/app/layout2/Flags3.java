package app.layout2;

/**
 * The force of an output restriction: a node whose center lies outside the restriction's
 * rectangle, circle or ellipse is pulled onto its border; under an aspect ratio the nodes are
 * pulled toward the center of the layout along the side that is too long. Without a restriction
 * it adds nothing.
 */
class Flags3 implements StepFactory {
  private static final int NONE = 0;
  private static final int RECTANGLE = 1;
  private static final int ELLIPSE = 2;
  private static final int ASPECT_RATIO = 3;

  private int kind = NONE;
  private double x;
  private double y;
  private double width;
  private double height;
  private double ratio;

  void setNone() {
    kind = NONE;
  }

  void setRectangle(double x, double y, double width, double height) {
    set(RECTANGLE, x, y, width, height);
  }

  void setEllipse(double x, double y, double width, double height) {
    set(ELLIPSE, x, y, width, height);
  }

  void setCircle(double centerX, double centerY, double radius) {
    set(ELLIPSE, centerX - radius, centerY - radius, 2 * radius, 2 * radius);
  }

  void setAspectRatio(double ratio) {
    kind = ASPECT_RATIO;
    this.ratio = ratio;
  }

  private void set(int kind, double x, double y, double width, double height) {
    this.kind = kind;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator acc) {
    // Reset first: with no restriction, or with a node inside it, the force is zero.
    acc.reset();
    double px = node.getX();
    double py = node.getY();
    switch (kind) {
      case RECTANGLE: {
        // The force runs to the nearest point of the rectangle: x 0..100 and px 130 give dx = -30.
        double nx = Math.max(x, Math.min(x + width, px));
        double ny = Math.max(y, Math.min(y + height, py));
        acc.set(nx - px, ny - py, 0);
        break;
      }
      case ELLIPSE: {
        double rx = width / 2, ry = height / 2;
        double dx = px - (x + rx), dy = py - (y + ry);
        // q is at most 1 inside; outside, scaling by 1/√q lands on the border: radius 10 and a
        // point 20 away give q = 4, a pull of 10 inward.
        double q = (dx * dx) / (rx * rx) + (dy * dy) / (ry * ry);
        if (q > 1) {
          double f = 1 / Math.sqrt(q);
          acc.set(dx * f - dx, dy * f - dy, 0);
        }
        break;
      }
      case ASPECT_RATIO: {
        LayoutGraph g = context.getGraph();
        double w = g.getWidth(), h = g.getHeight();
        double cx = g.getMinX() + w / 2, cy = g.getMinY() + h / 2;
        // Example: ratio 1, width 200, height 100: x offsets to the center are pulled in by half.
        if (h > 0 && w > ratio * h) {
          acc.set((cx - px) * (1 - ratio * h / w), 0, 0);
        } else if (w > 0 && h > w / ratio) {
          acc.set(0, (cy - py) * (1 - w / (ratio * h)), 0);
        }
        break;
      }
      default:
        break;
    }
    return acc;
  }
}
