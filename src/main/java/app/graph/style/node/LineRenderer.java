/*
 * Turns an edge's head port, bend children and tail port into a polyline outline and answers hit
 * tests against it, reading arrow styles, colour and hit tolerance from an EndpointStyle. Loops
 * and coincident ports with at most one child take buildPath(false) instead of the polyline. For
 * them, a HitTester lookup is wrapped in a SegmentPainter that may insert bends before delegating.
 * After each layout a sampler over the outline is rebuilt, and the sampling methods and getCount
 * read it, so they depend on updateLayout having run.
 */
package app.graph.style.node;

import app.binding.style.ShapeRendererBase;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.Node2;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.Sample;
import app.util.ListEnumerable;
import app.util.Stream2;
import app.view.Colour;
import app.view.Viewport;
import app.view.input.HitTester;
import app.view.input.ItemFlags;
import app.view.input.SegmentChooser;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Renders an edge path styled by an {@link EndpointStyle}. */
public class LineRenderer extends ShapeRendererBase<EndpointStyle> {

    public LineRenderer() {
        super(EndpointStyle.class);
    }

    @Override
    protected Path buildBaseShape() {
        final ListEnumerable children = getScene().getChildren();
        final boolean selfLoop = isSimpleSegment();
        if (selfLoop) return buildPath(false);
        // Capacity is one point per child plus the two ports; three bends give five points.
        final Path p = new Path(children.size() + 2);
        p.moveTo(ControlFlags.getPortLocation(getScene().getHead()));
        // Both branches add the child locations in list order; below six children they are read by
        // index, otherwise through the iterator.
        if (children.size() < 6) {
            for (int i = 0; i < children.size(); i++) {
                final GraphNode child = (GraphNode) children.getAt(i);
                p.lineTo(child.getLocation().toDoublePoint());
            }
        } else {
            for (Object aChildren : children) {
                final GraphNode child = (GraphNode) aChildren;
                p.lineTo(child.getLocation().toDoublePoint());
            }
        }
        p.lineTo(ControlFlags.getPortLocation(getScene().getTail()));
        return p;
    }

    private boolean isSimpleSegment() {
        // True for a self-loop or for a Node2-owned head whose port location equals the tail's,
        // and only while fewer than two children exist; a loop with one bend qualifies, one with
        // two does not.
        return ((getScene().getHead() == getScene().getTail()) ||
                ((getScene().getHead().getOwner() instanceof Node2 &&
                        ControlFlags.getPortLocation(getScene().getHead()).equals(ControlFlags.getPortLocation(getScene().getTail()))))) &&
                getScene().getChildren().size() < 2;
    }

    @Override
    public <TLookup> TLookup lookup(final Class<TLookup> key) {
        // Only a HitTester request on a simple segment is wrapped; the unchecked cast holds
        // because the key is then HitTester.class.
        if (key == HitTester.class && isSimpleSegment()) {
            final HitTester r = super.lookup(HitTester.class);
            return (TLookup) new SegmentPainter(this, r);
        }
        return super.lookup(key);
    }

    @Override
    protected double getInset() {
        return getStyle().getLength();
    }

    @Override
    protected Colour getStrokeSpec() {
        return getStyle().getFill();
    }

    @Override
    protected Arrow getPlacementB() {
        return getStyle().getStartStyle();
    }

    @Override
    protected Arrow getPlacementA() {
        return getStyle().getEndStyle();
    }

    /** Gets a value at the specified x value. */
    @Override
    @Nullable
    public Sample createShape(final double x) {
        if (this.sampler != null) return this.sampler.sampleAtX(x);
        return null;
    }

    @Override
    @Nullable
    public Sample createShapeFor(final int index, final double parameter) {
        if (this.sampler != null) return this.sampler.sampleAt(index, parameter);
        return null;
    }

    @Override
    public boolean accepts(final Viewport canvas, @Nonnull Bounds test) {
        final Endpoint2 head = getScene().getHead();
        final Endpoint2 tail = getScene().getTail();
        // With either arrow placement non-null the test rectangle is inflated by 7.0 before all
        // later checks.
        if (getPlacementA() != null || getPlacementB() != null) test = test.inflate(7.0);
        // The segment walk applies only when head and tail differ and have different owners; other
        // cases fall through to the base test.
        if (head != tail && head.getOwner() != tail.getOwner()) {
            Point s = ControlFlags.getPortLocation(head);
            if (test.containsPoint(s)) return true;
            double xw = s.x;
            double yw = s.y;
            // The tolerance is the style's length; for a test of minX 10 and width 20 with length
            // 2, tx becomes 8 and tw 24.
            double tol = this.getInset();
            // Test rectangle grown by the tolerance on every side
            final double tx = test.minX - tol;
            final double ty = test.minY - tol;
            final double tw = test.width + tol + tol;
            final double th = test.height + tol + tol;
            double nextX;
            double nextY;
            final ListEnumerable children = getScene().getChildren();
            if (children.size() < 6) {
                for (int i = 0; i < children.size(); i++) {
                    final GraphNode child = (GraphNode) children.getAt(i);
                    final AnchorLocation node = child.getLocation();
                    nextX = node.getX();
                    nextY = node.getY();
                    if (Geometry.lineIntersectsRect(tx, ty, tw, th, xw, yw, nextX, nextY)) return true;
                    // The end of each segment becomes the start of the next, so consecutive bends
                    // form a chain from head to tail.
                    xw = nextX;
                    yw = nextY;
                }
            } else {
                for (Object aChildren : children) {
                    final GraphNode child = (GraphNode) aChildren;
                    final AnchorLocation node = child.getLocation();
                    nextX = node.getX();
                    nextY = node.getY();
                    if (Geometry.lineIntersectsRect(tx, ty, tw, th, xw, yw, nextX, nextY)) return true;
                    xw = nextX;
                    yw = nextY;
                }
            }
            s = ControlFlags.getPortLocation(tail);
            return Geometry.lineIntersectsRect(tx, ty, tw, th, xw, yw, s.x, s.y);
        }

        return super.accepts(canvas, test);
    }

    /**
     * Reads the sampler built by updateLayout, so it must follow a layout that produced an
     * outline.
     */
    @Override
    public int getCount() { return this.sampler.count(); }

    /**
     * Samples the path of the last layout; {@code null} until the first layout.
     */
    @Nullable
    private EdgePaths.Sampler sampler;

    @Override
    protected void updateLayout() {
        // The base layout computes the outline first; a null outline clears the sampler, after
        // which createShape and createShapeFor return null.
        super.updateLayout();
        this.sampler = this.outline != null ? new EdgePaths.Sampler(this.outline) : null;
    }

    static final class SegmentPainter implements HitTester {
        private final LineRenderer owner;
        private final HitTester delegate;
        private final GraphNode sample;

        public SegmentPainter(final LineRenderer owner, final HitTester delegate) {
            this.owner = owner;
            // A missing base tester is replaced by a SegmentChooser, so there is always a tester
            // to delegate to.
            this.delegate = delegate != null ? delegate : new SegmentChooser();
            // Holds whatever Stream2.first returns for the children; isNear treats a null sample
            // as never near.
            this.sample = Stream2.first(owner.getScene().getChildren());
        }

        @Override
        public final int hitTest(final ToolContext context, final Graph graph, final Component2 component, @Nonnull final Point p) {
            final ItemFlags r = context.lookup(ItemFlags.class);
            // Without enabled ItemFlags in the context, hitting is fully delegated and no bends
            // are created.
            if (r == null || !r.isEnabled()) return this.delegate.hitTest(context, graph, component, p);
            int i = 0;
            for (final Point pt : collectPoints()) {
                final boolean near = isNear(pt);
                // Each interior point not within 0.01 of the sample's location gets a bend at its
                // running index i, which counts every point including skipped ones.
                if (!near) graph.createBend(component, pt, i);
                i++;
            }
            return this.delegate.hitTest(context, graph, component, p);
        }

        /** Path points without the first and the last one. */
        private Iterable<Point> collectPoints() {
            final List<Point> points = new ArrayList<Point>();
            final Path.Cursor cursor = this.owner.buildBaseShape().createCursor();
            while (cursor.moveNext()) {
                points.add(cursor.getCurrent());
            }
            // Dropping the first and last points removes the port ends; for head, b1, tail only b1
            // stays, while a single-point path is kept whole.
            if (points.size() > 1) {
                points.remove(0);
                points.remove(points.size() - 1);
            }
            return points;
        }

        private boolean isNear(@Nonnull final Point pt) { return this.sample != null && PointUtils.distance(this.sample.getLocation(), pt) < 0.01; }
    }

}
