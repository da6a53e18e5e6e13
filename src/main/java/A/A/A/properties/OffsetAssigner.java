package A.A.A.properties;

import javax.annotation.Nonnull;

import app.graph.style.node.DefaultStyleProvider;
import app.graph.style.node.ShapeHolder;
import app.graph.style.node.Tool;

/**
 * The port style that stands for "no style set": it draws nothing, and GraphML leaves it out, like
 * {@link NoOpStep} for the port location.
 */
public final class OffsetAssigner implements ShapeHolder
{
    public static final OffsetAssigner DEFAULT = new OffsetAssigner();

    private OffsetAssigner()
    {
    }

    @Nonnull
    @Override
    public Tool getShape()
    {
        return DefaultStyleProvider.INSTANCE;
    }

    /** The style holds no state, so it is its own copy. */
    @Override
    public Object clone()
    {
        return this;
    }
}
