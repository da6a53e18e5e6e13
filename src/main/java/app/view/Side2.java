package app.view;

import javax.annotation.Nonnull;
import javax.swing.SwingUtilities;

/**
 * A thread that runs posted tasks one after the other; {@link #EVENT_DISPATCH} is Swing's event
 * dispatch thread, where the view is painted and its events are handled.
 */
public interface Side2
{
  Side2 EVENT_DISPATCH = new Side2()
  {
    @Override
    public boolean isCurrent()
    {
      // Lets callers run a task directly when already on the event dispatch thread instead of
      // posting it.
      return SwingUtilities.isEventDispatchThread();
    }

    @Override
    public void post(@Nonnull Runnable task)
    {
      // Never blocks. Tasks run in the order they were posted, after the events already pending.
      SwingUtilities.invokeLater(task);
    }
  };

  /**
   * Whether the calling thread is this one.
   */
  boolean isCurrent();

  /**
   * Runs the task later on this thread.
   */
  void post(@Nonnull Runnable task);
}
