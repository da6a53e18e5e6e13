/*
 * Wraps an UndoManager2 so that edits on a graph also record how items change. beginEdit with a
 * converter gets a ValueMapper for each item, captures each item's current value through it, and
 * hands the list to a ChangeRecorder, which registers its compound unit back through addEdit. The
 * two-name beginEdit opens the wrapped manager's edit and a recorder over all graph items, then
 * joins them in a PairDisposable.
 */
package app.binding;

import app.util.Symbol;

import java.util.ArrayList;

class LookupManager implements UndoManager {
  private final UndoManager2 undoManager;
  private final Graph graph;
  /**
   * Compared by identity in createMementoProvider, so only this exact symbol selects findMapper.
   */
  static final Symbol MEMENTO_PROVIDER = Symbol.intern(
    "com.yworks.yfiles.graph.GraphUndoSupport#LookupMementoProvider(T)T");

  public LookupManager(UndoManager2 undoManager, Graph graph) {
    this.undoManager = undoManager;
    this.graph = graph;
  }

  @Override
  public final <T> Lifecycle beginEdit(final String undoName, final String redoName, final Iterable<T> selectionItems, Converter<T> converter) {
    String s = ControlFlags.getGuardToken();
    // A null converter falls back to asking each item's own Lookup for a ValueMapper.
    if (converter == null) {
      converter = createMementoProvider(LookupManager.MEMENTO_PROVIDER);
    }

    final ArrayList<TripleKey> list = new ArrayList<>();
    for (T value : selectionItems) {
      final ValueMapper mapper = converter.convert(value);
      // Items without a mapper are skipped and never get a Change.
      if (mapper != null) {
        list.add(new TripleKey(mapper, value, mapper.convert(value)));
      }

      if (s != null) {
        break;
      }
    }

    return new ChangeRecorder(this, list,
                              undoName,
                              redoName);
  }

  static <T> Converter<T> createMementoProvider(final Symbol key) {
    return new Converter<T>() {
      @Override
      public app.binding.ValueMapper convert(T lookupCandidate) {
        try {
          if (key == MEMENTO_PROVIDER) {
            return findMapper(lookupCandidate);
          }

        }
        catch (IllegalArgumentException e) {
          throw unwrap(e);
        }

        throw new IllegalArgumentException();
      }

      private static IllegalArgumentException unwrap(IllegalArgumentException e) {
        return e;
      }
    };
  }

  static final <T> ValueMapper findMapper(T item) {
    if (item instanceof Lookup) {
      return ((Lookup)item).lookup(ValueMapper.class);
    }

    return null;
  }

  @Override
  public final void addEdit(Keyed edit) {
    String s = ControlFlags.getGuardToken();
    // With no wrapped manager, the edit is disposed at once rather than stored.
    if (undoManager != null) {
      undoManager.addEdit(edit);
      if (s == null) {
        return;
      }
    }

    edit.dispose();
  }

  @Override
  public final Lifecycle beginEdit(String undoName, String redoName) {
    // PairDisposable stops the recorder before this wrapped edit, the reverse of the order in
    // which they were opened.
    final Lifecycle undo = undoManager.beginEdit(undoName, redoName);
    final Lifecycle changes = beginEdit(undoName,
                                             redoName,
                                             ControlFlags.getAllItems(graph),
                                             null);
    return new PairDisposable(undo, changes);
  }
}
