/*
 * Records one subject's state before and after a change and restores either one through a
 * ValueMapper: invalidate assigns the old state, refresh the new one. Merging compares subjects by
 * identity. isSameAs takes over the other edit's new state and isLinkedTo its old state, so a
 * merged edit can span both edits.
 */
package app.binding;

/**
 * Implements an undoable operation that restores a particular object state through a {@link ValueMapper}.
 * Edits on the same subject can be merged.
 */
class StateChangeUndoableEdit extends NamedUndoableAction {

  private final ValueMapper context;
  private final Object subject;
  private Object oldState;
  private Object newState;

  @Override
  public void dispose() {
    super.dispose();
    newState = null;
    oldState = null;
  }

  public StateChangeUndoableEdit(
      ValueMapper context,
      Object reference,
      Object previousState,
      String title,
      String source
  ) {
    super(title, source);
    this.context = context;
    subject = reference;
    oldState = previousState;
    // The new state is read from the subject now, so this constructor must run after the change
    // has been made.
    newState = context.convert(reference);
  }

  public StateChangeUndoableEdit(
      ValueMapper delegate,
      Object obj,
      Object oldState,
      Object newState,
      String title,
      String source
  ) {
    super(title, source);
    this.context = delegate;
    subject = obj;
    this.oldState = oldState;
    this.newState = newState;
  }

  @Override
  public void invalidate() {
    context.assign(subject, oldState);
  }

  @Override
  public void refresh() {
    context.assign(subject, newState);
  }

  @Override
  public boolean isSameAs(Keyed edit1) {
    if(edit1 instanceof StateChangeUndoableEdit) {
      StateChangeUndoableEdit edit = (StateChangeUndoableEdit)edit1;
      if(edit.subject == subject) {
        newState = edit.newState;
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isLinkedTo(Keyed edit1) {
    if(edit1 instanceof StateChangeUndoableEdit) {
      StateChangeUndoableEdit edit = (StateChangeUndoableEdit)edit1;
      if(edit.subject == subject) {
        oldState = edit.oldState;
        return true;
      }
    }

    return false;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName()
        + "{ Support: " + context + ", Subject: " + subject + ", OldState: " + oldState + ", NewState: " + newState
        + "}";
  }
}
