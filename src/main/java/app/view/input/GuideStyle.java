package app.view.input;

import app.util.Attributes;
import app.util.Combiner;

/**
 * The sides of an item that a snap line catches: the top, bottom, left or right border or the
 * center, combined by bits. Lines of the top and bottom sides are horizontal.
 */
@Attributes(nullable = false, required = true)
public final class GuideStyle extends Combiner<GuideStyle> {

  public static final GuideStyle NONE = new GuideStyle(0x00, "None");
  public static final GuideStyle TOP = new GuideStyle(0x01, "Top");
  public static final GuideStyle BOTTOM = new GuideStyle(0x02, "Bottom");
  public static final GuideStyle LEFT = new GuideStyle(0x04, "Left");
  public static final GuideStyle RIGHT = new GuideStyle(0x08, "Right");
  public static final GuideStyle CENTER = new GuideStyle(0x10, "Center");
  /** The sides whose lines are horizontal. */
  public static final GuideStyle DIRECTION_KEY = new GuideStyle(0x01 | 0x02, "Horizontal");
  /** The near sides: top and left. */
  public static final GuideStyle FORWARD = new GuideStyle(0x01 | 0x04, "Forward");
  /** The far sides: bottom and right. */
  public static final GuideStyle BACKWARD = new GuideStyle(0x02 | 0x08, "Backward");
  /** All four borders. */
  public static final GuideStyle BOTH = new GuideStyle(0x0F, "Both");
  /** The borders and the center. */
  public static final GuideStyle FULL = new GuideStyle(0x1F, "Full");

  /**
   * The aliases are the very same instances as the constants they name, so CENTERED == CENTER
   * holds.
   */
  public static final GuideStyle CENTERED = CENTER;
  public static final GuideStyle ENDS = BOTH;
  public static final GuideStyle DEFAULT = FULL;
  public static final GuideStyle DEFAULT_STYLE = FULL;
  public static final GuideStyle VERTICAL_LEFT = LEFT;
  public static final GuideStyle VERTICAL_RIGHT = RIGHT;
  public static final GuideStyle HORIZONTAL_UP = TOP;
  public static final GuideStyle HORIZONTAL_DOWN = BOTTOM;

  /**
   * byValue searches only this array. A new named constant must be added here too, or values equal
   * to it come back as unnamed instances.
   */
  private static final GuideStyle[] VALUES = {NONE, TOP, BOTTOM, LEFT, RIGHT, CENTER, DIRECTION_KEY, FORWARD,
      BACKWARD, BOTH, FULL};

  private GuideStyle(int value, String name) {
    super(value, name);
  }

  @Override
  protected GuideStyle[] getValues() {
    return VALUES;
  }

  @Override
  protected GuideStyle byValue(int value) {
    final GuideStyle known = Constraint.valueIn(VALUES, value);
    // A combination with no named constant, such as TOP with CENTER (0x11), gets a new unnamed
    // instance on every call, so == against any constant is false for it.
    return known != null ? known : new GuideStyle(value, null);
  }

  /** The sides of this and the other. */
  public GuideStyle with(GuideStyle other) {
    // TOP.with(BOTTOM) is 0x03, which the table turns back into the DIRECTION_KEY instance.
    return combine(other);
  }

  /** The sides this has in common with the mask. */
  public GuideStyle get(GuideStyle mask) {
    // FULL.get(FORWARD) gives FORWARD (0x05), and a mask with no side in common gives value 0.
    return and(mask);
  }
}
