package app.graph.style.node;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.GraphNode;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Sample;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The paths of the polyline edge renderers: the polyline through an edge's bends, and points and
 * directions on it.
 */
final class EdgePaths {

    private EdgePaths() {
    }

    /**
     * The straight segments from the edge's source port through its bends to its target port.
     */
    static Path polyline(final Component2 edge) {
        // One point per bend plus the two ports.
        final Path p = new Path(edge.getChildren().size() + 2);
        // The head's port starts the path and the tail's port ends it, so segment 0 leaves the
        // head.
        p.moveTo(ControlFlags.getPortLocation(edge.getHead()));
        for (GraphNode bend : edge.getChildren()) {
            p.lineTo(bend.getLocation().toDoublePoint());
        }
        p.lineTo(ControlFlags.getPortLocation(edge.getTail()));
        return p;
    }

    /**
     * Points and directions on the polyline of an edge: by segment index and ratio within the
     * segment, or by ratio of the whole length.
     */
    static final class Sampler {
        private final Path path;
        private final List<Point> points = new ArrayList<Point>();

        Sampler(final Path path) {
            this.path = path;
            final Path.Cursor cursor = path.createCursor();
            while (cursor.moveNext()) {
                points.add(cursor.getCurrent());
            }
        }

        /** The number of segments. */
        int count() {
            // An empty path gives zero segments, not minus one.
            return Math.max(points.size() - 1, 0);
        }

        /** The point at the ratio of the whole length and the direction there. */
        @Nullable
        Sample sampleAtX(final double ratio) {
            // The ratio is of the whole length, not of one segment. A path without segments gives
            // null instead of being split.
            return count() > 0 ? path.splitAt(ratio) : null;
        }

        /** The point at the ratio within the given segment and the segment's unit direction. */
        @Nullable
        Sample sampleAt(final int index, final double ratio) {
            // An index outside the segments gives null rather than throwing.
            if (index < 0 || index >= count()) return null;
            final Point p0 = points.get(index);
            final Point p1 = points.get(index + 1);
            final double dx = p1.x - p0.x;
            final double dy = p1.y - p0.y;
            final double length = Math.sqrt(dx * dx + dy * dy);
            // A zero-length segment gets the direction (1, 0) to avoid dividing by zero. From
            // (0,0) to (3,4) the length is 5 and the direction (0.6, 0.8), and ratio 0.5 gives
            // (1.5, 2).
            final Point direction = length > 0 ? new Point(dx / length, dy / length) : new Point(1, 0);
            // The ratio is not clamped. Values outside 0..1 give points on the segment's line
            // beyond its ends.
            return new Sample(new Point(p0.x + ratio * dx, p0.y + ratio * dy), direction);
        }
    }
}
