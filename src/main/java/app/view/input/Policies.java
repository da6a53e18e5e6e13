package app.view.input;

/**
 * The shared selection policy of bends.
 */
public final class Policies implements SelectionPolicy
{
  /**
   * The only instance; the private constructor keeps bends sharing this one policy.
   */
  public static final Policies INSTANCE = new Policies();

  private Policies()
  {
  }
}
