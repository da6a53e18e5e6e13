/*
 * ValueMapper over EditorKey keys that reads and writes edge-end state through a FoldingManager:
 * convert returns a clone of the start or end value from the port's ViewState, and assign pushes a
 * restored PortHandle back through applyPortState.
 */
package app.binding;

import java.util.Objects;

final class ItemValueAccessor implements ValueMapper {
    private final FoldingManager undoService;

    public ItemValueAccessor(FoldingManager undoService) {
        this.undoService = undoService;
    }

    @Override
    public final Object convert(Object key) {
        EditorKey editorKey = (EditorKey) key;
        // An edge end whose state is no longer held yields null, and its restore is skipped.
        if (this.undoService.stateOf(editorKey.getPort()) == null) {
            return null;
        } else {
            ViewState styleState = this.undoService.stateOf(editorKey.getPort());
            // A true flag selects the start value and false selects the end value.
            return (editorKey.isFlag() ? styleState.getStart() : styleState.getEnd()).clone();
        }
    }

    @Override
    public final void assign(Object key, Object restoredValue) {
        EditorKey editorKey = (EditorKey) key;
        // Skipped when the manager no longer holds state for the port, which matches the null case
        // in convert.
        if (this.undoService.stateOf(editorKey.getPort()) != null) {
            PortHandle value = (PortHandle) restoredValue;
            this.undoService.applyPortState(editorKey, value, false);
        }
    }

    @Override
    public final boolean matches(Object key, Object value) {
        // Null-safe equality, so two null values match.
        return Objects.equals(key, value);
    }
}
