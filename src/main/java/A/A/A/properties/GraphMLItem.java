package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.EventArgs;

/**
 * The arguments of the events raised while a GraphML document is written: the write context and the
 * item being written (the graph, a node, an edge, a port), or null for document-wide events.
 */
public class GraphMLItem implements EventArgs
{
    private final ViewContext context;

    private final Object item;

    /**
     * The context is required; the item is null for events that concern the whole document rather
     * than one graph item.
     */
    public GraphMLItem(@Nonnull ViewContext context, @Nullable Object item)
    {
        this.context = context;
        this.item = item;
    }

    @Nonnull
    public final ViewContext getContext()
    {
        return context;
    }

    @Nullable
    public final Object getItem()
    {
        return item;
    }
}
