package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.binding.ItemCollectionProvider;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;

/**
 * The arguments of adding or editing a label: the item that owns the label (the range), the label
 * to edit (the selection; null when a new label is to be added), and what the handlers of the
 * event decide: whether they handled it, whether the edit is refused (pinned), and the layout
 * parameter, style, preferred size, tag and editor configuration of a new label.
 */
public class SelectionState2 extends ContextHolder {
  @Nullable
  private ItemCollectionProvider range;
  @Nullable
  private Binding selection;
  /**
   * Handled and pinned both start false, so a handler has to claim the event or refuse the edit
   * explicitly.
   */
  private boolean handled;
  private boolean pinned;
  @Nullable
  private Appearance appearance;
  @Nullable
  private NodeView renderer;
  @Nullable
  private SizeD size;
  @Nullable
  private Object tag;
  @Nullable
  private Handler anchor;

  /**
   * Range and selection may both be null. A null selection means a new label is to be added.
   */
  public SelectionState2(@Nonnull ToolContext context, @Nullable ItemCollectionProvider range, @Nullable Binding selection) {
    super(context);
    this.range = range;
    this.selection = selection;
  }

  /** The item that owns the label. */
  @Nullable
  public final ItemCollectionProvider getRange() {
    return range;
  }

  /** The label to edit, or null when a new label is to be added. */
  @Nullable
  public final Binding getSelection() {
    return selection;
  }

  /** Sets the label to edit instead of the one given. */
  public final void setSelection(@Nullable Binding selection) {
    // Setting a label where null was given turns an add into an edit of that label.
    this.selection = selection;
  }

  /** Whether a handler has handled the event; the others leave it alone then. */
  public final boolean isHandled() {
    return handled;
  }

  public final void setHandled(boolean handled) {
    this.handled = handled;
  }

  /** Whether adding or editing the label is refused. */
  public final boolean isPinned() {
    return pinned;
  }

  public final void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  /** The layout parameter of a new label; null for the default. */
  @Nullable
  public final Appearance getAppearance() {
    return appearance;
  }

  public final void setAppearance(@Nullable Appearance appearance) {
    this.appearance = appearance;
  }

  /** The style of a new label; null for the default. */
  @Nullable
  public final NodeView getRenderer() {
    return renderer;
  }

  /**
   * This sets the value that getRenderer returns.
   */
  public final void setNodeView(@Nullable NodeView renderer) {
    this.renderer = renderer;
  }

  /** The preferred size of a new label; null to measure it with its style. */
  @Nullable
  public final SizeD getSize() {
    return size;
  }

  /**
   * Null means the label is measured with its style, not that its size is zero.
   */
  public final void setSize(@Nullable SizeD size) {
    this.size = size;
  }

  /** The tag of a new label. */
  @Nullable
  public final Object getTag() {
    return tag;
  }

  public final void setTag(@Nullable Object tag) {
    this.tag = tag;
  }

  /** Configures the text editor for this edit; null for the default. */
  @Nullable
  public final Handler getAnchor() {
    return anchor;
  }

  /**
   * Null keeps the default editor configuration.
   */
  public final void setAnchor(@Nullable Handler anchor) {
    this.anchor = anchor;
  }
}
