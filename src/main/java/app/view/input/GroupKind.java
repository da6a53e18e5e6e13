package app.view.input;

/**
 * Options of the graph viewer mode ({@link PortSide}) for group nodes: whether a group node can
 * be selected and whether it can be dragged, on top of the mode's selectable and draggable item
 * kinds. Both are on by default.
 */
public class GroupKind {

  /**
   * Starts true, so group nodes act like other nodes until a caller turns this off.
   */
  private boolean selectable = true;

  private boolean draggable = true;

  public final boolean isSelectable() {
    return selectable;
  }

  public final void setSelectable(boolean value) {
    selectable = value;
  }

  public final boolean isDraggable() {
    return draggable;
  }

  public final void setDraggable(boolean value) {
    draggable = value;
  }
}
