package app.view.input;

import javax.annotation.Nonnull;

import app.util.EventArgs;

/**
 * Wraps ToolContext instance
 */
public class ContextHolder implements EventArgs
{
    /**
     * Editor context
     */
    private final ToolContext context;

    /**
     * The context is not checked for null; the annotation is the only contract.
     */
    public ContextHolder(@Nonnull ToolContext context)
    {
        this.context = context;
    }

    /**
     * Returns the editor context
     */
    @Nonnull
    public final ToolContext getContext()
    {
        return context;
    }
}
