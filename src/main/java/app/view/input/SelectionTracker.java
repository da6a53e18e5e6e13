/*
 * Keeps at most one ItemFlags, looked up from the tool context of the given holder, and forwards
 * refresh, detach and release calls to it. The attach method must run first, since the other three
 * methods do nothing while no ItemFlags is held.
 */
package app.view.input;

class SelectionTracker
{
    private ItemFlags active;

    public final void attach(final Object owner, final ContextHolder context)
    {
        final ToolContext sheet = context.getContext();
        boolean localFlag = FeatureFlags.isTraversalGuardOn();
        final ItemFlags marquee = sheet.lookup(ItemFlags.class);
        // A disabled ItemFlags, or one in a drag already, is never attached.
        if (marquee != null && marquee.isEnabled() && !marquee.isActive())
        {
            this.active = marquee;
            this.active.attach(sheet);

            if (localFlag)
            {
                return;
            }
        }
        this.active = null;
    }

    public final void refresh(final Object owner, final ContextHolder context)
    {
        // Null before attach stores an ItemFlags, and again after detach or release, so these
        // calls are harmless when made out of order.
        if (this.active == null)
        {
            return;
        }

        this.active.refresh();
    }

    public final void detach(final Object owner, final ContextHolder context)
    {
        if (this.active == null)
        {
            return;
        }

        this.active.detach();
        // Cleared so a repeated detach or release cannot reach the same ItemFlags twice.
        this.active = null;
    }

    public final void release(final Object owner, final ContextHolder context)
    {
        if (this.active == null)
        {
            return;
        }

        this.active.release();
        this.active = null;
    }
}
