/*
 * Abstract Keyed base that holds an undo name and a redo name. getLabel reports the undo name and
 * getKey reports the redo name, while subclasses supply invalidate and refresh.
 */
package app.binding;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NamedUndoableAction implements Keyed {

    private final String undoName,
        redoName;

    protected NamedUndoableAction(@Nonnull String name) {
        this(name, (String) null);
    }

    protected NamedUndoableAction(@Nonnull String undoName, @Nullable String redo) {
        this.undoName = undoName;
        // A null redo name reuses the undo name, so the one-argument constructor gives both names
        // the same value.
        this.redoName = redo != null ? redo : undoName;
    }

    @Override
    public abstract void invalidate();

    @Override
    public abstract void refresh();

    @Override
    public final String getLabel() { return undoName; }

    @Override
    public String getKey() { return redoName; }

    /**
     * Returns false for every argument, including this object itself.
     */
    @Override
    public boolean isSameAs(Keyed c) { return false; }

    @Override
    public boolean isLinkedTo(Keyed c) { return false; }

    @Override
    public void dispose() {}

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[UndoName: " + undoName +
            "; RedoName: " + redoName + "]";
    }
}
