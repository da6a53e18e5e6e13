package app.graph.style.node;

import app.geometry.Insets;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.labels.NodeLayoutBuilder;
import A.A.A.properties.Binding;
import app.properties.PropertyDefault;
import app.serial.ExtensionMarker;
import app.util.ApiInfo;
import app.util.Errors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Wraps another {@link RenderNode}. */
@Binding(name = "Wrapped")
@ApiInfo(deprecated = false, nullable = false, required = true)
public class WrappingBlock implements RenderNode, Cloneable {
    /** Label placement; defaults to the north-west interior position. */
    private Appearance placement = NodeLayoutBuilder.DEFAULT;

    /**
     * Starts at the default placement and rejects null on set, so it is never null.
     */
    @Nonnull
    @PropertyDefault(defaultValue = "InteriorLabelModel.NorthWest", valueClass = ExtensionMarker.class)
    @ApiInfo(nullable = false, required = true)
    public final Appearance getPlacement() {
        return this.placement;
    }

    @PropertyDefault(defaultValue = "InteriorLabelModel.NorthWest", valueClass = ExtensionMarker.class)
    @ApiInfo(nullable = false, required = true)
    public final void setPlacement(@Nonnull final Appearance value) {
        if (value == null) throw Errors.nullArgument();
        this.placement = value;
    }

    /** Interior padding. */
    private Insets padding = Insets.of(5, 16, 5, 5);

    @PropertyDefault(defaultValue = "5, 16, 5, 5", valueClass = Insets.class)
    @Nonnull
    @ApiInfo(nullable = false, required = true)
    public final Insets getPadding() { return this.padding; }

    @PropertyDefault(defaultValue = "5, 16, 5, 5", valueClass = Insets.class)
    @ApiInfo(nullable = false, required = true)
    public final void setPadding(@Nonnull Insets value) { this.padding = value; }

    /** The element to wrap. */
    private RenderNode wrapped;
    private final VisualGroup renderState;

    public WrappingBlock() {
        this(new DefaultElement());
    }

    public WrappingBlock(@Nonnull final RenderNode control) {
        this(control, null);
    }

    /**
     * Both a null control and null value in setWrapped throw; a missing state gets a fresh
     * VisualGroup.
     */
    public WrappingBlock(@Nonnull final RenderNode control, @Nullable VisualGroup state) {
        if (control == null) throw Errors.nullArgument("wrapped");
        setWrapped(control);
        if (state == null) state = new VisualGroup();
        this.renderState = state;
    }

    /**
     * Shallow copy: the clone shares the wrapped node, render state, padding and border with the
     * original.
     */
    @Override
    public WrappingBlock clone() {
        try {
            final WrappingBlock clone = (WrappingBlock) super.clone();
            return clone;
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    @Override
    public final VisualGroup getRenderState() { return this.renderState; }

    @Nonnull
    @ApiInfo(nullable = false, required = true)
    public final RenderNode getWrapped() {
        return this.wrapped;
    }

    @ApiInfo(nullable = false, required = true)
    public final void setWrapped(@Nonnull final RenderNode value) {
        if (value == null) throw Errors.nullArgument("value");
        this.wrapped = value;
    }

    /**
     * Created once per instance and has no setter.
     */
    private Border border = new Border(new SizeD(14, 14), true);

    public Border getBorder() {
        return this.border;
    }
}
