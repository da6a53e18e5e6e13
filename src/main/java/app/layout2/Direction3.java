package app.layout2;

/**
 * One force of the iterative layout: a model that computes the force vector of a node and the
 * strength that scales it, kept within [min, max].
 */
class Direction3 implements StepFactory {
  /** The mode a force starts with: its vector is scaled by the strength. */
  static final int DEFAULT_MODE = 0;
  /** Same scaling as the default mode; set by the settings for the attracting and repelling forces. */
  static final int STANDARD_MODE = 1;
  /** The vector is scaled by the strength and by how far the node may move (1 - its weight). */
  static final int WEIGHT_MODE = 2;
  /** The vector is scaled by the strength and fades as the run progresses. */
  static final int DAMPING_MODE = 3;

  private StepFactory model;
  private int mode;
  private final double min;
  private final double max;
  private double value;
  private int priority;

  Direction3(StepFactory model, int mode, double min, double max) {
    // Without a value the strength starts at max.
    this(model, mode, min, max, max);
  }

  Direction3(StepFactory model, int mode, double min, double max, double value) {
    this.model = model;
    this.mode = mode;
    this.min = min;
    this.max = max;
    // Goes through setValue, so a start value outside [min, max] is cut too.
    setValue(value);
  }

  public StepFactory getModel() {
    return model;
  }

  public void setModel(StepFactory model) {
    this.model = model;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public double getValue() {
    return value;
  }

  /**
   * Values outside [min, max] are cut to the nearer end.
   */
  public void setValue(double value) {
    // Example: with min 0 and max 2, 5 becomes 2 and -1 becomes 0.
    this.value = Math.max(min, Math.min(max, value));
  }

  /**
   * Forces of higher priority come first among the forces of a pipeline.
   */
  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  @Override
  public Vector2D create(LayoutNode node, LayoutContext context, ForceAccumulator acc) {
    Vector2D v = model.create(node, context, acc);
    // A model with no vector leaves acc unscaled.
    if (v == null) {
      return acc;
    }
    if (v != acc) {
      acc.set(v.getX(), v.getY(), v.getZ());
    }
    double f = value;
    // Only ScratchPool nodes carry a weight; other nodes get the plain strength. Weight 0.25 and
    // value 2 give 1.5.
    if (mode == WEIGHT_MODE && node instanceof GraphView.ScratchPool) {
      f *= 1 - ((GraphView.ScratchPool) node).getWeight();
    } else if (mode == DAMPING_MODE) {
      // Scales of 1 or more give no force, never a reversed one.
      f *= 1 - Math.min(1, context.getScale());
    }
    acc.scale(f);
    return acc;
  }
}
