package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ChangeListener;

/**
 * A command: it runs with a parameter on a target (a canvas), tells whether it can run there, and
 * tells its listeners when that may have changed.
 */
public interface ContextUtil {

  void addListener(@Nonnull ChangeListener listener);

  void removeListener(@Nonnull ChangeListener listener);

  boolean canExecute(@Nullable Object parameter, @Nullable Object target);

  void execute(@Nullable Object parameter, @Nullable Object target);

  /** The display text of the command. */
  String getText();

  /**
   * A new command without a name, for bindings that carry their own handlers.
   */
  @Nonnull
  static ContextUtil empty() {
    return new LocalizedLabel((String) null);
  }
}
