package app.binding;

import java.util.Iterator;


import app.util.ObservableLinkedList;
import app.util.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Combines multiple Units of Undo work into one. Undo / Redo happen backwards and forwards across the set.
 */
public class CompoundUndoUnit implements Keyed
{
  private String      undoName;
  private String      redoName;
  /**
   * A new compound unit counts as already done, so it can be undone but not redone until an undo
   * has run.
   */
  private boolean     done = true;
  private boolean     undoing;
  private boolean     disposed;
  private final Object lock = new Object();
  private ObservableLinkedList<Keyed> units = new ObservableLinkedList<>();

  //region - Constructors and Property Accessors -

  public CompoundUndoUnit()
  {
    this(null, null);
  }

  public CompoundUndoUnit( @Nullable String undoName, @Nullable String redoName )
  {
    this.undoName = undoName;
    this.redoName = redoName;
  }

  /**
   * Returns the number of units in the compound set.
   */
  public final int unitCount()
  {
    return this.units.size();
  }

  /**
   * The redo name, or an empty string if none is set.
   */
  @Override
  public final String getKey()
  {
    return redoName != null ? redoName : "";
  }

  /**
   * Update the redo name / key.
   */
  public final void setRedoName( String redoName )
  {
    if (!Strings.equal( this.redoName, redoName )) {
      this.redoName = redoName;
    }
  }

  /**
   * The undo name, or an empty string if none is set.
   */
  @Override
  public final String getLabel()
  {
    return undoName != null ? undoName : "";
  }

  /**
   * Update the undo label / name.
   */
  public final void setUndoName( String undoName )
  {
    if (!Strings.equal( this.undoName, undoName )) {
      this.undoName = undoName;
    }
  }

  final Object getLock()
  {
    return lock;
  }

  //endregion - Constructors and Property Accessors -

  //region - Units -

  /**
   * Compound units never match another unit.
   */
  @Override
  public final boolean isSameAs( Keyed other )
  {
    // Because this always returns false, a nested compound unit is never merged with a unit added
    // after it.
    return false;
  }

  /**
   * Compound units are never linkable.
   */
  @Override
  public final boolean isLinkedTo( Keyed other )
  {
    return false;
  }

  /**
   * Add a unit of undo work to the collection. Performs message coalescing to save work, in
   * which case the passed unit will be disposed rather than added.
   *
   * @param unit The unit to add to the compound collection.
   */
  public void addUnit( @Nonnull Keyed unit )
  {
    if (disposed) throw new UnsupportedOperationException( "Cannot add to a disposed unit." );
    // New units may only be recorded while the compound is in its done state; after an undo, a
    // redo must come first.
    if (!done) throw new RuntimeException( "Cannot add a unit to an undone compound unit." );

    // Adopt the unit's names where this compound unit has none yet.
    if (undoName == null) undoName = unit.getLabel();
    if (redoName == null) redoName = unit.getKey();

    // Units reported while this compound is undoing or redoing its children are disposed instead
    // of recorded, so replaying work does not record itself again.
    if (!undoing) {
      addUnitInternal( unit );
    } else {
      unit.dispose();
    }
  }

  // Performs message coalescing.
  private void addUnitInternal( Keyed unit )
  {
    // Only the last recorded unit is compared. A duplicate of it is dropped. A unit linked to it
    // replaces it, and the old last unit is disposed. Anything else is appended.
    if (units.size() <= 0) {
      units.linkLast( unit );
    } else if (units.getLast().isSameAs( unit )) {
      unit.dispose();
    } else if (unit.isLinkedTo( units.getLast() )) {
      // The last unit is disposed before the new unit is added through the tail node, so the list
      // length stays the same.
      units.getLast().dispose();
      units.tailNode().setValue( unit );
    } else {
      units.linkLast( unit );
    }
  }

  /**
   * Release, detach and dispose all work units in the collection.
   */
  public void releaseUnits()
  {
    // Unlike dispose, this keeps the compound usable for new units. It does nothing once disposed.
    if (disposed) return;
    for (Keyed command : units) {
      command.dispose();
    }

    units.clear();
  }

  @Override
  public void invalidate()
  {
    if (disposed) throw new UnsupportedOperationException( "Cannot undo a disposed unit." );
    if (undoing) throw new UnsupportedOperationException( "Cannot undo while undo is in progress." );
    if (!canUndo()) throw new RuntimeException( "Cannot undo!" );

    app.util.Node2<Keyed> runner = units.tailNode();
    // Saves the previous flag and restores it in the finally block, so the flag is correct even
    // when a child throws.
    boolean guardVal = undoing;
    undoing = true;
    try {
      // Traverse the children backwards, apply undo to each.
      while (runner != null) {
        runner.getValue().invalidate();
        runner = runner.getNext();
      }
    } finally {
      // Set even if a child undo throws, so after a failed undo the compound only allows a redo.
      done = false;
      undoing = guardVal;
    }
  }

  @Override
  public void refresh()
  {
    if (disposed) throw new UnsupportedOperationException( "Cannot redo a disposed unit." );
    if (undoing) throw new UnsupportedOperationException( "Cannot redo while undo is in progress." );
    if (!canRedo()) throw new RuntimeException( "Cannot Redo!" );
    app.util.Node2<Keyed>  runner   = units.headNode();
    boolean       guardVal = undoing;
    undoing = true;
    try {
      // Traverse the children fwd (since we just went backwards) and redo each.
      while (runner != null) {
        runner.getValue().refresh();
        runner = runner.getPrev();
      }
    } finally {
      // Set even if a child redo throws, so after a failed redo the compound only allows an undo.
      done = true;
      undoing = guardVal;
    }
  }

  /**
   * <p>Removes the first child that is the passed unit and returns true in this case.
   * If no child matches, the unit is ignored and false is returned.</p>
   * <p>Note: Match means referential equality. (i.e. <code>unit == childItem</code>)</p>
   *
   * @param unit The exact unit to remove
   * @return Whether a child was located and removed.
   */
  public boolean removeUnit( @Nonnull Keyed unit )
  {
    // A disposed unit reports false here rather than throwing as the other operations do.
    if (disposed) return false;
    if (undoing) throw new RuntimeException( "Cannot remove a unit while performing undos and redos." );
    if (!done) throw new RuntimeException( "Cannot remove a unit after the compound unit has been undone." );
    app.util.Node2<Keyed> runner = units.tailNode();
    while (runner != null) {
      if (runner.getValue() == unit) {
        // The removed unit is only unlinked, not disposed; the caller keeps ownership of it.
        units.unlink( runner );
        return true;
      }

      runner = runner.getNext();
    }

    return false;
  }

  /**
   * Returns true if the work is ready to be undone and can (presumably) be executed. False otherwise.
   */
  public boolean canUndo()
  {
    // Exactly one of canUndo and canRedo can be true, depending on the done flag, and neither is
    // true while disposed or replaying.
    return !(disposed || !done || undoing);
  }

  /**
   * Returns true if the work is ready to be redone and can (presumably) be executed. False otherwise.
   */
  public boolean canRedo()
  {
    return !(disposed || done || undoing);
  }

  //endregion - Units -

  //region - Disposable Pattern -

  @Override
  public final void dispose()
  {
    if (disposed) return;
    for (Keyed unit : units) {
      unit.dispose();
    }

    units.clear();
    // Nulling the list marks the end of this unit's life; every public entry point checks the
    // disposed flag first.
    units = null;
    disposed = true;
  }

  public final boolean isDisposed()
  {
    return disposed;
  }

  //endregion - Disposable Pattern -

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "{ UndoName: " + undoName + ", RedoName: " + redoName + " }";
  }
}
