package app.view.input;

import java.awt.event.ActionEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;

import app.view.Canvas;

/**
 * Links the key strokes and actions of a mode into the canvas component: the mode's maps become
 * parents of the component's own maps, so the component's entries stay first; and puts the action
 * that runs a command through its binding.
 */
final class CanvasBindings {

  /**
   * Holds only static helpers; it is never instantiated.
   */
  private CanvasBindings() {
  }

  static void attachMap(@Nullable Canvas canvas, @Nonnull InputMap map) {
    if (canvas != null) {
      // Unlinking first keeps the map out of the chain twice; without it, a second attach could
      // set the map's parent to the map itself.
      detachMap(canvas, map);
      final InputMap own = canvas.getCanvasComponent().getInputMap();
      // The map takes over the chain below the component's own map, so maps attached earlier stay
      // reachable; the last attached map is searched right after the component's own map.
      map.setParent(own.getParent());
      own.setParent(map);
    }
  }

  static void detachMap(@Nullable Canvas canvas, @Nonnull InputMap map) {
    if (canvas != null) {
      // The map is found through the entry whose parent it is, so the component's own map is never
      // unlinked.
      for (InputMap m = canvas.getCanvasComponent().getInputMap(); m != null; m = m.getParent()) {
        if (m.getParent() == map) {
          // Splices the map out: the maps below it stay in the chain, and the map keeps no link to
          // them.
          m.setParent(map.getParent());
          map.setParent(null);
          return;
        }
      }
    }
  }

  static void attachMap(@Nullable Canvas canvas, @Nonnull ActionMap map) {
    if (canvas != null) {
      detachMap(canvas, map);
      final ActionMap own = canvas.getCanvasComponent().getActionMap();
      map.setParent(own.getParent());
      own.setParent(map);
    }
  }

  static void detachMap(@Nullable Canvas canvas, @Nonnull ActionMap map) {
    if (canvas != null) {
      for (ActionMap m = canvas.getCanvasComponent().getActionMap(); m != null; m = m.getParent()) {
        // Same splice as for the input maps.
        if (m.getParent() == map) {
          m.setParent(map.getParent());
          map.setParent(null);
          return;
        }
      }
    }
  }

  /**
   * Puts the action of the binding's command into the map, or, without a canvas, takes the
   * command's action out.
   */
  static void putAction(@Nonnull ActionMap map, @Nonnull SnapBinding binding, @Nullable Canvas canvas) {
    if (canvas == null) {
      // The binding's owner command is the key, so removal takes out whatever action that command
      // had.
      map.remove(binding.getOwner());
    } else {
      map.put(binding.getOwner(), new BindingAction(binding, canvas));
    }
  }

  static void putAction(@Nonnull ActionMap map, @Nonnull ContextUtil command, @Nullable Canvas canvas) {
    if (canvas == null) {
      map.remove(command);
    }
  }

  /**
   * Runs a command on its canvas through a binding; it is enabled while the binding lets the
   * command run.
   */
  static final class BindingAction extends AbstractAction {
    private final SnapBinding binding;
    private final Canvas canvas;

    BindingAction(@Nonnull SnapBinding binding, @Nonnull Canvas canvas) {
      this.binding = binding;
      this.canvas = canvas;
    }

    boolean canExecute(@Nullable Object parameter) {
      // The canvas is passed both as source and as target; a query the binding does not handle
      // counts as not executable.
      final SnapResult result = binding.query(canvas, parameter, canvas);
      return result.isHandled() && result.canExecute();
    }

    void execute(@Nullable Object parameter) {
      binding.trySnap(canvas, parameter, canvas);
    }

    @Override
    public boolean isEnabled() {
      // Swing asks without a parameter, so the enabled state is that of a run with a null
      // parameter.
      return canExecute(null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      execute(null);
    }
  }
}
