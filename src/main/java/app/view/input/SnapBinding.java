package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ChangeListener;

/**
 * Binds a command to what runs it and what tells whether it can run: either two listeners of the
 * command's events or the two callbacks of a {@link KeyboardInputMode}.
 */
final class SnapBinding {

  private final ContextUtil owner;
  final ChangeListener<SnapEvent> snapConsumer;
  final ChangeListener<SnapResult> queryConsumer;
  final KeyboardInputMode.ExecuteCallback action;
  final KeyboardInputMode.CanExecuteCallback predicate;

  /**
   * This is the listener form. The callbacks stay null, so query and trySnap only use the
   * listeners.
   */
  SnapBinding(@Nonnull ContextUtil owner, @Nullable ChangeListener<SnapEvent> execute,
      @Nullable ChangeListener<SnapResult> canExecute) {
    this.owner = owner;
    this.snapConsumer = execute;
    this.queryConsumer = canExecute;
    this.action = null;
    this.predicate = null;
  }

  SnapBinding(@Nonnull ContextUtil owner, @Nullable KeyboardInputMode.ExecuteCallback execute,
      @Nullable KeyboardInputMode.CanExecuteCallback canExecute) {
    this.owner = owner;
    this.snapConsumer = null;
    this.queryConsumer = null;
    this.action = execute;
    this.predicate = canExecute;
  }

  /**
   * The bound command.
   */
  @Nonnull
  ContextUtil getOwner() {
    return owner;
  }

  /**
   * Asks this binding whether the command can run with the parameter on the target; the answer is
   * handled when the binding has something to say (a binding without a can-execute part lets the
   * command run).
   */
  @Nonnull
  SnapResult query(@Nullable Object sender, @Nullable Object parameter, @Nullable Object target) {
    final SnapResult result = new SnapResult(owner, parameter, target);
    // A can-execute listener decides alone, including whether the answer counts as handled.
    if (queryConsumer != null) {
      queryConsumer.onChanged(sender, result);
    } else {
      if (predicate != null) {
        result.setCanExecute(predicate.canExecute(owner, target, parameter));
      }
      // Without a listener the binding always answers. With no predicate either, canExecute keeps
      // its default of true.
      result.setHandled(true);
    }
    return result;
  }

  /**
   * Runs the command with the parameter on the target through this binding.
   * @return whether the binding ran it
   */
  boolean trySnap(@Nullable Object sender, @Nullable Object parameter, @Nullable Object target) {
    // The execute listener takes precedence over the callback. The result is whether a listener
    // marked the event handled.
    if (snapConsumer != null) {
      final SnapEvent event = new SnapEvent(target, owner, parameter);
      snapConsumer.onChanged(sender, event);
      return event.isHandled();
    }
    // With no execute part at all, the command is reported as not run.
    return action != null && action.execute(owner, target, parameter);
  }
}
