package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;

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
     * One segment of the route: the coordinate it runs at (y of a horizontal segment, x of a
     * vertical one).
     */
    static final class Segment {
        private final LineSegment line;

        Segment(@Nonnull LineSegment line) {
            this.line = line;
        }

        double coordinate() {
            return line.isHorizontal() ? line.getStart().getY() : line.getStart().getX();
        }
    }

    private final Edge edge;
    private final LineSegment[] segments;
    private final LaneBundle[] bundles;

    Slot(@Nonnull Edge edge, @Nonnull LineSegment[] segments) {
        this.edge = edge;
        this.segments = segments;
        // A laid-out segment becomes a bundle that keeps its place (LaneBundle's segment form).
        this.bundles = new LaneBundle[segments.length];
        for (int i = 0; i < segments.length; i++) {
            bundles[i] = new LaneBundle(edge, i, segments[i]);
        }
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

    int getLevelCount() {
        return bundles.length;
    }

    /**
     * The links through the grid cells; a route given by its laid-out segments has none.
     */
    List<LaneLink> getLinks() {
        return Collections.emptyList();
    }

    Node2 source() {
        return edge.getSource();
    }

    Node2 target() {
        return edge.getTarget();
    }

    Segment segmentAt(int index) {
        return new Segment(segments[index]);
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
