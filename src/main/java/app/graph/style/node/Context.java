package app.graph.style.node;

import app.binding.Binding;
import app.geometry.Path;
import app.view.RenderContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Base class for label styles that draw a label with a Swing component. Subclasses create the
 * component in {@link #createComponent(RenderContext, Binding)}; the component can be clipped to a
 * shape.
 */
public abstract class Context extends Guard<Binding> implements NodeView {

    /**
     * Handed out as the arrow head handler. Clones share it, because clone copies the reference.
     */
    private final ShapeNode2 renderer;
    @Nullable
    private Path clipShape;
    /**
     * Off by default, so a clip shape that is set has no effect until clipping is enabled.
     */
    private boolean clipEnabled;

    protected Context() {
        this(new ShapeNode2());
    }

    protected Context(@Nonnull ShapeNode2 renderer) {
        this.renderer = renderer;
    }

    /**
     * The shape, relative to the label's bounds, that the component is clipped to, or
     * {@code null}.
     */
    @Nullable
    public final Path getClipShape() {
        return clipShape;
    }

    public final void setClipShape(@Nullable Path value) {
        this.clipShape = value;
    }

    /**
     * Whether the component is clipped to the clip shape.
     */
    public final boolean isClipEnabled() {
        return clipEnabled;
    }

    public final void setClipEnabled(boolean value) {
        this.clipEnabled = value;
    }

    /**
     * Creates the component that shows the label.
     */
    @Nonnull
    public abstract JComponent createComponent(@Nonnull RenderContext context, @Nonnull Binding label);

    @Override
    @Nonnull
    public final VisualHandler getArrowHead() {
        return renderer;
    }

    @Override
    public Context clone() {
        // Guard.clone gives the copy its own listener list. The clip shape and the renderer stay
        // shared with the copy.
        return (Context) super.clone();
    }
}
