package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.Binding;
import app.binding.EditableItem;
import app.binding.ItemCollectionProvider;
import app.binding.LabelVisual;
import app.binding.Path;
import app.binding.TypedEntry;
import app.geometry.Bounds;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.labels.NodeLayoutBuilder;
import app.graph.style.node.VoidLabelStyle;
import app.view.CanvasLike;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

/** In-place label editing: the controller opens the text editor mode on the canvas for a label. */
class NavigationControllerTest {

    /** Records what the controller hands to its hooks; a new label is made by createNode. */
    static class Recorder extends NavigationController {
        final NodeView editor;
        final List<String> calls = new ArrayList<>();

        Recorder(NodeView editor) {
            this.editor = editor;
        }

        @Override protected NodeView getView() { return editor; }
        @Override protected ToolContext getContext() { return editor.getContext(); }
        @Override protected ToolContext getScreen() { return editor.getContext(); }
        @Override protected void onLabelChanged(Binding node, String label) { calls.add("changed " + label); }
        @Override protected void onSelection(TextRequest args) { calls.add("text " + args.getText()); }
        @Override protected void onBlur(Binding node) { calls.add("typed"); }
        @Override protected void onFocus(Binding node) { calls.add("canceled"); }
        @Override protected Appearance createAppearance(ItemCollectionProvider range) { return NodeLayoutBuilder.north; }
        @Override protected app.graph.style.node.NodeView createBehavior(ItemCollectionProvider range) { return VoidLabelStyle.INSTANCE; }
        @Override protected Binding createNode(ItemCollectionProvider container, String key, SizeD size, Appearance borderStyle, app.graph.style.node.NodeView renderer, Object tag) {
            return new LabelVisual(container, key, borderStyle);
        }
        @Override void onChildLabel(Binding node, String label) { }
        @Override protected void onPreparing(SelectionState2 args) { }
        @Override protected void onPrepared(SelectionState2 args) { }
        @Override protected void onEnter(TypedEntry args) { calls.add("added"); }
        @Override protected void onExit(TypedEntry args) { }
        @Override protected Iterable<EditableItem> getChildren() { return List.of(); }
    }

    private static Recorder installed() {
        CanvasLike control = new CanvasLike();
        control.setSize(300, 200);
        NodeView editor = new TableEditorInputMode().getDefaultSelection(); // starts hidden
        control.setCurrentInputMode(editor);
        return new Recorder(editor);
    }

    private static Path node() {
        Path node = new Path();
        node.setGraphModel(new Bounds(0, 0, 100, 50));
        return node;
    }

    @Test
    void editingALabelShowsItsTextAndCommitsTheTypedText() {
        Recorder controller = installed();
        NodeView editor = controller.editor;
        LabelVisual label = new LabelVisual(node(), "old", NodeLayoutBuilder.north);

        CompletableFuture<Binding> done = controller.handleFocus(label).toCompletableFuture();
        assertTrue(editor.isEditing());
        assertEquals("old", editor.getTextField().getText());
        assertSame(editor.getContext().getCanvas().getCanvasComponent(), editor.getTextField().getParent());
        assertTrue(editor.getTextField().isVisible());

        editor.getTextField().setText("new");
        editor.getTextField().postActionEvent(); // Enter
        assertFalse(editor.isEditing());
        assertNull(editor.getTextField().getParent());
        assertSame(label, done.getNow(null));
        assertEquals("changed new", controller.calls.get(controller.calls.size() - 1));
        assertTrue(controller.calls.contains("typed"));

        // the listeners of that edit are gone: another commit tells nobody
        int before = controller.calls.size();
        editor.setEditing(true);
        assertTrue(editor.stopEditing());
        assertEquals(before, controller.calls.size());
        assertFalse(editor.stopEditing());
    }

    @Test
    void cancelingCompletesWithNoLabel() {
        Recorder controller = installed();
        LabelVisual label = new LabelVisual(node(), "old", NodeLayoutBuilder.north);
        CompletableFuture<Binding> done = controller.handleFocus(label).toCompletableFuture();
        controller.editor.cancelEditing();
        assertTrue(done.isDone());
        assertNull(done.getNow(label));
        assertEquals(List.of("canceled"), controller.calls);
    }

    @Test
    void committingInAnEmptyContainerAddsANewLabelWithTheText() {
        Recorder controller = installed();
        Path node = node();
        CompletableFuture<Binding> done = controller.enterContainer(node).toCompletableFuture();
        assertEquals("", controller.editor.getTextField().getText());
        controller.editor.getTextField().setText("added text");
        assertTrue(controller.editor.stopEditing());
        Binding added = done.getNow(null);
        assertEquals("added text", added.getName());
        assertSame(node, added.getTarget());
        assertTrue(controller.calls.containsAll(List.of("text added text", "added")));
    }
}
