package app.view;

/**
 * The side of an edge a bridge bulges to: fixed on the screen, fixed relative to the edge's
 * direction, or chosen by the edge's dominant axis.
 */
public enum Direction
{
  /**
   * Each code is given explicitly, so reordering the constants leaves code() unchanged.
   */
  UP(0),
  DOWN(1),
  LEFT(2),
  RIGHT(3),
  FLOW_LEFT(4),
  FLOW_RIGHT(5),
  NEGATIVE(6),
  POSITIVE(7);

  private final int code;

  Direction(int code)
  {
    this.code = code;
  }

  public int code()
  {
    return code;
  }
}
