/*
 * Holds display settings for a tool context with change tracking. Every setter except setChanged
 * sets changed to true, and setSelection also sets frozen. The constructor assigns range and
 * selection directly, so a new instance starts with changed and frozen false.
 */
package app.view.input;

import app.binding.Binding;
import app.binding.ItemCollectionProvider;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.view.Handler;
import app.geometry.SizeD;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ScrollUnit extends ContextHolder {

    private Binding selection;
    @Nullable
    public final Binding getSelection() {
        return selection;
    }
    /**
     * Replacing the selection also freezes the unit. setFrozen is private and only ever called
     * with true, so frozen never returns to false here.
     */
    public final void setSelection(@Nullable Binding value) {
        selection = value;
        setChanged(true);

        setFrozen(true);
    }

    private boolean pinned;
    public final boolean isPinned() {
        return pinned;
    }
    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
        setChanged(true);
    }

    private boolean changed;
    public final boolean isChanged() {
        return changed;
    }
    /**
     * This is the only way to clear changed; every other setter forces it to true.
     */
    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    private ItemCollectionProvider range;
    @Nullable
    public final ItemCollectionProvider getRange() {
        return range;
    }
    public final void setRange(@Nullable ItemCollectionProvider range) {
        this.range = range;
        setChanged(true);
    }

    private NodeView renderer;
    @Nullable
    public final NodeView getRenderer() {
        return renderer;
    }
    public final void setRenderer(@Nullable NodeView renderer) {
        this.renderer = renderer;
        setChanged(true);
    }

    private SizeD style;
    @Nullable
    public final SizeD getStyle() {
        return style;
    }
    public final void setStyle(@Nullable SizeD dim) {
        this.style = dim;
        setChanged(true);
    }

    private Appearance borderStyle;
    @Nullable
    public final Appearance getBorderStyle() {
        return borderStyle;
    }
    public final void setBorderStyle(@Nullable Appearance appearance) {
        borderStyle = appearance;
        setChanged(true);
    }

    private Object tag;
    @Nullable
    public final Object getTag() {
        return tag;
    }
    public final void setTag(@Nullable Object tag) {
        this.tag = tag;
        setChanged(true);
    }

    private Handler anchor;
    @Nullable
    public final Handler getAnchor() {
        return anchor;
    }
    public final void setAnchor(@Nullable Handler anchor) {
        this.anchor = anchor;
        setChanged(true);
    }

    /**
     * Initializes a new instance.
     * @param context the context passed to the base class
     * @param range the initial range
     * @param selection the initial selection
     */
    public ScrollUnit(@Nonnull ToolContext context, @Nullable ItemCollectionProvider range, @Nullable Binding selection) {
        super(context);
        // Field assignment instead of the setters keeps changed and frozen false after
        // construction.
        this.range = range;
        this.selection = selection;
    }

    private boolean frozen;
    final boolean isFrozen() {
        return frozen;
    }
    /**
     * Set whenever the selection is replaced.
     */
    private final void setFrozen(boolean value) {
        frozen = value;
    }
}
