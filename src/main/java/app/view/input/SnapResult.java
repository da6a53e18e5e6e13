package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.EventArgs;

/**
 * The arguments of asking whether a command can run: the command, its parameter and the object it
 * runs on. A listener answers with {@link #setCanExecute(boolean)} and marks the question handled;
 * a final answer is not asked again.
 */
public class SnapResult implements EventArgs {

  private final ContextUtil command;
  private final Object argument;
  private final Object state;
  /**
   * This starts true, so a question nobody answers lets the command run.
   */
  private boolean canExecute = true;
  /**
   * This is separate from canExecute: a listener may set the answer without marking the question
   * handled.
   */
  private boolean handled;
  private boolean finalAnswer;

  public SnapResult(@Nonnull ContextUtil command, @Nullable Object argument, @Nullable Object state) {
    this.command = command;
    this.argument = argument;
    this.state = state;
  }

  @Nonnull
  public final ContextUtil getCommand() {
    return command;
  }

  /**
   * The parameter of the command.
   */
  @Nullable
  public final Object getArgument() {
    return argument;
  }

  /**
   * The object the command runs on (the canvas).
   */
  @Nullable
  public final Object getState() {
    return state;
  }

  /**
   * Whether the command can run; true until a listener says otherwise.
   */
  public final boolean canExecute() {
    return canExecute;
  }

  public final void setCanExecute(boolean value) {
    this.canExecute = value;
  }

  public final boolean isHandled() {
    return handled;
  }

  /**
   * The SnapBinding callback path always sets this to true, even when no predicate gave an answer.
   */
  public final void setHandled(boolean value) {
    this.handled = value;
  }

  public final void setFinal(boolean value) {
    this.finalAnswer = value;
  }
}
