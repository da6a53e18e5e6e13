/*
 * Supplies Handler instances that ignore the viewport and bounds and always answer with the
 * boolean fixed at construction.
 */
package app.view;

import app.geometry.Bounds;

import javax.annotation.Nonnull;

final class FlagFactories {

  private FlagFactories() {}

  @Nonnull
  static final Handler newTrueFlag() {
    return new FlagFactories.ConstantFlag(true);
  }

  @Nonnull
  static final Handler newFalseFlag() {
    return new FlagFactories.ConstantFlag(false);
  }

  /**
   * Each factory call returns a new instance, whose answer never changes.
   */
  private static class ConstantFlag implements Handler {

    private final boolean value;

    public ConstantFlag(boolean value) {
      this.value = value;
    }

    @Override
    public final boolean accepts(Viewport viewport, @Nonnull Bounds bounds) {
      return this.value;
    }

  }

}
