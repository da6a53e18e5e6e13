/*
 * Decorates another NodeStyle with a label placement, interior padding and a fixed border, and
 * owns a VisualGroup render state. All constructors lead to the two-argument one, the no-argument
 * form wrapping a new BoxStyle, and clone makes a shallow copy.
 */
package app.graph.style.node;

import app.geometry.Insets;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.labels.NodeLayoutBuilder;
import app.properties.Binding;
import app.properties.DefaultValue;
import app.serial.ExtensionMarker;
import app.util.Attributes;
import app.util.Errors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Wraps another {@link NodeStyle}. */
@Binding(name = "Wrapped")
@Attributes(deprecated = false, nullable = false, required = true)
public class WrappingBlock implements NodeStyle, Cloneable {
    /** Label placement; defaults to the north-west interior position. */
    private Appearance placement = NodeLayoutBuilder.northWest;

    @Nonnull
    @DefaultValue(classValue = ExtensionMarker.class, stringValue = "InteriorLabelModel.NorthWest")
    @Attributes(nullable = false, required = true)
    public final Appearance getPlacement() {
        return this.placement;
    }

    @DefaultValue(classValue = ExtensionMarker.class, stringValue = "InteriorLabelModel.NorthWest")
    @Attributes(nullable = false, required = true)
    public final void setPlacement(@Nonnull final Appearance value) {
        // Null is refused with Errors.nullArgument, so the placement stays non-null after
        // construction as well.
        if (value == null) throw Errors.nullArgument();
        this.placement = value;
    }

    /** Interior padding. */
    private Insets padding = Insets.create(5, 16, 5, 5);

    @DefaultValue(classValue = Insets.class, stringValue = "5, 16, 5, 5")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final Insets getPadding() { return this.padding; }

    @DefaultValue(classValue = Insets.class, stringValue = "5, 16, 5, 5")
    @Attributes(nullable = false, required = true)
    public final void setPadding(@Nonnull Insets value) { this.padding = value; }

    /** The element to wrap. */
    private NodeStyle wrapped;
    private final VisualGroup renderState;

    public WrappingBlock() {
        this(new BoxStyle());
    }

    public WrappingBlock(@Nonnull final NodeStyle control) {
        this(control, null);
    }

    public WrappingBlock(@Nonnull final NodeStyle control, @Nullable VisualGroup state) {
        // The null check reports the name wrapped and runs before any field is set; setWrapped
        // then checks again.
        if (control == null) throw Errors.nullNamed("wrapped");
        setWrapped(control);
        // A null state is replaced by a new VisualGroup, so getViewState never returns null.
        if (state == null) state = new VisualGroup();
        this.renderState = state;
    }

    @Override
    public WrappingBlock clone() {
        try {
            // Object.clone copies references, so the copy shares the wrapped style, the
            // VisualGroup, the padding, the placement and the Border; calling setWrapped on the
            // copy replaces only its own reference.
            return (WrappingBlock) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    @Override
    public final VisualGroup getViewState() { return this.renderState; }

    @Nonnull
    @Attributes(nullable = false, required = true)
    public final NodeStyle getWrapped() {
        return this.wrapped;
    }

    @Attributes(nullable = false, required = true)
    public final void setWrapped(@Nonnull final NodeStyle value) {
        if (value == null) throw Errors.nullNamed("value");
        this.wrapped = value;
    }

    /**
     * There is no setter; the Border made here, 14 by 14 with flag true, is what getBorder returns
     * and what clones share.
     */
    private Border border = new Border(new SizeD(14, 14), true);

    public Border getBorder() {
        return this.border;
    }
}
