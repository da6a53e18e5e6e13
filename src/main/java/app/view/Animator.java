package app.view;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs an animation on a canvas: starts it, moves it to the elapsed fraction of its duration on
 * each tick of a Swing timer, repaints the canvas and ends it at its final state. While the
 * animation runs without user interaction, the canvas is disabled.
 */
public class Animator
{
  /**
   * 16 ms gives about 62 ticks a second.
   */
  private static final int TICK_MILLIS = 16;

  @Nonnull
  private final Canvas canvas;
  private boolean interactive;
  @Nullable
  private Running current;

  public Animator(@Nonnull Canvas canvas)
  {
    this.canvas = canvas;
  }

  @Nonnull
  public final Canvas getCanvas()
  {
    return canvas;
  }

  /**
   * Whether the user may work with the canvas while an animation runs.
   */
  public final boolean isInteractive()
  {
    return interactive;
  }

  public final void setInteractive(boolean value)
  {
    interactive = value;
  }

  /**
   * Starts the animation, ending any running one first. The stage completes when the animation
   * has reached its end, or at once for an animation without duration.
   */
  @Nonnull
  public final CompletionStage<Void> animate(@Nonnull Layer animation)
  {
    // Stopping first completes the old stage and restores the enabled state before the new run
    // records it.
    stop();
    Running running = new Running(animation);
    // Set before begin, because begin may end at once and then clear current again.
    current = running;
    running.begin();
    return running.done;
  }

  /**
   * Ends the running animation at its final state; nothing happens when none runs.
   */
  public final void stop()
  {
    Running running = current;
    if (running != null)
    {
      running.end();
    }
  }

  private final class Running
  {
    final Layer animation;
    final CompletableFuture<Void> done = new CompletableFuture<>();
    /**
     * Taken when the run is built, so time spent in animation.start() counts toward the duration.
     */
    final long startNanos = System.nanoTime();
    javax.swing.Timer timer;
    boolean wasEnabled;

    Running(@Nonnull Layer animation)
    {
      this.animation = animation;
    }

    void begin()
    {
      // Recorded before disabling, so end can restore it.
      wasEnabled = canvas.isEnabled();
      if (!interactive)
      {
        canvas.setEnabled(false);
      }
      animation.start();
      Duration duration = animation.getDuration();
      if (duration.isZero() || duration.isNegative())
      {
        end();
        return;
      }
      timer = new javax.swing.Timer(TICK_MILLIS, e -> tick());
      timer.start();
      // The first frame is shown at once instead of after one timer delay.
      tick();
    }

    void tick()
    {
      // Ignores timer events that still arrive after end.
      if (done.isDone()) return;
      double millis = animation.getDuration().toNanos() / 1e6;
      double elapsed = (System.nanoTime() - startNanos) / 1e6;
      // Example: a 500 ms duration with 125 ms elapsed gives 0.25. A duration that became zero
      // ends at once.
      double fraction = millis > 0 ? elapsed / millis : 1.0;
      if (fraction >= 1.0)
      {
        end();
        return;
      }
      animation.seek(fraction);
      canvas.repaint();
    }

    void end()
    {
      // end can be reached from stop, tick and begin; only the first call acts.
      if (done.isDone()) return;
      if (timer != null)
      {
        timer.stop();
      }
      try
      {
        // The final state is set before reset. The finally block restores the canvas and completes
        // the stage even if either call throws.
        animation.seek(1.0);
        animation.reset();
      }
      finally
      {
        if (!interactive)
        {
          canvas.setEnabled(wasEnabled);
        }
        // A newer animation may already be current, and it must not be cleared.
        if (current == this)
        {
          current = null;
        }
        canvas.repaint();
        done.complete(null);
      }
    }
  }
}
