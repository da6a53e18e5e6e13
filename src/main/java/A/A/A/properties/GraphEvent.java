package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;

import app.util.EventArgs;

/**
 * The arguments of the events raised while a GraphML document is read: the read context and the
 * XML element being read.
 */
public class GraphEvent implements EventArgs
{
    private final SerializationContext context;

    private final Element element;

    public GraphEvent(@Nonnull SerializationContext context, @Nullable Element element)
    {
        this.context = context;
        // The element may be null for events not tied to one XML element, and getElement then
        // returns null.
        this.element = element;
    }

    @Nonnull
    public final SerializationContext getContext()
    {
        return context;
    }

    @Nullable
    public final Element getElement()
    {
        return element;
    }
}
