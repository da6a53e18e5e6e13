package app.layout;

import app.graph2.Accessors;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.Shape2;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for layout graphs.
 */
public final class GraphUtils
{
    private GraphUtils()
    {
    }

    /**
     * Removes the bends of the edge; with resetPorts, its end points are also moved to the
     * centers of their nodes.
     */
    public static void resetPath(@Nonnull Graph graph, @Nonnull Edge edge, boolean resetPorts)
    {
        // Only the bends go; the end offsets stay unless resetPorts is set.
        graph.getPointList(edge).clear();
        if (resetPorts)
        {
            // An offset of (0, 0) puts the end at the node's center, as computePath reads it.
            graph.setSourceOffset(edge, new Point(0, 0));
            graph.setTargetOffset(edge, new Point(0, 0));
        }
    }

    /**
     * Turns the edge layout around: source and target points trade places and the bends run the
     * other way.
     */
    public static void reverseEdgeLayout(@Nonnull PointList layout)
    {
        // The source offset is held so the swap does not lose it.
        Point source = layout.getSourceOffset();
        layout.setSourceOffset(layout.getTargetOffset());
        layout.setTargetOffset(source);
        int n = layout.getCount();
        // All bends are read before any is written, so writing does not overwrite points not yet
        // read; [a, b, c] becomes [c, b, a].
        Point[] bends = new Point[n];
        for (int i = 0; i < n; i++)
        {
            bends[i] = layout.getPoint(n - 1 - i);
        }
        for (int i = 0; i < n; i++)
        {
            layout.setPoint(i, bends[i].getX(), bends[i].getY());
        }
    }

    /**
     * Moves the given nodes by (dx, dy), together with the bends of the edges between them.
     */
    public static void translateNodes(@Nonnull Graph graph, @Nonnull NodeIterator nodes, double dx, double dy)
    {
        // The moved nodes are collected so that each edge can be tested for both ends.
        Set<Node2> moved = new HashSet<>();
        for (; nodes.hasMore(); nodes.advance())
        {
            Node2 node = nodes.current2();
            moved.add(node);
            graph.translate(node, dx, dy);
        }
        // Every edge of the graph is checked; edges with only one moved end keep their bends where
        // they are.
        for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance())
        {
            Edge edge = it.currentEdge();
            if (moved.contains(edge.getSource()) && moved.contains(edge.getTarget()))
            {
                PointList points = graph.getPointList(edge);
                for (int i = 0; i < points.getCount(); i++)
                {
                    Point p = points.getPoint(i);
                    points.setPoint(i, p.getX() + dx, p.getY() + dy);
                }
            }
        }
    }

    /**
     * Moves all nodes, and with withEdges the bends of the edges too, so that the bounding box of
     * the nodes (with withEdges, of the edge routes too) starts at (0, 0).
     */
    public static void normalize(@Nonnull Graph graph, boolean withEdges)
    {
        // An empty graph has no box and stays as it is.
        if (graph.isEmpty())
        {
            return;
        }
        // Without withEdges an empty edge set is passed, so only node boxes count.
        Rectangle2 box = collectBounds(graph, graph.nodeCursor(), withEdges ? graph.edgeIterator() : new ElementSet().edges(), false);
        if (withEdges)
        {
            // Moving all nodes also moves the bends of every edge between them; a box starting at
            // (-20, 15) moves everything by (20, -15).
            translateNodes(graph, graph.nodeIterator(), -box.getX(), -box.getY());
            return;
        }
        // Here the bends are left where they are.
        for (Node2 node : graph.getNodeArray())
        {
            graph.translate(node, -box.getX(), -box.getY());
        }
    }

    /**
     * The bounding box of the given nodes and of the routes of the given edges; with labels, the
     * boxes of their labels too. With nothing in it, the box is (0, 0, -1, -1).
     */
    /** The bounding box of the given nodes alone. */
    @Nonnull
    public static Rectangle2 boundsOf(@Nonnull Graph graph, @Nonnull Cursor2 nodes)
    {
        return collectBounds(graph, nodes, new app.graph2.ElementSet().newIterator(), false);
    }

    @Nonnull
    public static Rectangle2 collectBounds(@Nonnull Graph graph, @Nonnull Cursor2 nodes, @Nonnull EdgeIterator edges, boolean labels)
    {
        // Null until the first element, so the box does not take in the origin.
        Rectangle2 result = null;
        for (; nodes.hasMore(); nodes.advance())
        {
            Node2 node = (Node2) nodes.current();
            NodeBounds b = graph.getNodeBounds(node);
            result = include(result, b.getX(), b.getY(), b.getWidth(), b.getHeight());
            if (labels)
            {
                for (EdgeRoute label : graph.getPorts(node))
                {
                    Rect r = label.getBox().getBoundingBox();
                    result = include(result, r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());
                }
            }
        }
        for (; edges.hasMore(); edges.advance())
        {
            Edge edge = edges.currentEdge();
            // The route includes both end points as well as the bends.
            Point[] route = graph.getRoute(edge).toArray();
            for (Point p : route)
            {
                // Route points count as boxes of size zero.
                result = include(result, p.getX(), p.getY(), 0, 0);
            }
            if (labels)
            {
                for (SpanProvider label : graph.getLabels(edge))
                {
                    Rect r = label.getBox().getBoundingBox();
                    result = include(result, r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());
                }
            }
        }
        // A negative width marks the box as empty.
        return result != null ? result : new Rectangle2(0, 0, -1, -1);
    }

    private static Rectangle2 include(Rectangle2 box, double x, double y, double w, double h)
    {
        if (box == null)
        {
            return new Rectangle2(x, y, w, h);
        }
        box.unionWith(new Rectangle2(x, y, w, h));
        return box;
    }

    /**
     * Gives the box the anchor, size and up vector of the other box.
     */
    public static void setFrom(@Nonnull Shape2 box, @Nonnull Shape2 other)
    {
        box.setSize(other.getWidth(), other.getHeight());
        box.setUpVector(other.getUpX(), other.getUpY());
        // The anchor is set last, so it ends equal to the other box's anchor even if the earlier
        // setters move it.
        box.setAnchor(other.getAnchorX(), other.getAnchorY());
    }

    /**
     * The visible route of an edge as a path: the route from the source point (the center of the
     * source node moved by the layout's source offset) over the bends to the target point, clipped
     * at the borders of the two node boxes, each widened by margin on every side. The path starts
     * where the route leaves the source box and ends where it enters the target box; it is empty
     * when the route never leaves one of the boxes.
     */
    @Nonnull
    public static PointPath computePath(@Nonnull PointList layout, @Nonnull NodeBounds source, @Nonnull NodeBounds target, double margin)
    {
        // Two extra slots hold the end points ahead of and after the bends.
        Point[] points = new Point[layout.getCount() + 2];
        points[0] = new Point(source.getX() + source.getWidth() / 2 + layout.getSourceOffset().getX(),
            source.getY() + source.getHeight() / 2 + layout.getSourceOffset().getY());
        for (int i = 0; i < layout.getCount(); i++)
        {
            points[i + 1] = layout.getPoint(i);
        }
        points[points.length - 1] = new Point(target.getX() + target.getWidth() / 2 + layout.getTargetOffset().getX(),
            target.getY() + target.getHeight() / 2 + layout.getTargetOffset().getY());
        // Each box array holds {minX, minY, maxX, maxY}.
        double[] from = {source.getX() - margin, source.getY() - margin,
            source.getX() + source.getWidth() + margin, source.getY() + source.getHeight() + margin};
        double[] to = {target.getX() - margin, target.getY() - margin,
            target.getX() + target.getWidth() + margin, target.getY() + target.getHeight() + margin};
        return clip(points, from, to);
    }

    /**
     * The part of the route from where it leaves the box from to where it enters the box to (empty
     * when it never leaves from), as {@link #computePath} clips an edge route at its node boxes.
     */
    @Nonnull
    public static PointPath trimRoute(@Nonnull PointPath route, @Nonnull Rect from, @Nonnull Rect to)
    {
        return clip(route.toArray(), new double[] {from.getMinX(), from.getMinY(), from.getMaxX(), from.getMaxY()},
            new double[] {to.getMinX(), to.getMinY(), to.getMaxX(), to.getMaxY()});
    }

    /** The points from where they leave the box from to where they enter the box to. */
    private static PointPath clip(Point[] points, double[] from, double[] to)
    {
        // The route leaves the source box before points[first] and enters the target box after
        // points[last].
        int first = 0;
        // first becomes the index of the first point outside the source box.
        while (first < points.length && inside(points[first], from))
        {
            first++;
        }
        int last = points.length - 1;
        // last becomes the index of the last point outside the target box.
        while (last >= 0 && inside(points[last], to))
        {
            last--;
        }
        // When first equals last + 1, no point lies between the boxes and the path is just the two
        // crossing points.
        if (first == points.length || last < 0 || first > last + 1)
        {
            return new PointPath();
        }
        java.util.List<Point> result = new java.util.ArrayList<>();
        if (first > 0)
        {
            // The crossing is computed from the last point inside the source box towards the first
            // point outside it.
            result.add(exit(points[first - 1], points[first], from));
        }
        for (int i = first; i <= last; i++)
        {
            result.add(points[i]);
        }
        if (last < points.length - 1)
        {
            // The crossing is computed from the first point inside the target box back towards the
            // last point outside it.
            result.add(exit(points[last + 1], points[last], to));
        }
        return new PointPath(result.toArray(new Point[0]));
    }

    private static boolean inside(Point p, double[] box)
    {
        // Points on the border count as inside.
        return p.getX() >= box[0] && p.getX() <= box[2] && p.getY() >= box[1] && p.getY() <= box[3];
    }

    /** Where the segment from a point in the box towards the other point leaves the box. */
    private static Point exit(Point in, Point out, double[] box)
    {
        double dx = out.getX() - in.getX();
        double dy = out.getY() - in.getY();
        // t starts at 1 so the result never goes past the outer point.
        double t = 1;
        if (dx > 0)
        {
            t = Math.min(t, (box[2] - in.getX()) / dx);
        }
        else if (dx < 0)
        {
            t = Math.min(t, (box[0] - in.getX()) / dx);
        }
        if (dy > 0)
        {
            t = Math.min(t, (box[3] - in.getY()) / dy);
        }
        else if (dy < 0)
        {
            t = Math.min(t, (box[1] - in.getY()) / dy);
        }
        // Example: from (0, 0) towards (10, 5) with a box max of (4, 4) gives t = min(0.4, 0.8),
        // which is the point (4, 2).
        return new Point(in.getX() + dx * t, in.getY() + dy * t);
    }

    /**
     * Turns the box so that its text runs at the given angle (radians, clockwise from the x axis);
     * its anchor stays.
     */
    public static void setRotation(@Nonnull Shape2 box, double angle)
    {
        // Angle 0 gives the up vector (0, -1), an upright box; angle π/2 gives (1, 0).
        box.setUpVector(Math.sin(angle), -Math.cos(angle));
    }

    /**
     * The distance between the rectangle and the bounding box of the label; 0 when they overlap.
     */
    public static double distanceToLabel(@Nonnull Rect box, @Nonnull Shape2 label)
    {
        return box.distanceTo(label.getBoundingBox());
    }

    /**
     * Writes the box to the error stream (the debug output of the label placers).
     */
    public static void drawDebug(@Nonnull Shape2 box)
    {
        System.err.println("label box: " + box);
    }

    /**
     * A copy of the box, moved by (dx, dy).
     */
    @Nonnull
    public static Shape2 offsetBy(@Nonnull Shape2 box, double dx, double dy)
    {
        // The box is copied, so the given box stays where it is.
        Shape2 result = new Shape2(box);
        result.translate(dx, dy);
        return result;
    }

    /**
     * Turns a box whose up vector points downwards by half a turn about its center, so that its
     * text reads upright.
     */
    public static void turnUpright(@Nonnull Shape2 box)
    {
        // A positive y part of the up vector means the text is upside down; the center is saved so
        // the flip keeps the box in place.
        if (box.getUpY() > 0)
        {
            Point center = box.getCenter();
            box.setUpVector(-box.getUpX(), -box.getUpY());
            box.setCenter(center.getX(), center.getY());
        }
    }

    /**
     * Moves the box so that its anchor lies on whole coordinates.
     */
    public static void snapToGrid(@Nonnull Shape2 box)
    {
        // Math.rint rounds halves to even, so 2.5 becomes 2 and 3.5 becomes 4.
        box.setAnchor(Math.rint(box.getAnchorX()), Math.rint(box.getAnchorY()));
    }

    /**
     * Removes the bends of every edge; with resetPorts, also moves all end points to the node
     * centers.
     */
    public static void resetPaths(@Nonnull Graph graph, boolean resetPorts)
    {
        for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance())
        {
            resetPath(graph, it.currentEdge(), resetPorts);
        }
    }

    /**
     * The graph's sizing and placement helper (its port manager, created on first use).
     */
    @Nonnull
    public static EdgeRouter getEdgeRouter(@Nonnull Graph graph)
    {
        return graph.getPortManager();
    }

    /**
     * Whether every edge that the filter accepts (every edge when it is null) has only horizontal
     * and vertical segments on its route, within 0.001; a route of just its two end points counts
     * when they share x or y.
     */
    public static boolean isOrthogonal(@Nonnull Graph graph, @Nullable Reader filter)
    {
        for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance())
        {
            Edge edge = it.currentEdge();
            // A null filter takes every edge.
            if (filter != null && !filter.readBoolean(edge))
            {
                continue;
            }
            Point[] points = graph.getRoute(edge).toArray();
            for (int i = 1; i < points.length; i++)
            {
                // A segment fails only when it is off by more than 0.001 in both x and y.
                if (Math.abs(points[i].getX() - points[i - 1].getX()) > 0.001
                    && Math.abs(points[i].getY() - points[i - 1].getY()) > 0.001)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether the box has a coordinate, size or direction that is not a number, or a negative
     * size.
     */
    public static boolean isInvalid(@Nonnull Shape2 box)
    {
        // Infinite values are not rejected; only NaN and negative sizes are.
        return Double.isNaN(box.getAnchorX()) || Double.isNaN(box.getAnchorY())
            || Double.isNaN(box.getWidth()) || Double.isNaN(box.getHeight())
            || Double.isNaN(box.getUpX()) || Double.isNaN(box.getUpY())
            || box.getWidth() < 0 || box.getHeight() < 0;
    }

    /** The graph data under which {@link #setDirty} marks a graph whose layout changed. */
    public static final Object DIRTY_KEY = "GraphUtils.DIRTY";

    /** Marks the graph's layout as changed (or not) in its data under {@link #DIRTY_KEY}. */
    public static void setDirty(@Nonnull Graph graph, boolean dirty)
    {
        // A constant reader, so every element of the graph reads the same flag.
        graph.addDataProvider(DIRTY_KEY, Accessors.constant(Boolean.valueOf(dirty)));
    }

    /**
     * Takes the labels off their edge through the graph's edge router, one by one.
     */
    public static void disposeLabels(@Nonnull Graph.EdgeLabels labels)
    {
        EdgeRouter router = getEdgeRouter(labels.graph);
        SpanProvider[] all = labels.graph.getLabels(labels.edge);
        for (int i = 0; i < all.length; i++)
        {
            router.setOffset(labels.edge, all[i]);
        }
    }
}
