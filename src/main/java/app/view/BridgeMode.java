package app.view;

/**
 * Which of two crossing edges gets the bridge.
 */
public enum BridgeMode
{
  /** Horizontal edges bridge over vertical ones. */
  HORIZONTAL_BRIDGES_VERTICAL(0),
  /** Vertical edges bridge over horizontal ones. */
  VERTICAL_BRIDGES_HORIZONTAL(1),
  /** The more horizontal of the two edges bridges over the other. */
  MORE_HORIZONTAL_BRIDGES_LESS_HORIZONTAL(2),
  /** The more vertical of the two edges bridges over the other. */
  MORE_VERTICAL_BRIDGES_LESS_VERTICAL(3);

  /**
   * A fixed code per constant stays stable when constants are reordered, unlike ordinal().
   */
  private final int code;

  BridgeMode(int code)
  {
    this.code = code;
  }

  public int code()
  {
    return code;
  }
}
