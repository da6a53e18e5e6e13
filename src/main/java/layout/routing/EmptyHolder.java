package layout.routing;

import app.graph2.TypeKey2;

import javax.annotation.Nonnull;

/**
 * Holds a shared key taken from {@link Anchor}.
 */
final class EmptyHolder {
  @Nonnull
  public static final TypeKey2<Object> EMPTY_LIST;

  static {
    EMPTY_LIST = Anchor.sequenceConstraintsMementoKey;
  }

  /**
   * Private so the class only carries the shared key and is never created.
   */
  private EmptyHolder() {
  }
}
