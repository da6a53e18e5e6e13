package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.function.Predicate;

import app.binding.EditableItem;
import app.binding.GraphElementType;
import app.geometry.Point;
import app.util.QueryIterable;
import app.util.ChangeListener;
import app.view.ItemModel;

/**
 * The graph editing mode that a table editor works under, as the table editor finds it through
 * the lookup of its context: which of its gestures are allowed, its selection, its label text
 * editor and keyboard mode, and its item click and deletion events. Without one the table editor
 * works on its own (every caller checks for null).
 */
public interface FocusFeature {
    /** The selection of the graph items. */
    @Nonnull
    ItemModel<EditableItem> getItemModel();

    /** The kinds of items that a press clears; NONE for none. */
    @Nonnull
    GraphElementType getElementType();

    /**
     * Clears the selected items of the kinds that getElementType names, which is what a press
     * does; with NONE there is nothing of those kinds to clear.
     */
    void clearElements();

    /** The kinds of items that a delete removes with the table selection; NONE for none. */
    @Nonnull
    GraphElementType getTargetType();

    void deleteElements();

    /** The kinds of items that a single click opens; a label opens on click when LABEL is in. */
    @Nonnull
    GraphElementType getLabelType();

    /**
     * Whether a click adds to the selection instead of replacing it (tested with the canvas'
     * last event).
     */
    @Nonnull
    InputState2 getResolver();

    /**
     * The items of the given kinds hit at the location (in the given context) that pass the
     * filter, topmost first.
     */
    @Nonnull
    QueryIterable<EditableItem> queryLabels(@Nonnull ToolContext context, @Nonnull Point location,
        @Nonnull GraphElementType[] types, @Nullable Predicate<EditableItem> filter);

    boolean isCancellable();

    void cancel();

    /**
     * These four tell which of the table editor's gestures the mode allows: select, delete, delete
     * with cascade, and edit.
     */
    boolean allowsSelection();

    boolean allowsDeletion();

    boolean allowsCascadeDeletion();

    boolean allowsEditing();

    boolean isEnabled();

    boolean isActive();

    void reset();

    /** The label text editor. */
    @Nullable
    NodeView getView();

    /** The label text editor that the table editor uses while it is installed. */
    @Nonnull
    NodeView getNodeView();

    @Nonnull
    KeyboardInputMode getKeyboardMode();

    /**
     * Every event has its own add and remove pair; a listener added through one event's add method
     * is taken out only through that same event's remove method.
     */
    void addDeletionListener(@Nonnull ChangeListener<ModelItem<EditableItem>> listener);

    void removeDeletionListener(@Nonnull ChangeListener<ModelItem<EditableItem>> listener);

    /**
     * Press and release are separate events, and so are single and double clicks, so a listener on
     * the press is not told of the release.
     */
    void addItemClickListener(@Nonnull ChangeListener<ValueInputMode<EditableItem>> listener);

    void removeItemClickListener(@Nonnull ChangeListener<ValueInputMode<EditableItem>> listener);

    void addItemClickReleaseListener(@Nonnull ChangeListener<ValueInputMode<EditableItem>> listener);

    void removeItemClickReleaseListener(@Nonnull ChangeListener<ValueInputMode<EditableItem>> listener);

    void addDoubleClickListener(@Nonnull ChangeListener<ValueInputMode<EditableItem>> listener);

    void removeDoubleClickListener(@Nonnull ChangeListener<ValueInputMode<EditableItem>> listener);

    void addDoubleClickReleaseListener(@Nonnull ChangeListener<ValueInputMode<EditableItem>> listener);

    void removeDoubleClickReleaseListener(@Nonnull ChangeListener<ValueInputMode<EditableItem>> listener);
}
