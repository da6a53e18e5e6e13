package app.view.input;

import java.util.function.Function;

import app.binding.Binding;
import app.binding.Container2;
import app.binding.EditableItem;
import app.binding.GraphElementType;
import app.binding.LabelNode;
import app.binding.NodeRecord;
import app.binding.SelectionMode;
import app.util.Contract;
import app.util.QueryIterable;
import app.util.Stream2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TableEditorInputMode extends ComponentPressInputMode {

    private NodeView owner;

    private CompositeStripeSelection selection;

    /** Dispatches the event by its command target and marks it handled where it was acted upon. */
    private void handleCommand(Object item, SnapEvent event) {
        FocusFeature controller = findController();

        if (event.getTarget() == ContextUtil.PRESS) {
            // With a column policy of NONE the press stays unhandled, so it can reach other
            // handlers.
            if (!SelectionMode.NONE.equals(getColumnPolicy())) {
                deleteAffectedItems();
                if (controller != null && !GraphElementType.NONE.equals(controller.getElementType())) {
                    controller.clearElements();
                }
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.CANCEL) {
            cancelEdit();
            if (controller != null && controller.isCancellable()) {
                controller.cancel();
            }
            // Cancel is always marked handled, whether or not a controller took part.
            event.setHandled(true);
        } else if (event.getTarget() == ContextUtil.DELETE) {
            if (!SelectionMode.NONE.equals(getHierarchyPolicy())) {
                Object data = event.getPayload();
                LabelNode label = data instanceof LabelNode ? ((LabelNode) data) : null;

                // A label payload deletes only that label; any other payload deletes the whole
                // selection and, when the controller has a target type, its elements.
                if (label != null) {
                    deleteItem(label);
                } else {
                    deleteSelection();
                    if (controller != null && !GraphElementType.NONE.equals(controller.getTargetType())) {
                        controller.deleteElements();
                    }
                }
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.SELECT) {
            EditableItem target = findTargetItem(
                event.getPayload(), QueryIterable.EMPTY, getStateProvider());
            LabelNode label = target instanceof LabelNode ? ((LabelNode) target) : null;

            // The event stays unhandled when the payload resolves to no label or the column policy
            // excludes it.
            if (label != null && isNotSatisfied(getColumnPolicy(), label)) {
                getStateProvider().setSelected(label, true);
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.DESELECT) {
            EditableItem target = findTargetItem(
                event.getPayload(), QueryIterable.EMPTY, getStateProvider());
            LabelNode label = target instanceof LabelNode ? ((LabelNode) target) : null;

            if (label != null && getStateProvider().contains(label)) {
                getStateProvider().setSelected(label, false);
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.TOGGLE) {
            Object data = event.getPayload();
            LabelNode label = data instanceof LabelNode ? ((LabelNode) data) : null;

            if (label != null && isNotSatisfied(getColumnPolicy(), label)) {
                getStateProvider().setSelected(label, !getStateProvider().contains(label));
                event.setHandled(true);
            }
        } else if (event.getTarget() == ContextUtil.EDIT_CLICK) {
            // The click handlers decide themselves whether to mark the event handled.
            handleEditClick(item, event);
        } else if (event.getTarget() == ContextUtil.DOUBLE_CLICK) {
            handleDoubleClick(item, event);
        }
    }

    /**
     * Returns the specification, creating it with {@link #createSpec()} on first use.
     *
     * @return the specification; it never returns {@code null}
     */
    @Nonnull
    @Contract(nullable = false, required = true)
    public final NodeView getDefaultSelection() {
        if (owner == null) {
            // On first creation the listener gets null as the old view, unlike
            // setDefaultSelection, which passes the previous one.
            onSpecChanged(null, owner = createSpec());
        }

        return owner;
    }

    /**
     * Sets the specification.
     * <p>
     * This is not supported while the mode is installed.
     *
     * @param owner the new specification
     */
    @Contract(nullable = false, required = true)
    public final void setDefaultSelection(@Nonnull NodeView owner) {
        // Passing the current instance returns before the installed check, so it never throws and
        // never notifies.
        if (this.owner == owner) {
            return;
        }

        // A non-null context means the mode is installed; the field stays unchanged when this
        // throws.
        if (getContext() != null) {
            throw new UnsupportedOperationException(
                "Changing the mode while this mode is Installed is not supported.");
        }

        NodeView temp = this.owner;
        // The field is assigned before the notification, so an override of onSpecChanged already
        // sees the new view through getDefaultSelection.
        this.owner = owner;
        onSpecChanged(temp, owner);
    }

    /**
     * A notification sent when the node view specification has changed.
     * <p>
     * It is <b>not</b> called if {@code before == after}.
     *
     * @param before the old {@code NodeView}
     * @param after  the new {@code NodeView}
     */
    protected void onSpecChanged(@Nullable NodeView before, @Nonnull NodeView after) {}

    @Nonnull
    protected NodeView createSpec() {
        // The default view starts hidden with priority 100.
        NodeView view = new NodeView();
        view.setVisible(false);
        view.setPriority(100);
        return view;
    }

    private void handleItemAdded(Object item, SnapResult selector) {
        // Only edges that end at a LabelNode take part in the lookup; with no selection the lookup
        // gets an empty set.
        Iterable<Binding> edges = selection != null
            ? Stream2.where(selection.edgeSelection(), new Function<Binding, Boolean>() {
                @Override
                public Boolean apply(Binding edge) {
                    return edge.getTarget() instanceof LabelNode;
                }
            })
            : QueryIterable.EMPTY;
        EditableItem target = findTargetItem(selector.getItem(), edges, getStateProvider());
        FocusFeature controller = findController();
        boolean enabled = getDeletionEnabled();

        if (controller != null) {
            enabled &= controller.allowsSelection();
        }

        // An editable label is always accepted, even when it is not selected.
        if (enabled && hasEditableLabel(target)) {
            selector.setSelected(acceptsLabelEdit(target));
            selector.setAccepted(true);
        } else {
            selector.setSelected(enabled && getStateProvider() != null && getStateProvider().getCount() > 0
                && isNotSatisfied(getState(), getStateProvider()));
            // Without a controller the result is accepted even when not selected; with one,
            // acceptance follows the selection.
            selector.setAccepted(controller == null || selector.isSelected());
        }
    }

    private void applyItemSelection(Object item, SnapResult selector) {
        FocusFeature controller = findController();
        EditableItem target = findTargetItem(selector.getItem(), QueryIterable.EMPTY, getStateProvider());
        LabelNode label = target instanceof LabelNode ? ((LabelNode) target) : null;

        boolean enabled = getCascadeDeletion();
        if (controller != null) {
            enabled &= controller.allowsDeletion();
        }

        if (enabled && label != null) {
            selector.setSelected(acceptsEdit(label));
            // As in handleItemAdded, acceptance needs a selection only when a controller exists.
            selector.setAccepted(controller == null || selector.isSelected());
        } else {
            selector.setSelected(enabled && getStateProvider() != null && getStateProvider().getCount() > 0
                && isNotSatisfied(getState(), getStateProvider()));
            selector.setAccepted(controller == null || selector.isSelected());
        }
    }

    /** Returns whether the mode combined from the labels, restricted to {@code state}, is not NONE. */
    private static boolean isNotSatisfied(@Nonnull SelectionMode state, Iterable<LabelNode> capability) {
        SelectionMode candidate = collectLabelItems(capability);
        SelectionMode item = candidate.restrictTo(state);
        return !SelectionMode.NONE.equals(item);
    }

    /** Combines the selection modes of the given labels, stopping once ALL is reached. */
    @Nonnull
    private static SelectionMode collectLabelItems(Iterable<LabelNode> labels) {
        SelectionMode result = SelectionMode.NONE;

        // An empty iterable leaves the result at NONE, which makes isNotSatisfied return false.
        for (LabelNode label : labels) {
            // A label that is both a Container2 and a NodeRecord contributes ROW and COLUMN.
            if (label instanceof Container2) {
                result = result.combineWith(SelectionMode.ROW);
            }
            if (label instanceof NodeRecord) {
                result = result.combineWith(SelectionMode.COLUMN);
            }
            // Without exhaustive mode the loop stops after the first label, so only that label's
            // type counts; otherwise it stops once ALL is reached.
            if (SelectionMode.ALL.equals(result) || !ComponentPressInputMode.isExhaustive()) {
                break;
            }
        }

        return result;
    }
}
