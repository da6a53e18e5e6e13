/*
 * Carries the layout context for a pass: an optional parent state that forms a chain, the Layouter
 * in use, and nullable slots for margins, alignment, decoration and bounds. These slots start null
 * and are filled only by their setters.
 */
package app.layout;

import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Rect;

import javax.annotation.Nullable;

public class LayoutState {

    private LayoutState parent;

    private Rect margins;

    private NodeSpacing alignment;

    private Metric decoration;

    private NodeSize bounds;

    private Layouter view;

    public LayoutState(@Nullable LayoutState source) {
        this(source, (Layouter) null);
    }

    public LayoutState() {
        this((LayoutState) null, (Layouter) null);
    }

    /**
     * The other constructors delegate here with null for whatever they omit; no other field is set
     * at construction.
     */
    public LayoutState(@Nullable LayoutState source, @Nullable Layouter deleteLink) {
        parent = source;
        view = deleteLink;
    }

    @Nullable
    public Layouter getView() {
        return view;
    }

    public void setView(@Nullable Layouter view) {
        this.view = view;
    }

    @Nullable
    public LayoutState getParent() {
        return parent;
    }

    public void setParent(@Nullable LayoutState parent) {
        this.parent = parent;
    }

    @Nullable
    public NodeSpacing getAlignment() {
        return alignment;
    }

    public void setAlignment(@Nullable NodeSpacing alignment) {
        this.alignment = alignment;
    }

    @Nullable
    public NodeSize getBounds() {
        return bounds;
    }

    public void setBounds(@Nullable NodeSize availableSize) {
        this.bounds = availableSize;
    }

    @Nullable
    public Metric getDecoration() {
        return decoration;
    }

    public void setDecoration(@Nullable Metric size) {
        this.decoration = size;
    }

    @Nullable
    public Rect getMargins() {
        return margins;
    }

    /**
     * Package-private, so margins can be read from anywhere but assigned only by code in
     * app.layout.
     */
    void setMargins(Rect margins) {
        this.margins = margins;
    }
}
