package app.layout;

import app.graph2.Edge;
import app.graph2.Point;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs the next layouter and then moves the ends of the edges onto the outlines of their nodes,
 * along the edge's end segment, as its LengthenPolicy asks:
 * LENGTHEN moves an end that lies inside its node out to the outline, SHORTEN moves an end that
 * lies outside in to it, ALWAYS does both and NEVER leaves the ends as they are.
 */
public class ProgressiveLayouter extends ChainLink
{
    /**
     * With the default NEVER, layout does nothing beyond the next layouter.
     */
    @Nonnull
    private LengthenPolicy policy = LengthenPolicy.NEVER;

    public ProgressiveLayouter(@Nullable Layouter core)
    {
        super(core);
    }

    public void setPolicy(@Nonnull LengthenPolicy policy)
    {
        this.policy = policy;
    }

    @Override
    public void layout(@Nonnull Graph graph)
    {
        // The next layouter runs first, so the ends are fitted onto the routes it leaves.
        propagate(graph);
        if (policy == LengthenPolicy.NEVER)
        {
            return;
        }
        for (Edge edge : graph.getEdgeArray())
        {
            // Each route is read as having at least two points, since both ends use their
            // neighbouring point.
            Point[] path = graph.getRoute(edge).toArray();
            Point source = adjust(path[0], path[1], graph.getNodeBounds(edge.getSource()), policy);
            Point target = adjust(path[path.length - 1], path[path.length - 2], graph.getNodeBounds(edge.getTarget()), policy);
            graph.setSourcePoint(edge, source);
            graph.setTargetPoint(edge, target);
        }
    }

    /**
     * The point where the line from next through end enters the node's box, if the policy lets the
     * end move there; else end. An end whose line misses the box, or whose next point lies in the
     * box, stays.
     */
    static Point adjust(Point end, Point next, NodeBounds box, LengthenPolicy policy)
    {
        double dx = end.getX() - next.getX();
        double dy = end.getY() - next.getY();
        double enter = 0;
        double leave = Double.POSITIVE_INFINITY;
        // Liang-Barsky clipping of the line next + t*(end - next) against the box, where t = 0 is
        // next and t = 1 is end.
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {next.getX() - box.getX(), box.getX() + box.getWidth() - next.getX(), next.getY() - box.getY(), box.getY() + box.getHeight() - next.getY()};
        for (int i = 0; i < 4; i++)
        {
            if (p[i] == 0)
            {
                if (q[i] < 0)
                {
                    return end;
                }
            }
            else if (p[i] < 0)
            {
                enter = Math.max(enter, q[i] / p[i]);
            }
            else
            {
                leave = Math.min(leave, q[i] / p[i]);
            }
        }
        // enter <= 0 means next lies in or on the box. enter > leave means the line misses it.
        if (enter > leave || enter <= 0)
        {
            return end;
        }
        boolean inside = enter < 1;
        if (inside ? policy == LengthenPolicy.SHORTEN : policy == LengthenPolicy.LENGTHEN)
        {
            return end;
        }
        // With next (0,0), end (10,0) and a box over x 5..15, y -5..5, enter is 0.5 and the end
        // moves to (5,0).
        return new Point(next.getX() + enter * dx, next.getY() + enter * dy);
    }
}
