/*
 * Supplies node painting, bounds, hit testing, outline and lookup for a node style by routing
 * every request through one shared adapter object. getViewState hands out that adapter, and each
 * of its create methods records the node and style passed in and returns the adapter itself. Later
 * calls such as createNode, accepts or intersectSegment then forward to this class's protected
 * methods with the recorded node. The adapter keeps only the most recent node, so a create call
 * must come first, and a later create call for another node rebinds every view obtained earlier.
 */
package app.graph.style.node;

import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.binding.Lookup;
import app.binding.Node2;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractArrowRenderer implements NodeStyle, Cloneable {

    /**
     * Created once per instance and returned for every view role; it implements all the role
     * interfaces, so one object serves as brush, geometry, handler, hit tester, filters, lookup
     * and clipper.
     */
    private final DispatcherAdapter adapter;

    protected AbstractArrowRenderer() {
        this.adapter = new DispatcherAdapter();
    }

    @Override
    public final RenderState getViewState() {
        // Final so subclasses cannot replace the dispatching adapter; the same instance is
        // returned on every call.
        return this.adapter;
    }

    @Nullable
    protected abstract Painter resolve(@Nonnull final RenderContext ctx, @Nonnull final Node2 node);

    @Nullable
    protected Painter resolveWith(@Nonnull final RenderContext ctx, @Nonnull final Painter r, @Nonnull final Node2 node) {
        return (this.resolve(ctx, node));
    }

    @Nonnull
    protected Bounds createDefaultRange(@Nonnull final Viewport box, @Nonnull final Node2 node) {
        // Default bounds are exactly the node's rectangle, and isInRange, intersects and matches
        // all test against this result.
        return Geometry.toRect(node.getPointView());
    }

    protected boolean isInRange(@Nonnull final Viewport box, @Nonnull final Bounds rect, @Nonnull final Node2 node) {
        return this.createDefaultRange(box, node).intersects(rect);
    }

    protected boolean intersects(@Nonnull final ToolContext extractor, @Nonnull final Bounds bounds, @Nonnull final Node2 node) {
        return this.createDefaultRange(extractor, node).intersects(bounds);
    }

    protected boolean matches(@Nonnull final ToolContext extractor, @Nonnull final Path path, @Nonnull final Node2 node) {
        return (path.intersectsPath((PointView) this.createDefaultRange(extractor, node), extractor.getScale()));
    }

    protected boolean contains(@Nonnull final ToolContext extractor, @Nonnull final Point p, @Nonnull final Node2 node) {
        // With no outline from getHelper, the node's rectangle is tested with the tool's scale as
        // the nearness argument; with an outline, a point inside it or near it counts as a hit.
        final Path helper = this.getHelper(node);
        if (null == helper) {
            final PointView rect = node.getPointView();
            return Geometry.isPointNear(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), p.x, p.y, extractor.getScale());
        }
        return helper.containsPoint(p) || helper.isNear(p, extractor.getScale());
    }

    @Nullable
    protected Object lookupAdapter(@Nonnull final Node2 node, @Nonnull final Class type) {
        //noinspection SimplifiableIfStatement
        if (type.isInstance(this.adapter)) {
            // The adapter implements every interface it is created for, so a request for
            // HitTester2 or Clipper returns the adapter; any type it is not an instance of yields
            // null.
            return (this.adapter);
        }
        return (null);
    }

    @Nullable
    protected Point interpolate(@Nonnull final Node2 node, @Nonnull final Point start, @Nonnull final Point end) {
        final Path path = this.getHelper(node);
        if (null == path) {
            return Geometry.toRect(node.getPointView()).clipSegment(start, end);
        } else {
            // The outline search yields a factor measured from end along the segment, and the
            // point is end + factor * (start - end): end (0,0), start (10,0) and factor 0.3 give
            // (3,0). An infinite factor means no crossing was found, so null is returned.
            final double pos = path.maxDistanceFlat(end, start, 0.5);
            return pos < Double.POSITIVE_INFINITY ? Point.add(end, Point.scale(pos, Point.subtract(start, end))) : (null);
        }
    }

    protected boolean isWithin(@Nonnull final Node2 node, @Nonnull final Point point) {
        final Path helper = this.getHelper(node);
        if (null == helper) {
            return Geometry.containsPoint(node.getPointView(), point);
        } else {
            // Unlike contains, there is no scale-based tolerance: only points inside the outline,
            // or inside the rectangle when there is none, count.
            return helper.containsPoint(point);
        }
    }

    @Nullable
    protected Path getHelper(@Nonnull final Node2 node) {
        // Null by default, which makes contains, interpolate and isWithin fall back to the node's
        // rectangle; a non-null path switches all three, and the adapter's createOutline, to that
        // path.
        return (null);
    }

    @Override
    public AbstractArrowRenderer clone() {
        try {
            // Object.clone copies fields shallowly, so the copy keeps the same adapter reference
            // as the original.
            return (AbstractArrowRenderer) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw (new RuntimeException("Class doesn't implement java.lang.Cloneable"));
        }
    }

    /**
     * Shared adapter that is bound to a node and forwards every call to the owning renderer.
     */
    private static final class DispatcherAdapter implements RenderState, Brush, Geometry2, Handler, HitTester2, PopupFilter, InputFilter, Lookup, Clipper {

        /**
         * Both stay null until a create method runs; every forwarding method dereferences them, so
         * a create call must come first.
         */
        private AbstractArrowRenderer owner;
        private Node2 context;

        @Override
        public final Brush createBrush(final Node2 context, final NodeStyle owner) {
            // Each create method casts the style to AbstractArrowRenderer, so passing another kind
            // of NodeStyle throws ClassCastException; the returned view is this shared object, not
            // a new one.
            this.context = context;
            this.owner = (AbstractArrowRenderer) owner;
            return (this);
        }

        @Override
        public final Geometry2 createGeometry(final Node2 context, final NodeStyle owner) {
            this.context = context;
            this.owner = (AbstractArrowRenderer) owner;
            return (this);
        }

        @Override
        public final Handler createHandler(final Node2 context, final NodeStyle owner) {
            this.context = context;
            this.owner = (AbstractArrowRenderer) owner;
            return (this);
        }

        @Override
        public final HitTester2 createHitTester(final Node2 context, final NodeStyle owner) {
            this.context = context;
            this.owner = (AbstractArrowRenderer) owner;
            return (this);
        }

        @Override
        public final PopupFilter createPopupFilter(final Node2 context, final NodeStyle owner) {
            this.context = context;
            this.owner = (AbstractArrowRenderer) owner;
            return (this);
        }

        @Override
        public final Lookup createLookup(final Node2 context, final NodeStyle owner) {
            this.context = context;
            this.owner = (AbstractArrowRenderer) owner;
            return (this);
        }

        @Override
        public final Clipper createClipper(final Node2 context, final NodeStyle owner) {
            this.context = context;
            this.owner = (AbstractArrowRenderer) owner;
            return (this);
        }

        @Override
        public final Painter createNode(final RenderContext ctx) {
            return (this.owner.resolve(ctx, this.context));
        }

        @Override
        public final Painter updateNode(final RenderContext ctx, final Painter r) {
            return (this.owner.resolveWith(ctx, r, this.context));
        }

        @Override
        @Nonnull
        public final Bounds resolve(final Viewport box) {
            return (this.owner.createDefaultRange(box, this.context));
        }

        @Override
        public final boolean accepts(final Viewport box, @Nonnull final Bounds rect) {
            return (this.owner.isInRange(box, rect, this.context));
        }

        @Override
        public final boolean accepts(final ToolContext extractor, @Nonnull final Point p) {
            return (this.owner.contains(extractor, p, this.context));
        }

        @Override
        public final boolean accepts(final ToolContext extractor, @Nonnull final Bounds bounds) {
            return (this.owner.intersects(extractor, bounds, this.context));
        }

        @Override
        public final boolean accept(final ToolContext extractor, final Path path) {
            return (this.owner.matches(extractor, path, this.context));
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public final <TLookup> TLookup lookup(final Class<TLookup> type) {
            final Object obj = this.owner.lookupAdapter(this.context, type);
            if (null == obj) {
                // When the owner answers null, InputFilter is still served by this object; the
                // default lookupAdapter never returns null for it, so this matters only when a
                // subclass overrides lookupAdapter.
                if (type == InputFilter.class) {
                    return ((TLookup) this);
                }
                return ((TLookup) null);
            }
            return ((TLookup) obj);
        }

        @Override
        @Nullable
        public final Point intersectSegment(@Nonnull final Point start, @Nonnull final Point end) {
            return (this.owner.interpolate(this.context, start, end));
        }

        @Override
        public final boolean containsPoint(@Nonnull final Point p) {
            return (this.owner.isWithin(this.context, p));
        }

        @Override
        public final Path createOutline() {
            return (this.owner.getHelper(this.context));
        }
    }
}
