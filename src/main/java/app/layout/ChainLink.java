/*
 * Base for layout steps that keep a single following Layouter and pass the graph on to it; the
 * parent and next accessors read and write that same field, so setting one replaces the other.
 */
package app.layout;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ChainLink implements LayoutAlgorithm
{
    private Layouter next;

    public ChainLink()
    {
        this((Layouter)null);
    }

    public ChainLink(@Nullable Layouter next)
    {
        this.next = next;
    }

    @Override
    @Nullable
    public Layouter getNext()
    {
        return next;
    }

    @Override
    public void setNext(@Nullable Layouter next)
    {
        this.next = next;
    }

    @Override
    @Nullable
    public Layouter getParent()
    {
        return next;
    }

    @Override
    public void setParent(@Nullable Layouter parent)
    {
        this.next = parent;
    }

    @Override
    public abstract void layout(Graph graph);

    protected void propagate(@Nonnull Graph graph)
    {
        // With no follower set, the graph stops here and goes no further.
        if(next != null)
        {
            next.layout(graph);
        }
    }

}
