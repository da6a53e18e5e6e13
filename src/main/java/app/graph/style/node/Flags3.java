package app.graph.style.node;

import app.binding.GraphContext;
import app.util.Errors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node style that draws a table: a background node style, then the rows and columns of the
 * table in the given order.
 */
public class Flags3 implements NodeStyle, Cloneable {

    private final GroupNodeStyle renderer;
    @Nullable
    private GraphContext graphContext;
    private FlowDirection mode = FlowDirection.COLUMNS_FIRST;
    /**
     * The background defaults to a shared style instance and is never null, because the setter
     * refuses null.
     */
    private NodeStyle renderNode = VoidNodeStyle2.INSTANCE;

    /**
     * A table style without a table; only its background is drawn.
     */
    public Flags3() {
        // A null table is allowed and stays allowed through setGraphContext, which does not check.
        this(null);
    }

    public Flags3(@Nullable GraphContext table) {
        this(table, null);
    }

    /**
     * A table style with the given renderer; {@code null} gives a new one.
     */
    public Flags3(@Nullable GraphContext table, @Nullable GroupNodeStyle renderer) {
        this.graphContext = table;
        // A null renderer is replaced, so getViewState never returns null.
        this.renderer = renderer != null ? renderer : new GroupNodeStyle();
    }

    /**
     * The table that is drawn, or {@code null}.
     */
    @Nullable
    public final GraphContext getGraphContext() {
        return graphContext;
    }

    public final void setGraphContext(@Nullable GraphContext value) {
        this.graphContext = value;
    }

    /**
     * Whether the columns or the rows are drawn first.
     */
    @Nonnull
    public final FlowDirection getMode() {
        return mode;
    }

    public final void setMode(@Nonnull FlowDirection value) {
        if (value == null) throw Errors.nullNamed("value");
        this.mode = value;
    }

    /**
     * The style that draws the background of the table.
     */
    @Nonnull
    public final NodeStyle getRenderNode() {
        return renderNode;
    }

    public final void setRenderNode(@Nonnull NodeStyle value) {
        if (value == null) throw Errors.nullNamed("value");
        this.renderNode = value;
    }

    @Override
    @Nonnull
    public final RenderState getViewState() {
        return renderer;
    }

    @Override
    public Flags3 clone() {
        try {
            // Fields are copied by reference: the copy draws the same table object with the same
            // renderer and background style, so a change to the table shows in both.
            return (Flags3) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
