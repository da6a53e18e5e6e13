package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ChangeListener;

/**
 * A command: it runs with a parameter on a target (a canvas), tells whether it can run there, and
 * tells its listeners when that may have changed.
 */
public interface ContextUtil {

  /*
   * The named commands: each runs through the action that the canvas maps to it (ListenerHub);
   * its text and key strokes come from the action resources under its key.
   */
  ContextUtil ZOOM_IN = LocalizedLabel.of("IncreaseZoom");
  /**
   * The string is the resource key, not the display text.
   */
  ContextUtil ZOOM_OUT = LocalizedLabel.of("DecreaseZoom");
  ContextUtil SCROLL_UP = LocalizedLabel.of("ScrollPageUp");
  ContextUtil SCROLL_DOWN = LocalizedLabel.of("ScrollPageDown");
  ContextUtil SCROLL_LEFT = LocalizedLabel.of("ScrollPageLeft");
  ContextUtil SCROLL_RIGHT = LocalizedLabel.of("ScrollPageRight");
  ContextUtil PAGE_UP = LocalizedLabel.of("MoveToPageUp");
  ContextUtil PAGE_DOWN = LocalizedLabel.of("MoveToPageDown");
  ContextUtil HOME = LocalizedLabel.of("Home");
  ContextUtil END = LocalizedLabel.of("End");
  ContextUtil CLICK = LocalizedLabel.of("Click");
  ContextUtil DOUBLE_CLICK = LocalizedLabel.of("DoubleClick");
  ContextUtil PRESS = LocalizedLabel.of("Press");
  ContextUtil CANCEL = LocalizedLabel.of("Cancel");
  ContextUtil SELECT_ALL = LocalizedLabel.of("SelectAll");
  ContextUtil DELETE = LocalizedLabel.of("Delete");
  ContextUtil SELECT = LocalizedLabel.of("SelectItem");
  ContextUtil DESELECT = LocalizedLabel.of("DeselectAll");
  ContextUtil TOGGLE = LocalizedLabel.of("ToggleItemSelection");
  ContextUtil EDIT_CLICK = LocalizedLabel.of("EditLabel");
  ContextUtil TOGGLE_EXPANSION_STATE = LocalizedLabel.of("ToggleExpansionState");
  ContextUtil GROUP_SELECTION = LocalizedLabel.of("GroupSelection");
  ContextUtil UNGROUP_SELECTION = LocalizedLabel.of("UngroupSelection");
  ContextUtil ADJUST_GROUP_NODE_SIZE = LocalizedLabel.of("AdjustGroupNodeSize");
  ContextUtil UPDATE_CONTENT_RECT = LocalizedLabel.of("UpdateContentRect");

  /**
   * Listeners hear when canExecute may answer differently; they then need to ask it again.
   */
  void addListener(@Nonnull ChangeListener listener);

  void removeListener(@Nonnull ChangeListener listener);

  /**
   * The target is the canvas the command runs on; both arguments may be null.
   */
  boolean canExecute(@Nullable Object parameter, @Nullable Object target);

  void execute(@Nullable Object parameter, @Nullable Object target);

  /** The display text of the command. */
  String getText();

  /** Tells the listeners of every named command that whether it can run may have changed. */
  static void update() {
    // Notifies the listeners of all named commands at once, not of a single command.
    ListenerHub.invalidate();
  }

  /**
   * A new command without a name, for bindings that carry their own handlers.
   */
  @Nonnull
  static ContextUtil empty() {
    // Each call gives a new instance, so two empty commands are distinct keys in an action map.
    return new LocalizedLabel((String) null);
  }
}
