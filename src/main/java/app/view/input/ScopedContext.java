/*
 * Gives holders of a ToolContext read access to a marquee selection: its bounds, its path, and
 * whether it is axis-aligned, each read from the wrapped MarqueeSelectionMode on every call.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Path;

public class ScopedContext extends ContextHolder
{
    @Nonnull
    public final Bounds getContextScope()
    {
        return this.data.getMarqueeBounds();
    }
    
    @Nonnull
    public final Path getContextRegion()
    {
        return this.data.getMarqueePath();
    }
    
    /**
     * True when the marquee is not axis-aligned.
     */
    public final boolean isNotLocked()
    {
        return !this.data.isAxisAligned();
    }

    // Custom constructor

    ScopedContext(@Nonnull final ToolContext ctx, final MarqueeSelectionMode data)
    {
        super(ctx);

        this.data = data;
    }

    // Fields

    private final MarqueeSelectionMode data;
}
