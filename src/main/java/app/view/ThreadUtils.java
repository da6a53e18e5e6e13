package app.view;

import app.util.ArrayUtil;
import app.util.Latch;

final class ThreadUtils {

  private ThreadUtils() {
  }

  /**
   * Executes the given callback on the given side. If the caller is not current on the target side, then the call will not return
   * until the callback has been executed there.
   * 
   * @param side the side to run the callback with
   * @param callback the callback to run
   */
  static final void runSafely(Side2 side, ArrayUtil callback, Object... args) {
    // Off the target side the callback is posted and this thread blocks until it has run; the
    // finally block completes the wait even if the callback throws.
    if (!side.isCurrent()) {
      final Latch completion = new Latch(false);
      side.post(() -> {
        try {
          callback.apply(args);
        } finally {
          completion.signal();
        }
      });
      try {
        // An interrupt ends the wait early and is only printed, so the callback may still be
        // pending when this returns.
        completion.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } else {
      callback.apply(args);
    }
  }

  /**
   * Runs the task on the given side. If the caller is not current on the target side, the task is posted there and the call
   * waits for it to finish.
   * 
   * @param side the side to run the task with
   * @param task the task to run
   */
  static final void runOrPost(Side2 side, Runnable task) {
    // Same blocking hand-off as runSafely; on the current side the task runs inline, so calling it
    // there cannot wait on itself.
    if (!side.isCurrent()) {
      final Latch completion = new Latch(false);
      side.post(() -> {
        try {
          task.run();
        } finally {
          completion.signal();
        }
      });
      try {
        completion.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } else {
      task.run();
    }
  }
}
