/*
 * Calls propagate, then removes redundant bends from each edge's path. For every edge with bends
 * it builds a list of the source point, the bends and the target point. Near-duplicate points can
 * be dropped first, and then each middle point collinear with its neighbours is dropped, either
 * exactly or after rounding. Bends are written back only when the list shrank.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Point;

import javax.annotation.Nonnull;

public class PolylineSimplifier extends ChainLink
{
    /**
     * Number of decimal places that roundPoint keeps.
     */
    private double precision = 2.0D;
    /**
     * When set, near-duplicate points are removed first, and collinear points where the path turns
     * back are kept.
     */
    private boolean simplifyPoints;
    private static final double EPSILON = 1.0E-6D;

    public PolylineSimplifier()
    {
        super((Layouter)null);
    }

    public double getPrecision()
    {
        return this.precision;
    }

    public void setPrecision(double precision)
    {
        this.precision = precision;
    }

    public boolean isSimplifyPoints()
    {
        return this.simplifyPoints;
    }

    public void setSimplifyPoints(boolean simplifyPoints)
    {
        this.simplifyPoints = simplifyPoints;
    }

    @Override
    public void layout(@Nonnull Graph graph)
    {
        this.propagate(graph);
        EdgeIterator it = graph.edges();

        while (it.hasCurrent())
        {
            Edge result = it.edge();
            PointList points = graph.getPointList(result);
            // Edges without bends are left untouched.
            if (points.getCount() >= 1)
            {
                Guard list = new Guard();
                list.add(graph.getSourcePoint(result));

                int pc;
                for (pc = 0; pc < points.getCount(); ++pc)
                {
                    list.add(points.getPoint(pc));
                }

                list.add(graph.getTargetPoint(result));
                // pc now holds the list size before any removal, so the later comparison tells
                // whether anything was dropped.
                pc = list.size();
                if (this.simplifyPoints)
                {
                    removeCollinear(list);
                }

                ListNode head = list.head();
                Point a = (Point)head.getValue();
                ListNode head2 = head.getPrev();
                Point b = (Point)head2.getValue();

                for (ListNode head3 = head2.getPrev(); head3 != null; head3 = head3.getPrev())
                {
                    Point c = (Point)head3.getValue();
                    // When b is removed, a stays as the anchor, so the next point is tested
                    // against the same a. The first and last nodes are never tested as b, so they
                    // always survive.
                    if (this.isBendPoint(a, b, c))
                    {
                        list.unlink(head2);
                    }
                    else if (this.isBendPoint(this.roundPoint(a), this.roundPoint(b), this.roundPoint(c)))
                    {
                        list.unlink(head2);
                    }
                    else
                    {
                        a = b;
                    }

                    head2 = head3;
                    b = c;
                }

                // Writes the list back only when it shrank, so edges with no removable bend keep
                // their points unchanged.
                if (pc != list.size())
                {
                    // drop the source and target points again before storing the bends
                    list.pollFirst();
                    list.pollLast();
                    graph.setBendPoints(result, list);
                }
            }

            it.advance();
        }

    }

    /**
     * Walks from head() along getPrev and removes each point within EPSILON of the last kept
     * point. The head acts as the first anchor and the tail() node is never removed, so both ends
     * stay. Lists of two or fewer points are left alone.
     */
    private static void removeCollinear(Guard points)
    {
        if (points.size() > 2)
        {
            ListNode head = points.tail();
            ListNode head1 = points.head();
            Point a = (Point)head1.getValue();
            ListNode head2 = head1.getPrev();

            while (head2 != null)
            {
                Point c = (Point)head2.getValue();
                if (!head2.equals(head) && Point.distance(a, c) < EPSILON)
                {
                    points.unlink(head2);
                }
                else
                {
                    a = c;
                }

                head2 = head2.getPrev();
            }

        }
    }

    /**
     * Returns whether b can be removed: it must be collinear with a and c, and when simplifyPoints
     * is on, b must also not be a turning-back point.
     */
    private boolean isBendPoint(Point a, Point b, Point c)
    {
        return Geometry.isCollinear(a, b, c) && (!this.simplifyPoints || this.sameDirection(a, b, c));
    }

    /**
     * Compares the sign patterns of the steps a→b and b→c on each axis. Example: (0,0),(1,0),(2,0)
     * gives true, while (0,0),(2,0),(1,0) gives false, so that b is kept.
     */
    private boolean sameDirection(Point a, Point b, Point c)
    {
        return (a.x > b.x) == (b.x > c.x) && (a.y > b.y) == (b.y > c.y);
    }

    /**
     * Precision 2 gives a factor of 100, so x 1.234 becomes rint(123.4) / 100 = 1.23.
     */
    private Point roundPoint(Point p)
    {
        double exp = Math.pow(10.0D, this.precision);
        double x = Math.rint(p.getX() * exp) / exp;
        double y = Math.rint(p.getY() * exp) / exp;
        return new Point(x, y);
    }
}
