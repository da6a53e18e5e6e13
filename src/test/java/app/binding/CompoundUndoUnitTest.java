/*
 * Drives CompoundUndoUnit with Step units that append every call made on them to one log, so order
 * can be checked. The tests check four things. The unit's label and key come from its first unit.
 * A unit equal to the last by isSameAs is dropped, and a linked one replaces the last. Undo, redo
 * and adding are refused in the wrong state or after dispose. UndoManager2 disposes edits it drops
 * when its limit shrinks.
 */
package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A compound undo unit: its units are undone newest first and redone oldest first, as one edit.
 */
class CompoundUndoUnitTest {

    /**
     * Shared by every Step of a test, in call order.
     */
    private final List<String> log = new ArrayList<>();

    /** A unit that writes what is done with it to the log. */
    private final class Step implements Keyed {
        final String name;
        final boolean linked;

        Step(String name, boolean linked) {
            this.name = name;
            this.linked = linked;
        }

        @Override public void invalidate() { log.add("undo " + name); }
        @Override public void refresh() { log.add("redo " + name); }
        @Override public String getLabel() { return "Undo " + name; }
        @Override public String getKey() { return "Redo " + name; }
        @Override public boolean isSameAs(Keyed item) { return item instanceof Step && ((Step) item).name.equals(name); }
        @Override public boolean isLinkedTo(Keyed item) { return linked; }
        @Override public void dispose() { log.add("dispose " + name); }
    }

    @Test
    void undoesNewestFirstAndRedoesOldestFirst() {
        CompoundUndoUnit unit = new CompoundUndoUnit();
        unit.addUnit(new Step("a", false));
        unit.addUnit(new Step("b", false));
        unit.addUnit(new Step("c", false));
        // The names come from the first unit added.
        assertEquals("Undo a", unit.getLabel());
        assertEquals("Redo a", unit.getKey());

        unit.invalidate();
        // After an undo only a redo is possible.
        assertFalse(unit.canUndo());
        assertTrue(unit.canRedo());
        unit.refresh();

        assertEquals(List.of("undo c", "undo b", "undo a", "redo a", "redo b", "redo c"), log);
    }

    @Test
    void repeatedUnitsAreDroppedAndLinkedUnitsReplaceTheLast() {
        CompoundUndoUnit unit = new CompoundUndoUnit("Move", "Move");
        unit.addUnit(new Step("a", false));
        // The second "a" is the same as the first, so it is dropped and disposed, and the count
        // stays 1.
        unit.addUnit(new Step("a", false));
        assertEquals(1, unit.unitCount());
        // b is linked, so it replaces a, which is disposed; the count is still 1.
        unit.addUnit(new Step("b", true));
        assertEquals(1, unit.unitCount());

        unit.invalidate();
        // Two disposals of a come from the adds; undo then reaches b alone.
        assertEquals(List.of("dispose a", "dispose a", "undo b"), log);
    }

    @Test
    void refusesUnitsAfterUndoAndEverythingAfterDispose() {
        CompoundUndoUnit unit = new CompoundUndoUnit();
        unit.addUnit(new Step("a", false));
        unit.invalidate();
        // Once undone, the unit refuses new units and a second undo.
        assertThrows(RuntimeException.class, () -> unit.addUnit(new Step("b", false)));
        assertThrows(RuntimeException.class, unit::invalidate);

        // Disposing the undone unit disposes its inner unit a; afterwards redo and adding throw
        // UnsupportedOperationException.
        unit.dispose();
        assertTrue(unit.isDisposed());
        assertEquals(List.of("undo a", "dispose a"), log);
        assertThrows(UnsupportedOperationException.class, unit::refresh);
        assertThrows(UnsupportedOperationException.class, () -> unit.addUnit(new Step("c", false)));
    }

    @Test
    void theUndoManagerKeepsNoMoreEditsThanItsNewLimit() {
        UndoManager2 manager = new UndoManager2();
        // With a zero merge window, a and b stay two separate edits, which the trim below shows.
        manager.setMergeWindow(java.time.Duration.ZERO);
        manager.addEdit(new Step("a", false));
        manager.addEdit(new Step("b", false));
        // Cutting the limit to 1 drops the oldest edit, a, and disposes it.
        manager.setLimit(1);
        assertEquals(List.of("dispose a"), log);
        manager.undo();
        // Undoing b leaves nothing to undo.
        assertFalse(manager.canUndo());
        // A negative limit is rejected.
        assertThrows(IllegalArgumentException.class, () -> manager.setLimit(-1));
    }
}
