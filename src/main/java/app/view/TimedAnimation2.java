package app.view;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An animation that only reports its progress to a listener over a duration; without a listener
 * it is a pause.
 */
final class TimedAnimation2 implements Layer
{
  @Nullable
  private final ProgressListener listener;
  private final Duration duration;

  TimedAnimation2(@Nullable ProgressListener listener, @Nonnull Duration duration)
  {
    this.listener = listener;
    this.duration = duration;
  }

  @Override
  public void start()
  {
    // Reports 0 at once, so the listener sees the initial state before the first frame.
    seek(0);
  }

  @Override
  public void seek(double alpha)
  {
    if (listener != null)
    {
      // Progress is kept within 0 to 1 whatever alpha the caller passes.
      listener.onProgress(Math.max(0, Math.min(1, alpha)));
    }
  }

  @Override
  public void reset()
  {
  }

  @Override
  @Nonnull
  public Duration getDuration()
  {
    return duration;
  }
}
