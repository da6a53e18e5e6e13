/*
 * Runs the next layout step through a NodeCopier. layout takes the graph's point source, and when
 * a next step is set it builds a copier, lets propagate configure it, then runs it. With no next
 * step it does nothing.
 */
package app.layout;

import app.graph2.PointSource;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Painter extends ChainLink
{
    public Painter()
    {
        this((Layouter) null);
    }

    public Painter(@Nullable Layouter next)
    {
        super((Layouter) null);
        setNext(next);
    }

    @Override
    public void layout(@Nonnull Graph graph)
    {
        renderNode(NodeCopier.sourceOf(graph), graph);
    }

    void renderNode(PointSource pointSource, NodeDataProvider binder)
    {
        if (getNext() != null)
        {
            NodeCopier copier = new NodeCopier(pointSource, binder);
            propagate(copier);
            copier.run();
        }
    }
}
