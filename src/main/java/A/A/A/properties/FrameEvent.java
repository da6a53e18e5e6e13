package A.A.A.properties;

import java.util.List;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;

import app.util.EventArgs;

/**
 * The arguments of the event that collects the readers of a {@code key} element: listeners add
 * the readers that handle the data of that key.
 */
public final class FrameEvent implements EventArgs
{
    private final SerializationContext context;
    private final Element element;
    private final List<ElementWriter> handlers;

    public FrameEvent(@Nonnull SerializationContext context, @Nonnull Element element, @Nonnull List<ElementWriter> handlers)
    {
        this.context = context;
        this.element = element;
        // The list is kept as given, not copied, so readers that listeners add are seen by whoever
        // created the list.
        this.handlers = handlers;
    }

    @Nonnull
    public SerializationContext getContext()
    {
        return context;
    }

    /** @return The {@code key} element. */
    @Nonnull
    public Element getElement()
    {
        return element;
    }

    /** @return The readers found so far; listeners add theirs. */
    @Nonnull
    public List<ElementWriter> getHandlers()
    {
        return handlers;
    }
}
