package app.layout;

import javax.annotation.Nonnull;

/**
 * A step that changes the layout of a whole layout graph in place, such as a compaction of a
 * laid-out graph.
 */
public abstract class LayoutStep
{
    /**
     * The graph is changed in place; nothing is returned.
     */
    public abstract void compact(@Nonnull Graph graph);
}
