/*
 * Holds two values of one type as event arguments; both fields are final, so a pair never changes
 * after construction.
 */
package app.binding;

import app.util.EventArgs;

import javax.annotation.Nonnull;

public class Pair<T> implements EventArgs {
  @Nonnull
  private final T first;
  @Nonnull
  private final T second;

  public Pair(@Nonnull final T first, @Nonnull final T second) {
    this.first = first;
    this.second = second;
  }

  @Nonnull
  public final T getFirst() {
    return this.first;
  }

  @Nonnull
  public final T getSecond() {
    return this.second;
  }
}
