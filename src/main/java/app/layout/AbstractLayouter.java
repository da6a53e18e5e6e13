package app.layout;

import app.graph2.ElementSet;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Rect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A layout stage that lays out the graph with its core layouter, with a grid size that
 * subclasses snap positions to, and a step that moves a part of the graph into place.
 */
public abstract class AbstractLayouter extends ChainLink
{
    private double gridSize;

    protected AbstractLayouter(@Nullable Layouter layouter)
    {
        super(layouter);
    }

    /** The core layouter (the next one in the chain). */
    @Nullable
    public Layouter getLayouter()
    {
        // This is the next link in the chain, so setLayouter replaces whatever the chain would run
        // next.
        return getNext();
    }

    public void setLayouter(@Nullable Layouter layouter)
    {
        setNext(layouter);
    }

    /**
     * The grid that positions are snapped to; 0 (the default) for none.
     */
    public double getGridSize()
    {
        return gridSize;
    }

    public void setGridSize(double gridSize)
    {
        // Stored as given, without a check on its range.
        this.gridSize = gridSize;
    }

    @Override
    public void layout(@Nonnull Graph graph)
    {
        // Forwards to layoutGraph, so subclasses change the work by overriding layoutGraph.
        layoutGraph(graph);
    }

    /**
     * Lays out the graph (as it stands: without the nodes and edges that are hidden) with the
     * core layouter.
     */
    public void layoutGraph(@Nonnull Graph graph)
    {
        propagate(graph);
    }

    /**
     * Moves the given nodes, with the bends of the given edges, so that the center of bounds (the
     * box they were laid out in) comes to lie on center.
     */
    protected void layoutLevel(@Nonnull Graph graph, @Nonnull NodeList2 nodes, @Nonnull ElementSet edges, @Nonnull Point center, @Nullable Rect bounds)
    {
        // Without bounds there is no center to move from, so nothing is moved.
        if (bounds == null)
        {
            return;
        }
        // Example: bounds at x 0 with width 100 and center x 200 give dx = 200 - 50 = 150.
        double dx = center.getX() - (bounds.getX() + bounds.getWidth() / 2);
        double dy = center.getY() - (bounds.getY() + bounds.getHeight() / 2);
        for (app.graph2.NodeIterator it = nodes.nodes(); it.hasMore(); it.advance())
        {
            graph.translate(it.node(), dx, dy);
        }
        // Edge points are moved by the same offset, so bends keep their place relative to the
        // nodes.
        for (app.graph2.EdgeIterator it = edges.edges(); it.hasMore(); it.advance())
        {
            PointList points = graph.getPointList(it.edge());
            for (int i = 0; i < points.getCount(); i++)
            {
                Point p = points.getPoint(i);
                points.setPoint(i, p.getX() + dx, p.getY() + dy);
            }
        }
    }
}
