package app.view.input;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;

import app.view.Canvas;

/**
 * Routes the commands to the canvas they run on: a command runs through the action that the
 * canvas component's action map holds for it (the bindings of the keyboard mode put them there).
 * It also keeps the commands that have listeners, to tell them when their state may have changed.
 */
final class ListenerHub {

  /**
   * Weak keys let a command that is no longer referenced drop out without a detach.
   */
  private static final Set<LocalizedLabel> ATTACHED = Collections.newSetFromMap(new WeakHashMap<>());

  private ListenerHub() {
  }

  static synchronized void attach(@Nonnull LocalizedLabel command) {
    ATTACHED.add(command);
  }

  static synchronized void detach(@Nonnull LocalizedLabel command) {
    ATTACHED.remove(command);
  }

  /**
   * Tells every command with listeners that whether it can run may have changed.
   */
  static void invalidate() {
    // The copy is taken under the lock and the notifications run outside it, so notifyChanged may
    // attach or detach without changing the set during the loop.
    final ArrayList<LocalizedLabel> commands;
    synchronized (ListenerHub.class) {
      commands = new ArrayList<>(ATTACHED);
    }
    for (LocalizedLabel command : commands) {
      command.notifyChanged();
    }
  }

  @Nullable
  private static Action actionOf(@Nonnull ContextUtil command, @Nullable Canvas canvas) {
    return canvas == null ? null : canvas.getCanvasComponent().getActionMap().get(command);
  }

  /**
   * A binding action decides by the parameter; any other action decides by its enabled flag. No
   * canvas or no action means false.
   */
  static boolean test(@Nonnull ContextUtil command, @Nullable Object parameter, @Nullable Canvas canvas) {
    final Action action = actionOf(command, canvas);
    if (action instanceof CanvasBindings.BindingAction) return ((CanvasBindings.BindingAction) action).canExecute(parameter);
    return action != null && action.isEnabled();
  }

  /**
   * Runs only if the same check as test passes. A plain Swing action gets an event from the canvas
   * with the command's text as its command.
   */
  static void fire(@Nonnull ContextUtil command, @Nullable Object parameter, @Nullable Canvas canvas) {
    final Action action = actionOf(command, canvas);
    if (action instanceof CanvasBindings.BindingAction) {
      if (((CanvasBindings.BindingAction) action).canExecute(parameter)) ((CanvasBindings.BindingAction) action).execute(parameter);
    } else if (action != null && action.isEnabled()) {
      action.actionPerformed(new ActionEvent(canvas, ActionEvent.ACTION_PERFORMED, command.getText()));
    }
  }
}
