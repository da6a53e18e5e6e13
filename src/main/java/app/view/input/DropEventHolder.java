package app.view.input;

import java.awt.dnd.DropTargetEvent;

import app.util.EventArgs;

/**
 * Holds a drag-and-drop target event.
 *
 * @param <TDropEvent> An instance of {@link DropTargetEvent}.
 */
public class DropEventHolder<TDropEvent extends DropTargetEvent> implements EventArgs
{
    /**
     * Set once by the constructor; the holder stores the event as given and can hold null.
     */
    private TDropEvent event;

    /**
     * Creates a new instance of {@link DropEventHolder}.
     *
     * @param evt The instance of {@link DropTargetEvent} to hold.
     */
    public DropEventHolder(final TDropEvent evt)
    {
        this.event = evt;
    }

    /**
     * Gets the instance of {@code TDropEvent} held by this instance.
     *
     * @return The instance of {@link DropTargetEvent} held by this instance.
     */
    public TDropEvent getEvent()
    {
        return this.event;
    }
}
