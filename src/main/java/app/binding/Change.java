package app.binding;

/**
 * The change of one item's state: undo writes the old state back through the item's mapper,
 * redo the new one.
 */
final class Change extends NamedUndoableAction {
  private final ValueMapper mapper;
  private final Object item;
  private final Object oldState;
  private final Object newState;

  /**
   * Both states are kept as given, so the mapper must supply values that later edits of the item
   * leave alone.
   */
  Change(ValueMapper mapper, Object item, Object oldState, Object newState, String undoName, String redoName) {
    super(undoName, redoName);
    this.mapper = mapper;
    this.item = item;
    this.oldState = oldState;
    this.newState = newState;
  }

  @Override
  public void invalidate() {
    mapper.assign(item, oldState);
  }

  @Override
  public void refresh() {
    mapper.assign(item, newState);
  }
}
