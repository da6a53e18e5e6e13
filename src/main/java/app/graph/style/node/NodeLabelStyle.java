package app.graph.style.node;

import app.geometry.Insets;
import app.util.Errors;

import javax.annotation.Nonnull;

/**
 * A label style that draws the label's background with a node style and its text with a label
 * style, the text inset from the background by the label insets.
 */
public class NodeLabelStyle implements NodeView, Cloneable {

    private final ShapeVisual2 renderer;
    private NodeStyle nodeStyle;
    private NodeView labelStyle;
    /**
     * Empty by default, so the text is not inset from the background unless set.
     */
    private Insets modelParameter = Insets.EMPTY;
    private boolean enabled = true;

    /**
     * Draws a box with a text label on it.
     */
    public NodeLabelStyle() {
        // A new box style and label style for each instance, so two default label styles share
        // neither.
        this(new BoxStyle(), new LabelStyle());
    }

    public NodeLabelStyle(@Nonnull NodeStyle nodeStyle, @Nonnull NodeView labelStyle) {
        // Goes through the setters, so a null style throws before the object is used; the renderer
        // is created last.
        setNodeStyle(nodeStyle);
        setLabelStyle(labelStyle);
        this.renderer = new ShapeVisual2();
    }

    /**
     * The node style that draws the background of the label.
     */
    @Nonnull
    public final NodeStyle getNodeStyle() {
        return nodeStyle;
    }

    public final void setNodeStyle(@Nonnull NodeStyle value) {
        if (value == null) throw Errors.nullNamed("value");
        this.nodeStyle = value;
    }

    /**
     * The label style that draws the text of the label.
     */
    @Nonnull
    public final NodeView getLabelStyle() {
        return labelStyle;
    }

    public final void setLabelStyle(@Nonnull NodeView value) {
        if (value == null) throw Errors.nullNamed("value");
        this.labelStyle = value;
    }

    /**
     * The insets of the text inside the background.
     */
    @Nonnull
    public final Insets getModelParameter() {
        return modelParameter;
    }

    public final void setModelParameter(@Nonnull Insets value) {
        this.modelParameter = value;
    }

    /**
     * Whether the label is drawn highlighted.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
    }

    @Override
    @Nonnull
    public final VisualHandler getArrowHead() {
        // Always the renderer created in the constructor; a clone returns the same instance.
        return renderer;
    }

    @Override
    public NodeLabelStyle clone() {
        try {
            // Shallow copy: the clone shares the renderer, node style, label style and insets with
            // this one.
            return (NodeLabelStyle) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
