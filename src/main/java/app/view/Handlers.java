package app.view;

/**
 * Factories of the two fixed visibility tests of {@link Handler}.
 */
final class Handlers
{
  private Handlers()
  {
  }

  /**
   * A test that accepts every region.
   */
  static Handler newTrueFlag()
  {
    return (viewport, region) -> true;
  }

  /**
   * A test that accepts no region.
   */
  static Handler newFalseFlag()
  {
    return (viewport, region) -> false;
  }
}
