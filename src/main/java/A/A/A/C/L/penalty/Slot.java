package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;
import app.layout.Alignment;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The route of an edge as its segments, and the links of a path found by the search. Each segment
 * is one level of the route: its bundle ({@link LaneBundle}) is what the segment distribution
 * groups and places.
 */
class Slot {

    /**
     * One segment of the route: the direction it runs in, the coordinate it runs at (y of a
     * horizontal segment, x of a vertical one) and its range along the direction.
     */
    static final class Segment {
        private final LineSegment line;
        private final int index;

        Segment(@Nonnull LineSegment line, int index) {
            this.line = line;
            this.index = index;
        }

        double coordinate() {
            // The start point gives the coordinate; this holds only for axis-aligned segments,
            // where start and end share it.
            return line.isHorizontal() ? line.getStart().getY() : line.getStart().getX();
        }

        double getPosition() {
            return coordinate();
        }

        Alignment getDirection() {
            return ImageState.directionOf(line);
        }

        Interval getRange() {
            // The range runs from start to end in route order, so its first bound can be the
            // larger.
            return line.isHorizontal()
                ? new Interval(line.getStart().getX(), line.getEnd().getX())
                : new Interval(line.getStart().getY(), line.getEnd().getY());
        }
    }

    private final Edge edge;
    private final LineSegment[] segments;
    /**
     * The polyline router's state for each bend (bend i joins segments i and i + 1): the grid
     * cells the bend lies in (the room its corner cut may take), null where the route has no grid.
     */
    final Constraint[] lowerConstraints;
    final Constraint[] upperConstraints;
    /**
     * The stored spacings of the bends of an aligned route, in bend order; no file stores any yet.
     */
    List<Number> spacings;
    private List<Object> fixedPoints;
    private ArrayList<Object> extraPoints;
    private final LaneBundle[] bundles;
    /**
     * The path through the grid cells that the route takes, null where the route has no grid.
     */
    final Bucket bucket;

    Slot(@Nonnull Edge edge, @Nonnull LineSegment[] segments) {
        this(edge, segments, (Bucket) null);
    }

    /**
     * The edge's route as it is laid out in the context's graph, with its path through the grid.
     */
    Slot(@Nonnull Edge edge, @Nonnull SearchContext context) {
        // With no lengths given, the path costs 0.
        this(edge, Settings.computeSegments(edge, context.getGraph()), Collections.emptyList(), context);
    }

    /**
     * The given route of the edge, with its path through the context's grid; the path costs the
     * given segment lengths.
     */
    Slot(@Nonnull Edge edge, @Nonnull LineSegment[] segments, @Nonnull List lengths,
         @Nonnull SearchContext context) {
        this(edge, segments, trace(edge, segments, lengths, context.getConfig().getRoutingState()));
        LineLayout grid = context.getConfig().getRoutingState();
        // a bend's cell is the one on the inner side of its corner, where a cut of the corner runs
        for (int i = 0; i + 1 < segments.length && grid != null && grid.getBounds() != null; i++) {
            Point bend = segments[i].getEnd();
            Point before = segments[i].getStart();
            Point after = segments[i + 1].getEnd();
            // The bend's cell is probed half a unit inside the corner. For a bend at (10,10)
            // reached from (0,10) and left towards (10,20), x = 10 + 0.5·(−1 + 0) = 9.5 and y = 10
            // + 0.5·(0 + 1) = 10.5.
            double x = bend.getX() + 0.5 * (Math.signum(before.getX() - bend.getX()) + Math.signum(after.getX() - bend.getX()));
            double y = bend.getY() + 0.5 * (Math.signum(before.getY() - bend.getY()) + Math.signum(after.getY() - bend.getY()));
            for (Object item : grid.listLanesIn(new Rect(x, y, 0, 0))) {
                Constraint cell = (Constraint) item;
                // Where several listed cells hold the probe point, the last one wins; both bounds
                // arrays get that same cell.
                if (cell.getMinX() <= x && x <= cell.getMaxX() && cell.getMinY() <= y && y <= cell.getMaxY()) {
                    lowerConstraints[i] = cell;
                    upperConstraints[i] = cell;
                }
            }
        }
    }

    /**
     * The route that the search found: its segments run through the cells of the path.
     */
    Slot(@Nonnull Edge edge, @Nonnull Bucket bucket, @Nonnull SearchContext context) {
        this(edge, segmentsOf(edge, bucket, context.getGraph()), bucket);
    }

    private Slot(@Nonnull Edge edge, @Nonnull LineSegment[] segments, @Nullable Bucket bucket) {
        this.edge = edge;
        this.segments = segments;
        // A laid-out segment becomes a bundle that keeps its place (LaneBundle's segment form).
        this.bundles = new LaneBundle[segments.length];
        for (int i = 0; i < segments.length; i++) {
            // The bundles are made once here, and later changes to the end points do not rebuild
            // them.
            bundles[i] = new LaneBundle(edge, i, segments[i]);
        }
        this.bucket = bucket;
        // A route of no segments gets empty bend arrays instead of a negative array size.
        int bends = Math.max(0, segments.length - 1);
        this.lowerConstraints = new Constraint[bends];
        this.upperConstraints = new Constraint[bends];
    }

    private static LineSegment[] segmentsOf(Edge edge, Bucket bucket, Graph graph) {
        // An empty path yields an empty route, since getNode(size − 1) would otherwise be out of
        // range.
        if (bucket.size() == 0) {
            return new LineSegment[0];
        }
        Guard points = Settings.routeThrough(bucket.getNode(bucket.size() - 1),
            graph.getBounds(edge.getSource()), graph.getBounds(edge.getTarget()));
        List<LineSegment> segments = new ArrayList<>();
        // Each pair of consecutive points makes one segment, so n points give n − 1 segments and a
        // single point gives none.
        Point previous = null;
        for (Object value : points) {
            Point point = (Point) value;
            if (previous != null) {
                segments.add(new LineSegment(previous, point));
            }
            previous = point;
        }
        return segments.toArray(new LineSegment[segments.size()]);
    }

    /**
     * The path of the route through the grid: each segment cut into its pieces (chains) in the
     * cells it runs through, in its direction; the path costs the sum of the lengths.
     */
    @Nullable
    private static Bucket trace(Edge edge, LineSegment[] segments, List lengths, LineLayout grid) {
        if (grid == null || grid.getBounds() == null || segments.length == 0) {
            return null;
        }
        ArrayList chains = new ArrayList();
        for (int i = 0; i < segments.length; i++) {
            LineSegment line = segments[i];
            // A single diagonal segment makes the whole route have no grid path, not a partial
            // one.
            if (!line.isHorizontal() && !line.isVertical()) {
                return null;
            }
            Alignment direction = ImageState.directionOf(line);
            boolean horizontal = line.isHorizontal();
            double across = horizontal ? line.getStart().getY() : line.getStart().getX();
            double from = horizontal ? line.getStart().getX() : line.getStart().getY();
            double to = horizontal ? line.getEnd().getX() : line.getEnd().getY();
            Rect box = new Rect(Math.min(line.getStart().getX(), line.getEnd().getX()),
                Math.min(line.getStart().getY(), line.getEnd().getY()),
                Math.abs(line.getEnd().getX() - line.getStart().getX()),
                Math.abs(line.getEnd().getY() - line.getStart().getY()));
            List<Constraint> cells = new ArrayList<>();
            for (Object item : grid.listLanesIn(box)) {
                Constraint cell = (Constraint) item;
                double low = horizontal ? cell.getMinY() : cell.getMinX();
                double high = horizontal ? cell.getMaxY() : cell.getMaxX();
                double min = horizontal ? cell.getMinX() : cell.getMinY();
                double max = horizontal ? cell.getMaxX() : cell.getMaxY();
                // a segment on a border runs in the cell after it; a piece of no length is left
                // out unless the whole segment has none
                boolean inRow = low <= across && (across < high || high >= (horizontal
                    ? grid.getBounds().getMaxY() : grid.getBounds().getMaxX()));
                // The overlap is measured the same way whichever way the segment runs. For from 5,
                // to 15 and a cell spanning 10..20, it is min(20,15) − max(10,5) = 5.
                double overlap = Math.min(max, Math.max(from, to)) - Math.max(min, Math.min(from, to));
                // A segment of no length takes only the first in-row cell in listing order.
                if (inRow && (overlap > 1e-6 || (from == to && cells.isEmpty()))) {
                    cells.add(cell);
                }
            }
            // A segment of no length counts as forward.
            final boolean forward = to >= from;
            final boolean alongX = horizontal;
            // The cells are sorted so that the chains follow the direction of travel, reversed for
            // a segment running backwards.
            cells.sort((a, b) -> {
                double pa = alongX ? a.getMinX() : a.getMinY();
                double pb = alongX ? b.getMinX() : b.getMinY();
                return forward ? Double.compare(pa, pb) : Double.compare(pb, pa);
            });
            for (Constraint cell : cells) {
                double min = horizontal ? cell.getMinX() : cell.getMinY();
                double max = horizontal ? cell.getMaxX() : cell.getMaxY();
                // The entry and exit are clipped to the segment. Running back from 15 to 5 through
                // a cell spanning 10..20 gives enter 15 and exit 10.
                double enter = forward ? Math.max(min, from) : Math.min(max, from);
                double exit = forward ? Math.min(max, to) : Math.max(min, to);
                chains.add(new Chain(edge, i, direction, new Interval(across, across),
                    new Interval(enter, enter), new Interval(exit, exit), cell));
            }
        }
        if (chains.isEmpty()) {
            return null;
        }
        // The path is built once only to be rebuilt with the cost. Every entry of lengths must be
        // a Number, and the cost is their sum, not the geometric length of the route.
        Bucket path = new Bucket(edge, chains);
        double cost = 0.0;
        for (Object length : lengths) {
            cost += ((Number) length).doubleValue();
        }
        return new Bucket(path.getNodes(), cost);
    }

    Edge getEdge() {
        return edge;
    }

    /**
     * The bundle of the segment at the given level (segment index along the route).
     */
    LaneBundle getBundle(int level) {
        return bundles[level];
    }

    /**
     * The bundle of the segment before the given one on the route, null for the first or one
     * not on the route.
     */
    @Nullable
    LaneBundle before(@Nonnull LaneBundle bundle) {
        // The lookup is by identity, so a bundle equal to but not the same as one of this route's
        // bundles is not found.
        int index = indexOf(bundle);
        return index > 0 ? bundles[index - 1] : null;
    }

    /**
     * The bundle of the segment after the given one on the route, null for the last or one not
     * on the route.
     */
    @Nullable
    LaneBundle after(@Nonnull LaneBundle bundle) {
        int index = indexOf(bundle);
        return index >= 0 && index < bundles.length - 1 ? bundles[index + 1] : null;
    }

    private int indexOf(LaneBundle bundle) {
        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i] == bundle) {
                return i;
            }
        }
        return -1;
    }

    int getLevelCount() {
        return bundles.length;
    }

    /**
     * The links through the grid cells; a route given by its laid-out segments has none.
     */
    List<LaneLink> getLinks() {
        return Collections.emptyList();
    }

    /**
     * The link of the expansion where it lies on the route's path through the grid, else null.
     */
    @Nullable
    LaneLink getLink(@Nonnull Expansion expansion) {
        // The expansion's link is returned only when the expansion lies on this route's path.
        return bucket != null && bucket.indexOf(expansion) >= 0 ? expansion.getLink() : null;
    }

    Node2 source() {
        return edge.getSource();
    }

    Node2 target() {
        return edge.getTarget();
    }

    Segment segmentAt(int index) {
        // Each call makes a new Segment, so two calls never give the same object.
        return new Segment(segments[index], index);
    }

    /**
     * The points where the segments of the route start: the source point, then the bends (point
     * i starts the segment of bundle i).
     */
    List<Point> points() {
        // The end of the last segment is not included, so there are as many points as segments.
        List<Point> points = new ArrayList<>();
        for (LineSegment segment : segments) {
            points.add(segment.getStart());
        }
        return points;
    }

    int pointCount() {
        return segments.length;
    }

    LineSegment[] getSegments() {
        return segments;
    }

    /**
     * Moves the start of the route (its first segment's start) to the point.
     */
    void setSourcePoint(Point point) {
        // A route with no segments ignores the new point.
        if (segments.length > 0) {
            // With a single segment, setting the source and then the target keeps both changes,
            // since each setter reads the current entry.
            segments[0] = new LineSegment(point, segments[0].getEnd());
        }
    }

    /**
     * Moves the end of the route (its last segment's end) to the point.
     */
    void setTargetPoint(Point point) {
        if (segments.length > 0) {
            int last = segments.length - 1;
            segments[last] = new LineSegment(segments[last].getStart(), point);
        }
    }

    /**
     * Points the route keeps clear of its corner cuts, null for none.
     */
    List<Object> getFixedPoints() {
        return fixedPoints;
    }

    void setFixedPoints(List<Point> points) {
        // The list is copied, so later changes to the caller's list do not reach the route.
        this.fixedPoints = new ArrayList<Object>(points);
    }

    /**
     * Further points to keep clear, null for none; no file adds any yet.
     */
    ArrayList<Object> getExtraPoints() {
        return extraPoints;
    }

    int getSegmentCount() {
        return segments.length;
    }

    /**
     * The segment at the index, null past the last one.
     */
    @Nullable
    Segment getSegment(int index) {
        return index >= 0 && index < segments.length ? segmentAt(index) : null;
    }

    @Nullable
    Segment nextSegment(@Nonnull Segment segment) {
        return getSegment(segment.index + 1);
    }

    /**
     * The links of the path's expansions, in path order; each also goes to out where out is
     * given.
     */
    static LaneLink[] collectLinks(@Nonnull Bucket path, @Nonnull SearchState state,
                                   @Nullable ClosedSet tracker, @Nullable List<Object> out) {
        List<LaneLink> links = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            LaneLink link = path.getNode(i).getLink();
            // Expansions without a link are skipped, so the array can be shorter than the path.
            if (link != null) {
                links.add(link);
                if (out != null) {
                    out.add(link);
                }
            }
        }
        return links.toArray(new LaneLink[links.size()]);
    }
}
