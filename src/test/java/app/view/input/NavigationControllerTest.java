/*
 * Opens the label editor through TableEditorInputMode's deleteFuture and deleteItemAsync calls,
 * then ends the edit by commit or cancel and checks the returned future and the listener reports.
 * On commit the future completes with the edited label, and on cancel with null. For a stripe
 * without a label, a commit completes it with a new binding owned by that stripe. The installed
 * helper records each listener call as a short tag in a list, so each test can check which reports
 * came and, where it matters, in what order.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.Binding;
import app.binding.LabelBuilder;
import app.binding.LabelVisual;
import app.binding.Path;
import app.binding.ShapeNodeData;
import app.geometry.Bounds;
import app.graph.labels.NodeLayoutBuilder;
import app.view.CanvasLike;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

/** In-place label editing: the table editor's label controller opens its text editor on the canvas. */
class NavigationControllerTest {

    /** The table editor installed on a canvas, telling calls what its label controller reports. */
    private static TableEditorInputMode installed(List<String> calls) {
        CanvasLike control = new CanvasLike();
        control.setSize(300, 200);
        TableEditorInputMode mode = new TableEditorInputMode(); // its editor starts hidden
        control.setCurrentInputMode(mode);
        // The text report includes the request's text, so a test can check exactly what was
        // committed.
        mode.addTextChangedListener((sender, request) -> calls.add("text " + request.getText()));
        mode.addEditRequestListener((sender, e) -> calls.add("typed"));
        mode.addItemClickListener((sender, e) -> calls.add("canceled"));
        mode.addSelectionChangedListener((sender, e) -> calls.add("added"));
        return mode;
    }

    private static LabelVisual label() {
        Path node = new Path();
        node.setGraphModel(new Bounds(0, 0, 100, 50));
        // The label hangs on a node of 100 by 50 and starts with the text "old".
        return new LabelVisual(node, "old", NodeLayoutBuilder.north);
    }

    @Test
    void editingALabelShowsItsTextAndCommitsTheTypedText() {
        List<String> calls = new ArrayList<>();
        TableEditorInputMode mode = installed(calls);
        NodeView editor = mode.getDefaultSelection();
        LabelVisual label = label();

        CompletableFuture<Binding> done = mode.deleteFuture(label).toCompletableFuture();
        assertTrue(editor.isEditing());
        assertEquals("old", editor.getTextField().getText());
        // While editing, the text field is a child of the canvas component.
        assertSame(editor.getContext().getCanvas().getCanvasComponent(), editor.getTextField().getParent());
        assertTrue(editor.getTextField().isVisible());

        editor.getTextField().setText("new");
        // postActionEvent fires the field's action listeners as pressing Enter would, and so
        // commits the edit.
        editor.getTextField().postActionEvent(); // Enter
        assertFalse(editor.isEditing());
        // After the commit, the field is no longer attached to any component.
        assertNull(editor.getTextField().getParent());
        assertSame(label, done.getNow(null));
        // The text report is the last tag recorded.
        assertEquals("text new", calls.get(calls.size() - 1));
        assertTrue(calls.contains("typed"));

        // the listeners of that edit are gone: another commit tells nobody
        int before = calls.size();
        // setEditing(true) reopens the editor without a new request, so no listeners are attached
        // to this edit.
        editor.setEditing(true);
        assertTrue(editor.stopEditing());
        assertEquals(before, calls.size());
        // A second stopEditing, with no edit open, returns false.
        assertFalse(editor.stopEditing());
    }

    @Test
    void cancelingCompletesWithNoLabel() {
        List<String> calls = new ArrayList<>();
        TableEditorInputMode mode = installed(calls);
        LabelVisual label = label();
        CompletableFuture<Binding> done = mode.deleteFuture(label).toCompletableFuture();
        mode.getDefaultSelection().cancelEditing();
        assertTrue(done.isDone());
        // getNow returns its argument while the future is still pending, so null here shows the
        // future completed with null rather than with the label.
        assertNull(done.getNow(label));
        // A cancel gives only the item-click report, "canceled", and neither a text report nor the
        // "typed" report.
        assertEquals(List.of("canceled"), calls);
    }

    @Test
    void committingOnAnEmptyStripeAddsANewLabelWithTheText() {
        List<String> calls = new ArrayList<>();
        TableEditorInputMode mode = installed(calls);
        ShapeNodeData table = new ShapeNodeData();
        // A stripe of width 80 with no label, so the editor opens with empty text.
        LabelBuilder stripe = table.addBuilder(null, 80, -1, null, null, null, -1);
        CompletableFuture<Binding> done = mode.deleteItemAsync(stripe).toCompletableFuture();
        assertEquals("", mode.getDefaultSelection().getTextField().getText());
        mode.getDefaultSelection().getTextField().setText("added text");
        assertTrue(mode.getDefaultSelection().stopEditing());
        Binding added = done.getNow(null);
        assertEquals("added text", added.getName());
        assertSame(stripe, added.getOwner());
        // Adding a new label gives both a text report and a selection report.
        assertTrue(calls.containsAll(List.of("text added text", "added")));
    }
}
