package app.view.input;

import app.util.EventArgs;

/**
 * Represents the current state of the selection.
 */
class SelectionState implements EventArgs {

  /**
   * the default empty selection state.
   */
  public static final SelectionState DEFAULT = new SelectionState();

  /**
   * The fields start as null, including on DEFAULT. The setters store the references they are
   * given and make no copy.
   */
  private Iterable<PrioritizedOperation> selectedItems;

  private Iterable<PrioritizedOperation> highlightedItems;

  private SnapLocation focusedItem;

  /**
   * Gets the currently selected items in this selection snapshot.
   *
   * @return the selected items.
   */
  public final Iterable<PrioritizedOperation> getSelectedItems() {
    return selectedItems;
  }

  /**
   * Sets the currently selected items in the selection snapshot.
   *
   * @param selection the selected items.
   */
  public final void setSelectedItems(Iterable<PrioritizedOperation> selection) {
    selectedItems = selection;
  }

  /**
   * Gets the current set of highlighted items in this selection snapshot.
   *
   * @return the currently highlighted items.
   */
  public final Iterable<PrioritizedOperation> getHighlightedItems() {
    return highlightedItems;
  }

  /**
   * Sets the current set of highlighted items in this selection snapshot.
   *
   * @param candidates the highlighted items.
   */
  public final void setHighlightedItems(Iterable<PrioritizedOperation> candidates) {
    highlightedItems = candidates;
  }

  /**
   * Gets the currently focused item in this selection snapshot.
   *
   * @return the focused item.
   */
  public final SnapLocation getFocusedItem() {
    // Returns null until setFocusedItem has been called.
    return focusedItem;
  }

  /**
   * Sets the currently focused item in the selection snapshot.
   *
   * @param candidate the focused item.
   */
  public final void setFocusedItem(SnapLocation candidate) {
    focusedItem = candidate;
  }
}
