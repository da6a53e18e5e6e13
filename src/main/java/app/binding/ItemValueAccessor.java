package app.binding;

import diagram.lib.core.graph.ports.PortSnapshot;

import java.util.Objects;

/**
 * Reads and writes the snapshot of one edge end's port state, keyed by EditorKey.
 */
final class ItemValueAccessor implements ValueMapper {
    private final Delegate undoService;

    public ItemValueAccessor(Delegate undoService) {
        this.undoService = undoService;
    }

    @Override
    public final Object convert(Object key) {
        EditorKey editorKey = (EditorKey) key;
        // A port that is no longer in the model yields null, and its restore is skipped.
        if (!this.undoService.model.contains((EditableItem) editorKey.getPort().resolve())) {
            return null;
        } else {
            EdgePortState styleState = this.undoService.stateOf(editorKey.getPort());
            // A true flag selects the source state, and false selects the target state.
            return (editorKey.isFlag() ? styleState.getSourceState() : styleState.getTargetState()).snapshot();
        }
    }

    @Override
    public final void assign(Object key, Object restoredValue) {
        EditorKey editorKey = (EditorKey) key;
        if (this.undoService.model.contains((EditableItem) editorKey.getPort().resolve())) {
            PortSnapshot value = (PortSnapshot) restoredValue;
            this.undoService.applyPortState(editorKey, value, false);
        }
    }

    @Override
    public final boolean matches(Object key, Object value) {
        return Objects.equals(key, value);
    }
}
