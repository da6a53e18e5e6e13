package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.EventArgs;

/**
 * The arguments of the event that asks for the id under which an object is written as a reference
 * to an external resource. A handler that gives an id cancels the event, so later handlers are
 * not asked.
 */
public final class Connector implements EventArgs
{
    private final ViewContext context;
    private final Object value;
    private String id;

    public Connector(@Nullable ViewContext context, @Nonnull Object value)
    {
        this.context = context;
        this.value = value;
    }

    @Nullable
    public ViewContext getContext()
    {
        return context;
    }

    @Nonnull
    public Object getValue()
    {
        return value;
    }

    @Nullable
    public String getId()
    {
        return id;
    }

    /** Writes the object as a reference to the external resource with the given id. */
    public void setId(@Nullable String id)
    {
        // A non-null id cancels the event; null undoes that.
        this.id = id;
    }

    /** @return True once a handler has given an id. */
    public boolean isCancelled()
    {
        // The state comes only from the id, so resetting the id to null makes the event no longer
        // cancelled.
        return id != null;
    }
}
