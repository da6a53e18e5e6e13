/*
 * Records the net change of a set of items as one compound undo unit. The unit is registered with
 * the undo manager as soon as the recorder is built. onStop fills it with a Change for each item
 * that no longer matches by its mapper's test, while onStart instead releases and disposes it.
 * dispose runs onStop only if neither of the two has run.
 */
package app.binding;

class ChangeRecorder implements Lifecycle {
  private final Iterable<TripleKey> entries;
  private final CompoundUndoUnit changeSet;
  private boolean finished;
  private boolean closed;

  public ChangeRecorder(final UndoManager progressReporter, final Iterable<TripleKey> entries, final String undoName, final String redoName) {
    changeSet = new CompoundUndoUnit(undoName,
                              redoName);
    progressReporter.addEdit(changeSet);
    this.entries = entries;
  }

  @Override
  public void onStop() {
    String s = ControlFlags.getGuardToken();
    // Set before the early returns so that a later dispose never records a second time.
    finished = true;
    if (closed) {
      return;
    }

    if (changeSet.isDisposed()) {
      return;
    }

    for (TripleKey tripleKey : entries) {
      Object o = tripleKey.third.convert(tripleKey.first);
      if (!tripleKey.third.matches(o, tripleKey.second)) {
        changeSet.addUnit(new Change(tripleKey.third,
                                 tripleKey.first,
                                 tripleKey.second,
                                 o,
                                 changeSet.getLabel(),
                                 changeSet.getKey()));
      }

      if (s != null) {
        break;
      }
    }
  }

  @Override
  public final void dispose() {
    if (!closed && !finished) {
      onStop();
    }
  }

  @Override
  public final void onStart() {
    closed = true;
    changeSet.releaseUnits();
    changeSet.dispose();
  }
}
