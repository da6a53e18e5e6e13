/*
 * Animation layer that only relays progress: seek hands each value to the target listener until
 * reset drops it, start does nothing, and the duration is fixed at construction.
 */
package app.view;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class Context4 implements Layer {
  @Nullable private ProgressListener target;
  private final Duration duration;

  public Context4(@Nullable ProgressListener target, @Nonnull Duration duration) {
    this.target = target;
    this.duration = duration;
  }

  @Override
  public final void start() {
  }

  @Override
  public final void seek(double value) {
    if (target != null) {
      target.onProgress(value);
    }
  }

  @Override
  public final void reset() {
    // After this, seek does nothing because the null check skips the call, and the layer never
    // gets a new target.
    target = null;
  }

  @Nonnull
  @Override
  public final Duration getDuration() {
    return duration;
  }
}
