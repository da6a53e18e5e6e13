package app.view.input;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import app.geometry.GeoPoint;
import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.view.Canvas;

/**
 * The text editor of in-place label editing: an input mode that shows its text field on the
 * canvas at a world location while an edit runs. Enter (or {@link #stopEditing()}) commits the
 * edit, Escape (or {@link #cancelEditing()}) cancels it; each text change is reported too.
 */
public class NodeView extends AbstractInputMode implements TextTool {
    private final JTextField textField = new JTextField();
    private Point location = new Point();
    private GeoPoint anchorPoint = new GeoPoint(0, 0);
    private boolean editing;
    private JComponent host;
    private ChangeListener.ListenerChain<EditEventArgs> committedListeners;
    private ChangeListener.ListenerChain<EditEventArgs> canceledListeners;
    private ChangeListener.ListenerChain<EditEventArgs> textChangedListeners;

    public NodeView() {
        // Enter fires the field's action event, so it commits like stopEditing().
        textField.addActionListener(e -> stopEditing());
        // Bound in the field's own focused input map, so Escape cancels only while the field has
        // the focus.
        textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelEditing");
        textField.getActionMap().put("cancelEditing", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelEditing();
            }
        });
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onTextChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onTextChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onTextChanged();
            }
        });
    }

    /** The text field that holds the edited text. */
    @Nonnull
    public final JTextField getTextField() {
        return textField;
    }

    /** The world location of the editor: its anchor point lies there. */
    public final void setLocation(@Nonnull Point location) {
        this.location = location;
        placeField();
    }

    /** The up direction of the edited label: unused, the Swing text field is drawn upright. */
    public final void setUpVector(@Nonnull GeoPoint upVector) {
    }

    /** The point of the text field, relative to its size (0..1 each way), that lies at the location. */
    public final void setAnchorPoint(@Nonnull GeoPoint anchorPoint) {
        this.anchorPoint = anchorPoint;
        placeField();
    }

    public final boolean isEditing() {
        return editing;
    }

    /** true starts an edit (showing the field on the canvas); false commits the running edit. */
    public final void setEditing(boolean editing) {
        if (!editing) {
            stopEditing();
            return;
        }
        // Starting an edit that already runs does nothing: the field is not re-added and the text
        // is not reselected.
        if (this.editing) {
            return;
        }
        this.editing = true;
        // The mode is activated before the field appears. A mode that cannot be activated still
        // edits, just without the active state.
        if (isActivatable()) {
            setActive(true);
        }
        Canvas canvas = getContext() == null ? null : getContext().getCanvas();
        // Without a canvas the edit counts as running, but no field is shown. Enter and Escape
        // cannot reach it then, so only stopEditing or cancelEditing ends it.
        if (canvas != null) {
            host = canvas.getCanvasComponent();
            host.add(textField);
            textField.setVisible(true);
            placeField();
            textField.selectAll();
            textField.requestFocusInWindow();
        }
    }

    /** Commits the running edit; false when no edit runs. */
    public final boolean stopEditing() {
        if (!editing) {
            return false;
        }
        // The field is removed before the listeners run, so they see an edit that is already over.
        // Calling stopEditing from a listener returns false.
        endEditing();
        if (committedListeners != null) {
            committedListeners.onChanged(this, new EditEventArgs(getContext()));
        }
        return true;
    }

    /** Cancels the running edit; nothing happens when no edit runs. */
    public final void cancelEditing() {
        if (!editing) {
            return;
        }
        // editing turns false first, so document changes made while ending no longer report text
        // changes.
        endEditing();
        if (canceledListeners != null) {
            canceledListeners.onChanged(this, new EditEventArgs(getContext()));
        }
    }

    private void endEditing() {
        editing = false;
        if (host != null) {
            host.remove(textField);
            host.repaint();
            host = null;
        }
        // Deactivates only while attached. After detach there is no context whose state could
        // change.
        if (getContext() != null && isActive()) {
            setActive(false);
        }
    }

    private void onTextChanged() {
        if (editing && textChangedListeners != null) {
            textChangedListeners.onChanged(this, new EditEventArgs(getContext()));
        }
    }

    /** Lays the field out at its preferred size (at least 40 pixels wide) with its anchor point at the location. */
    private void placeField() {
        if (host == null || getContext() == null || getContext().getCanvas() == null) {
            return;
        }
        // Example: anchor (0.5, 0.5), preferred size 100×20, location at view (200, 100) gives
        // bounds (150, 90, 100, 20).
        Point view = getContext().getCanvas().toViewCoordinates(location);
        Dimension size = textField.getPreferredSize();
        int width = Math.max(40, size.width);
        textField.setBounds((int) Math.round(view.x - anchorPoint.getX() * width),
            (int) Math.round(view.y - anchorPoint.getY() * size.height), width, size.height);
    }

    @Override
    public void restart() {
        // A restart discards the running edit without committing it and tells only the cancel
        // listeners.
        cancelEditing();
        super.restart();
    }

    @Override
    public void detach(ToolContext context) {
        // Cancels before super.detach so the cancel listeners still get the attached context.
        cancelEditing();
        super.detach(context);
    }

    public final void addEditCommittedListener(@Nonnull ChangeListener<EditEventArgs> listener) {
        // The listener chains are replaced, not changed in place, so an add or remove during a
        // notification does not touch the chain being notified.
        committedListeners = ArrayUtil.add(committedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeEditCommittedListener(@Nullable ChangeListener<EditEventArgs> listener) {
        committedListeners = ArrayUtil.remove(committedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void addEditCanceledListener(@Nonnull ChangeListener<EditEventArgs> listener) {
        canceledListeners = ArrayUtil.add(canceledListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeEditCanceledListener(@Nullable ChangeListener<EditEventArgs> listener) {
        canceledListeners = ArrayUtil.remove(canceledListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void addTextChangedListener(@Nonnull ChangeListener<EditEventArgs> listener) {
        textChangedListeners = ArrayUtil.add(textChangedListeners, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeTextChangedListener(@Nullable ChangeListener<EditEventArgs> listener) {
        textChangedListeners = ArrayUtil.remove(textChangedListeners, ChangeListener.ListenerChain.of(listener));
    }
}
