/*
 * Moves a single NodeStructure.LinkedNode as a drag handle while keeping snapping and attached
 * bends in step. attach looks up an optional move constraint, registers the node for snapping on
 * an enabled DrawContext, notifies an ItemVisitor and creates a PortBendAdjuster. updateBounds
 * then snaps each new point when the constraint accepts it and refreshes the bends. attachBounds
 * resets the node to a given point and restores the bends, while transformBounds commits the bends
 * and shifts the stored bounds; both drop the constraint and unregister the snap listener, so
 * attach must come before them.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Geometry;
import app.geometry.Point;
import app.util.ChangeListener;
import app.util.Symbol;
import app.view.input.DrawContext;
import app.view.input.FigureHandle;
import app.view.input.LegacyInputContext;
import app.view.input.MoveConstraint;
import app.view.input.ItemVisitor;
import app.view.input.RenderCallback;
import app.view.input.ShapeCallback;
import app.view.input.SnapHost;
import app.view.input.MoveConstraint2;
import app.view.input.AbstractInputMode2;
import app.view.input.SnappingPolicy;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;

final class NodePositionHandler implements FigureHandle {
    /**
     * The constructor casts its argument, so a Node2 that is not a LinkedNode fails at
     * construction.
     */
    private final NodeStructure.LinkedNode host;
    private RenderCallback snapProvider;
    private PortBendAdjuster snapHelper;
    private MoveConstraint<Node2> snapHandler;
    /**
     * Layout rect snapshot taken at attach; onCollect offsets it by the snap span, and
     * transformBounds moves it by the drag offset.
     */
    private Bounds bounds;

    public NodePositionHandler(Node2 host) {
        this.host = ((NodeStructure.LinkedNode) host);
        // Gives bounds an initial rect, so it is not null even before attach.
        this.bounds = Geometry.toRect(this.host.getPointView());
    }

    @Override
    public final AnchorLocation getLayout() {
        return this.host.getPointView();
    }

    private void applyPosition(@Nonnull Point value) {
        // setBounds is called only when the position really changes, and width and height are
        // always kept.
        if (this.host.getPointView().getX() != value.x || this.host.getPointView().getY() != value.y) {
            this.host.setBounds(value.x, value.y, this.host.getPointView().getWidth(), this.host.getPointView().getHeight());
        }

    }

    @Override
    public final void attach(ToolContext context) {
        // A ShapeCallback found by lookup acts as the move constraint; when it is null,
        // updateBounds applies raw points.
        this.snapHandler = context.lookup(ShapeCallback.class);
        this.initSnapping(context);
        ItemVisitor monitor = context.lookup(ItemVisitor.class);
        if (monitor != null) {
            monitor.visit(this.host);
        }

        // Later steps check this for null before using it.
        this.snapHelper = PortBendAdjuster.createForNode(context, this.host, true);
        this.bounds = Geometry.toRect(this.host.getPointView());
    }

    private void initSnapping(ToolContext context) {
        AbstractInputMode2 snappingContext = context.lookup(AbstractInputMode2.class);
        DrawContext canvas = snappingContext instanceof DrawContext ? (DrawContext) snappingContext : null;
        // Snapping is set up only for an enabled DrawContext; otherwise snapProvider keeps its
        // value, and onCollect does nothing while it is null.
        if (canvas != null && canvas.isEnabled()) {
            canvas.addCollectable(new LegacyInputContext(this.host, MoveConstraint2.LINEAR_MOVE));
            this.snapProvider = this.host.lookup(RenderCallback.class);
            // detachSnapProvider builds a chain with the same owner and key when it removes this
            // listener.
            canvas.addMovedListener(createCollectListener(this, collectKey));
        }

    }

    static ChangeListener.ListenerChain<SnapHost> createCollectListener(final NodePositionHandler owner, final Symbol key) {
        return new ChangeListener.ListenerChain<>(owner, key, new ChangeListener<SnapHost>() {
            @Override
            public void onChanged(Object sender, SnapHost args) {
                try {
                    // Only collectKey is routed, and it goes to onCollect; any other key throws
                    // IllegalArgumentException.
                    if (key == NodePositionHandler.collectKey) {
                        owner.onCollect(sender, args);
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    throw passThrough(e);
                }

                throw new IllegalArgumentException();
            }

            private static IllegalArgumentException passThrough(IllegalArgumentException e) {
                return e;
            }
        });
    }

    @Override
    public final void updateBounds(ToolContext context, @Nonnull Point oldValue, @Nonnull Point newValue) {
        String token = ControlFlags.getGuardToken();

        try {
            // Without a constraint, the raw point is applied below.
            if (this.snapHandler != null) {
                GeoPoint point = new GeoPoint(newValue.x, newValue.y);
                // The coordinates are read back from the GeoPoint after the check and applied when
                // the check returns true.
                if (this.snapHandler.isSatisfied(context, this.host, point, SnappingPolicy.TO_NEAREST, SnappingPolicy.TO_NEAREST)) {
                    this.applyPosition(new Point(point.getX(), point.getY()));
                    // With a non-null guard token, the raw point is applied right after the
                    // snapped one and again below, so the raw point wins.
                    if (token != null) {
                        this.applyPosition(newValue);
                    }
                } else {
                    this.applyPosition(newValue);
                }

                // With a null guard token, the constraint's outcome stands and the unconditional
                // apply below is skipped.
                if (token == null) {
                    return;
                }
            }

            this.applyPosition(newValue);
        } finally {
            // Runs even when applying a position throws, so the bends follow every attempted move.
            if (this.snapHelper != null) {
                this.snapHelper.updateBends();
            }

        }

    }

    @Override
    public final void attachBounds(ToolContext context, @Nonnull Point pointOffset) {
        // The node goes back to the given point before the snapping state is torn down.
        this.applyPosition(pointOffset);
        this.snapHandler = null;
        this.detachSnapProvider(context);
        if (this.snapHelper != null) {
            // Bends are restored to their saved state here, whereas transformBounds commits them.
            this.snapHelper.restoreBends();
            this.snapHelper = null;
        }

    }

    @Override
    public final void transformBounds(ToolContext context, @Nonnull Point o, @Nonnull Point pointOffset) {
        this.snapHandler = null;
        this.detachSnapProvider(context);
        if (this.snapHelper != null) {
            this.snapHelper.commitBends();
            this.snapHelper = null;
        }

        // Example: bounds at (10,10), an offset of (30,5) and o of (20,0) give a new origin of
        // (20,15); the size is unchanged.
        this.bounds = new Bounds(Point.subtract(Point.add(this.bounds.getPoint(), pointOffset), o), this.bounds.getSize());
    }

    private void detachSnapProvider(ToolContext context) {
        AbstractInputMode2 snappingContext = context.lookup(AbstractInputMode2.class);
        DrawContext canvas = snappingContext instanceof DrawContext ? (DrawContext) snappingContext : null;
        // Only a DrawContext removes the listener and clears snapProvider; in any other case
        // snapProvider keeps its value.
        if (canvas != null) {
            canvas.removeMovedListener(createCollectListener(this, collectKey));
            this.snapProvider = null;
        }

    }

    public final void onCollect(Object self, SnapHost args) {
        if (this.snapProvider != null) {
            // Example: bounds at (0,0) with size 50x30 and a span of (12,4) give a rect at (12,4)
            // of the same size, which the provider renders against.
            Bounds b = new Bounds(Point.add(this.bounds.getPoint(), args.getSpan()), this.bounds.getSize());
            this.snapProvider.render((DrawContext) self, args, b, this.host);
        }

    }

    /**
     * Identity key checked by the collect listener; events are routed only when the key is this
     * same symbol reference.
     */
    static final Symbol collectKey = Symbol.intern("com.yworks.yfiles.graph.NodePositionHandler#Collect(java.lang.Object,com.yworks.yfiles.view.input.CollectSnapResultsEventArgs)yWorks.Controls.Input.CollectSnapResultsEventArgs");
}
