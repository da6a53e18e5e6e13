/*
 * Event data that carries the runtime exception, which may be null, fixed when the object is
 * built. It also holds a handled flag that receivers can set to report that they dealt with the
 * error.
 */
package app.layout;

import app.util.EventArgs;

import javax.annotation.Nullable;

public final class ErrorState implements EventArgs
{
    private RuntimeException error;
    private boolean handled;

    public ErrorState(final @Nullable RuntimeException e)
    {
        setError(e);
    }

    public ErrorState()
    {
        this(null);
    }

    public final @Nullable RuntimeException getError()
    {
        return error;
    }

    private final void setError(final @Nullable RuntimeException value)
    {
        error = value;
    }

    public final boolean isHandled()
    {
        return handled;
    }

    public final void setHandled(final boolean value)
    {
        handled = value;
    }
}
