/*
 * Holds three independent switches for a layout step. Snapping and reversed start off, and enabled
 * starts on.
 */
package app.layout;

import javax.annotation.Nonnull;

public class LayoutFlags
{
    private boolean snapping;
    private boolean enabled;
    private boolean reversed;

    public LayoutFlags()
    {
        this.snapping = false;
        this.enabled = true;
        this.reversed = false;
    }

    /**
     * Copies all three values, so later changes to either object do not affect the other.
     */
    public LayoutFlags(@Nonnull LayoutFlags flags)
    {
        this.snapping = flags.isSnapping();
        this.enabled = flags.isEnabled();
        this.reversed = flags.isReversed();
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isSnapping()
    {
        return this.snapping;
    }

    public void setSnapping(boolean snapping)
    {
        this.snapping = snapping;
    }

    public boolean isReversed()
    {
        return this.reversed;
    }

    public void setReversed(boolean reversed)
    {
        this.reversed = reversed;
    }
}
