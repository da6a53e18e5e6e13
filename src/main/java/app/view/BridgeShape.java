package app.view;

/**
 * The shape of a bridge; the scaled variants make the height follow the width of the gap.
 */
public enum BridgeShape
{
  ARC(0),
  ARC_SCALED(1),
  RECTANGLE(2),
  RECTANGLE_SCALED(3),
  TWO_SIDES(4),
  TWO_SIDES_SCALED(5),
  /** The bridge creator draws the bridge itself. */
  CUSTOM(6);

  /**
   * An explicit code, independent of ordinal() and of declaration order.
   */
  private final int code;

  BridgeShape(int code)
  {
    this.code = code;
  }

  public int code()
  {
    return code;
  }
}
