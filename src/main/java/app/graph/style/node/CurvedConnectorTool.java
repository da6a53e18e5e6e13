/*
 * Draws and hit-tests a connector as one quadratic curve between the port locations of the scene's
 * head and tail. The curve bends sideways by a curvature read from the Connector style.
 * updateCurve caches the two end points and the effective curvature, and all shape, sampling and
 * hit-test methods read those cached values, so updateLayout or updateCurve must run before them.
 * When the style is interactive, lookup supplies a single drag handle. The handle sits on the
 * curve's midpoint, and dragging it writes a new curvature back into the style through
 * adjustCurvature.
 */
package app.graph.style.node;

import app.binding.style.ShapeRendererBase;
import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.Sample;
import app.util.SingleValueBase;
import app.view.Colour;
import app.view.Viewport;
import app.view.input.Constraint;
import app.view.input.Handle;
import app.view.input.HitEvent;
import app.view.input.HitTester;
import app.view.input.HoverProviderFactory;
import app.view.input.ToolContext;

import java.awt.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CurvedConnectorTool extends ShapeRendererBase<Connector> {
    /**
     * Updated in place by updateCurve; they hold stale values until updateLayout or updateCurve
     * runs.
     */
    private final GeoPoint startPoint = new GeoPoint(0d, 0d);
    private final GeoPoint endPoint = new GeoPoint(0d, 0d);
    /**
     * The effective factor: the pivot lies this many chord lengths sideways from the chord
     * midpoint.
     */
    private double curvature;

    public CurvedConnectorTool() {
        super(Connector.class);
    }

    @Override
    protected void updateLayout() {
        // Points and curvature are refreshed before the base layout runs.
        updateCurve();
        super.updateLayout();
    }

    private void updateCurve() {
        // The head's port is the start and the tail's port is the end.
        PointUtils.setLocation(this.startPoint, ControlFlags.getPortLocation(this.getScene().getHead()));
        PointUtils.setLocation(this.endPoint, ControlFlags.getPortLocation(this.getScene().getTail()));
        final double startX = this.startPoint.getX();
        final double startY = this.startPoint.getY();
        final double endX = this.endPoint.getX();
        final double endY = this.endPoint.getY();
        final double deltaX = endX - startX;
        final double deltaY = endY - startY;
        // Example from (0,0) to (100,0) with style curvature 10, normalized: k = 20 / 100 = 0.2,
        // pivot (50, -20), and the curve midpoint lies 10 units off the chord. Without
        // normalization, k = 20 and the pivot is at (50, -2000).
        double k = this.getStyle().getCurvature() * 2d;
        if (this.isNormalized()) {
            //  a normalized curvature is relative to the length of the segment
            final double distance = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
            if (distance > 0d) {
                k /= distance;
            } else {
                // A zero-length chord gives no bend instead of dividing by zero.
                k = 0d;
            }
        }
        this.curvature = k;
    }

    public double getCurveFactor() {
        // The raw style value, not the effective curvature cached by updateCurve.
        return this.getStyle().getCurvature();
    }

    @Override
    public boolean accepts(final Viewport viewport, @Nonnull final Bounds bounds) {
        final Colour stroke = this.getStrokeSpec();
        // Without a stroke, the connector never reports a hit.
        if (stroke == null) {
            return false;
        }
        final Endpoint2 head = this.getScene().getHead();
        final Endpoint2 tail = this.getScene().getTail();
        // Self-loops, and ends on the same owner, fall back to the base class test.
        if (head == tail || head.getOwner() == tail.getOwner()) {
            return super.accepts(viewport, bounds);
        }
        // Inflating by the stroke thickness lets hits land on the drawn width, not just the centre
        // line.
        final Bounds expanded = bounds.inflate(stroke.getThickness());
        if (expanded.intersectsCircle(ControlFlags.getPortLocation(head), 0)) {
            return true;
        }
        if (expanded.intersectsCircle(ControlFlags.getPortLocation(tail), 0)) {
            return true;
        }
        // Refreshes the cached points so that the handle position and control points below match
        // the current ports.
        this.updateCurve();
        if (expanded.intersectsCircle(new Point(this.getControlX1(), this.getControlY1()), 0)) {
            return true;
        }
        final double startX = this.startPoint.getX();
        final double startY = this.startPoint.getY();
        final double endX = this.endPoint.getX();
        final double endY = this.endPoint.getY();
        final double deltaX = endX - startX;
        final double deltaY = endY - startY;
        // This is the quadratic's control point. For (0,0) to (100,0) with curvature 0.2: pivot
        // (50, -20), d1 (33.3, -13.3), d2 (66.7, -13.3).
        final double pivotX = startX + (deltaX * 0.5d) + (deltaY * this.curvature * 1d);
        final double pivotY = startY + (deltaY * 0.5d) - (deltaX * this.curvature * 1d);
        //  control points of the cubic curve equivalent to the quadratic one
        final double d1X = (startX * 0.33333333d) + (pivotX * 0.66666666d);
        final double d1Y = (startY * 0.33333333d) + (pivotY * 0.66666666d);
        final double d2X = (endX * 0.33333333d) + (pivotX * 0.66666666d);
        final double d2Y = (endY * 0.33333333d) + (pivotY * 0.66666666d);
        if (expanded.intersectsCircle(new Point(d1X, d1Y), 0d)) {
            return true;
        }
        if (expanded.intersectsCircle(new Point(d2X, d2Y), 0d)) {
            return true;
        }
        // The curve lies inside the box of its four cubic control points, so this final test never
        // misses a real crossing but can report a hit where only the box overlaps.
        final double minX = Math.min(Math.min(startX, d1X), Math.min(d2X, endX));
        final double minY = Math.min(Math.min(startY, d1Y), Math.min(d2Y, endY));
        final double maxX = Math.max(Math.max(startX, d1X), Math.max(d2X, endX));
        final double maxY = Math.max(Math.max(startY, d1Y), Math.max(d2Y, endY));
        return expanded.intersects(new Bounds(minX, minY, maxX - minX, maxY - minY));
    }

    @Override
    public <TLookup> TLookup lookup(final Class<TLookup> aClass) {
        // The casts are unchecked; each branch matches aClass to the type it returns.
        if (aClass == HitTester.class) {
            return (TLookup) HitTester.DEFAULT_INSTANCE;
        }
        // Creates a new handle adapter on each lookup, and only when the style exists and is
        // interactive.
        if (aClass == HoverProviderFactory.class && this.getStyle() != null && this.getStyle().isInteractive()) {
            return (TLookup) new CurvedConnectorTool.CurveHandleAdapter(this.getScene(), this.getStyle(), this);
        }
        return super.lookup(aClass);
    }

    public boolean isNormalized() {
        return this.getStyle().isNormalized();
    }

    @Override
    protected Colour getStrokeSpec() {
        return this.getStyle().getStroke();
    }

    /**
     * This is the quadratic's point at t = 0.5: the chord midpoint plus half the pivot offset. For
     * (0,0) to (100,0) with curvature 0.2, it gives (50, -10).
     */
    final double getControlX1() {
        final double startX = this.startPoint.getX();
        final double startY = this.startPoint.getY();
        final double endX = this.endPoint.getX();
        final double endY = this.endPoint.getY();
        final double deltaX = endX - startX;
        final double deltaY = endY - startY;
        return startX + (deltaX * 0.5d) + (deltaY * (this.curvature * 0.5d));
    }

    final double getControlY1() {
        final double startX = this.startPoint.getX();
        final double startY = this.startPoint.getY();
        final double endX = this.endPoint.getX();
        final double endY = this.endPoint.getY();
        final double deltaX = endX - startX;
        final double deltaY = endY - startY;
        return startY + (deltaY * 0.5d) - (deltaX * (this.curvature * 0.5d));
    }

    /**
     * Inverts getControlX1 and getControlY1: it sets the style curvature so that the curve
     * midpoint passes through the given point. A missing style means nothing happens.
     */
    final void adjustCurvature(final double d1X, final double d1Y) {
        if (this.getStyle() != null) {
            final double startX = this.startPoint.getX();
            final double startY = this.startPoint.getY();
            final double endX = this.endPoint.getX();
            final double endY = this.endPoint.getY();
            final double deltaX = endX - startX;
            final double deltaY = endY - startY;
            // The cross product of the chord with the point's offset from the chord midpoint. For
            // (0,0) to (100,0) and point (50, -10): k = -100 × -10 = 1000.
            double k = (deltaY * (d1X - (startX + (deltaX * 0.5d)))) - (deltaX * (d1Y - (startY + (deltaY * 0.5d))));
            if (this.isNormalized()) {
                final double distance = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
                if (distance > 0d) {
                    // Normalized: 1000 / 100 = 10, which updateCurve turns back into 20 / 100 =
                    // 0.2.
                    k /= distance;
                } else {
                    k = 0d;
                }
            } else {
                final double distance = (deltaX * deltaX) + (deltaY * deltaY);
                if (distance > 0d) {
                    // Unnormalized: dividing by the squared length gives 1000 / 10000 = 0.1, and
                    // updateCurve doubles it to 0.2, so the curve midpoint lands on the point in
                    // both modes.
                    k /= distance;
                } else {
                    k = 0d;
                }
            }
            this.getStyle().setCurvature(k);
        }
    }

    @Override
    @Nullable
    public Sample createShape(final double factor) {
        //  de Casteljau evaluation of the cubic curve: point and tangent at factor
        final double inv = 1d - factor;
        final double startX = this.startPoint.getX();
        final double startY = this.startPoint.getY();
        final double endX = this.endPoint.getX();
        final double endY = this.endPoint.getY();
        final double deltaX = endX - startX;
        final double deltaY = endY - startY;
        final double pivotX = startX + (deltaX * 0.5d) + (deltaY * this.curvature);
        final double pivotY = startY + (deltaY * 0.5d) - (deltaX * this.curvature);
        final double d1X = (startX * 0.3333333d) + (pivotX * 0.66666666d);
        final double d1Y = (startY * 0.3333333d) + (pivotY * 0.66666666d);
        final double d2X = (endX * 0.3333333d) + (pivotX * 0.66666666d);
        final double d2Y = (endY * 0.3333333d) + (pivotY * 0.66666666d);
        final double level1StartX = (startX * inv) + (d1X * factor);
        final double level1StartY = (startY * inv) + (d1Y * factor);
        final double level1MidX = (d1X * inv) + (d2X * factor);
        final double level1MidY = (d1Y * inv) + (d2Y * factor);
        final double level1EndX = (d2X * inv) + (endX * factor);
        final double level1EndY = (d2Y * inv) + (endY * factor);
        final double level2StartX = (level1MidX * inv) + (level1EndX * factor);
        final double level2StartY = (level1MidY * inv) + (level1EndY * factor);
        final double level2EndX = (level1StartX * inv) + (level1MidX * factor);
        final double level2EndY = (level1StartY * inv) + (level1MidY * factor);
        final double midX = (level2EndX * inv) + (level2StartX * factor);
        final double midY = (level2EndY * inv) + (level2StartY * factor);
        // The tangent is the unnormalized difference of the two second-level points, one third of
        // the cubic's derivative. level2End* is the start-side point. At factor 0, this gives the
        // start and d1 minus start.
        return new Sample(new Point(midX, midY), new Point(level2StartX - level2EndX, level2StartY - level2EndY));
    }

    @Override
    @Nullable
    public Sample createShapeFor(final int i, final double d) {
        // The index is ignored because getCount reports a single segment. The modified path is
        // flattened again at 2 and split at d.
        return this.applyModifiers(this.buildBaseShape()).flatten(2d).splitAt(d);
    }

    @Override
    protected Path applyModifiers(Path path) {
        // The curve is flattened before the base modifiers run, so they receive line segments.
        path = path.flatten(1d);
        return super.applyModifiers(path);
    }

    @Override
    public int getCount() {
        // The connector is always one curve.
        return 1;
    }

    @Override
    protected boolean usesDecoration() {
        return false;
    }

    @Override
    protected Path buildBaseShape() {
        // One quadratic segment from start to end through the pivot, with the same pivot formula
        // as createShape and accepts.
        final Path p = new Path(3);
        final double startX = this.startPoint.getX();
        final double startY = this.startPoint.getY();
        final double endX = this.endPoint.getX();
        final double endY = this.endPoint.getY();
        final double deltaX = endX - startX;
        final double deltaY = endY - startY;
        final double pivotX = startX + (deltaX * 0.5d) + (deltaY * this.curvature);
        final double pivotY = startY + (deltaY * 0.5d) - (deltaX * this.curvature);
        p.moveTo(startX, startY);
        p.quadTo(pivotX, pivotY, endX, endY);
        return p;
    }

    @Override
    protected Arrow getPlacementB() {
        // The start-side arrow comes from the style's start style.
        return this.getStyle().getStartStyle();
    }

    @Override
    protected Arrow getPlacementA() {
        // The end-side arrow comes from the style's end style.
        return this.getStyle().getEndStyle();
    }

    /**
     * One drag handle for one connector. It shares the tool that created it and rebinds that tool
     * to its own style and scene before each use.
     */
    private static class CurveHandleAdapter implements HoverProviderFactory, Handle, AnchorLocation {
        private final Component2 context;
        private final Connector node;
        private final CurvedConnectorTool tool;

        public CurveHandleAdapter(final Component2 context, final Connector node, final CurvedConnectorTool tool) {
            this.context = context;
            this.node = node;
            this.tool = tool;
        }

        @Override
        public final Iterable<Handle> getHandles(final ToolContext context) {
            return new SingleValueBase<Handle>(this);
        }

        @Override
        public final double getX() {
            // The tool may have been bound to another connector since, so style, scene and layout
            // are reset before reading the position.
            this.tool.setStyle(this.node);
            this.tool.setScene(this.context);
            this.tool.updateLayout();
            return this.tool.getControlX1();
        }

        @Override
        public final double getY() {
            this.tool.setStyle(this.node);
            this.tool.setScene(this.context);
            this.tool.updateLayout();
            return this.tool.getControlY1();
        }

        @Override
        public final AnchorLocation getLayout() {
            return this;
        }

        @Nonnull
        @Override
        public final Constraint getCursorItem() {
            return Constraint.NONE;
        }

        @Override
        public final Cursor getCursor() {
            return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }

        /**
         * Left empty; dragging works through updateBounds and attachBounds.
         */
        @Override
        public final void handleHit(final HitEvent e) {
        }

        @Override
        public final void attach(final ToolContext context) {
        }

        @Override
        public final void updateBounds(final ToolContext context, @Nonnull final Point base, @Nonnull final Point handle) {
            this.tool.setStyle(this.node);
            this.tool.setScene(this.context);
            this.tool.updateLayout();
            // The handle position becomes the new curve midpoint, and the style's curvature is
            // rewritten.
            this.tool.adjustCurvature(handle.x, handle.y);
        }

        @Override
        public final void attachBounds(final ToolContext context, @Nonnull final Point point) {
            this.tool.setStyle(this.node);
            this.tool.setScene(this.context);
            this.tool.updateLayout();
            this.tool.adjustCurvature(point.x, point.y);
        }

        @Override
        public final void transformBounds(final ToolContext context, @Nonnull final Point base, @Nonnull final Point handle) {
        }
    }
}
