package app.view.input;

import javax.annotation.Nonnull;

/**
 * A binding that a {@link KeyboardInputMode} hands out for a key stroke, a command or an action;
 * {@link #execute()} removes the binding from its mode again.
 */
public abstract class DebugFlags {

  /**
   * The mode that holds the binding; a binding that clears it on removal is removed only once.
   */
  KeyboardInputMode host;

  /**
   * host starts non-null; a removal that sets it to null marks the binding as removed.
   */
  DebugFlags(@Nonnull KeyboardInputMode host) {
    this.host = host;
  }

  /**
   * The command that is bound.
   */
  public abstract ContextUtil getCommand();

  /**
   * Removes the binding from its mode.
   */
  public abstract void execute();
}
