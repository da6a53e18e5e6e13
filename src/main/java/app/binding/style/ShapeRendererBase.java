/*
 * Builds, hit-tests and paints a stroked connector path between a scene's head and tail, with
 * optional arrow pieces at each end. Each handleX factory method first checks the incoming style
 * against the subclass's style class. If it matches, the method binds the style and scene and
 * returns this object as that role. updateLayout then takes the subclass's base path, passes it
 * through any PathEffect on the head and on the tail, and smooths it. The smoothed path goes into
 * a cached CalloutPainter, which answers the hit and bounds queries. createNode and updateNode
 * build or refresh a render group whose fixed child slots hold the stroke, the B-end arrow and the
 * A-end arrow. buildPath and makeRoundedPath supply orthogonal and rounded routes for subclasses
 * to use as base shapes.
 */
package app.binding.style;

import app.util.Attributes;

import app.binding.Component2;
import app.graph.style.node.Arrow;
import app.graph.style.node.FillStyle;
import app.graph.style.node.PathEffect;
import app.graph.style.node.ShapeFactory2;
import app.graph.style.node.StyleProvider;
import app.binding.ControlFlags;
import app.binding.GraphNode;
import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.AffineMatrix;
import app.geometry.Bounds;

import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Sample;
import app.geometry.SmoothingPolicy;
import app.util.Holder;
import app.util.MutableDouble;
import app.view.BridgeRenderer;
import app.view.Brush;
import app.view.Colour;
import app.view.EmptyRenderer;
import app.view.Geometry;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ShapeRenderer;
import app.view.ShapeResolver;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclasses supply the base path, the two arrow placements, the stroke, the inset and the
 * sampling methods. This base class keeps the style and scene binding, the layout cache and all
 * hit testing. Because generics are erased, TStyle is checked at run time through styleClass
 * rather than by the compiler.
 */
@Attributes(deprecated = false, required = true, nullable = false)
public abstract class ShapeRendererBase<TStyle extends FillStyle> implements StyleProvider, ShapeFactory2, Geometry2, Handler, PopupFilter, InputFilter, HitTester2,
        Lookup, Brush, ShapeResolver {

    /**
     * Runtime token for TStyle. The handleX methods use its isInstance check to decide whether a
     * given FillStyle belongs to this renderer; a null style never matches.
     */
    private final Class<TStyle> styleClass;
    /**
     * Set to true at the very start of updateLayout. Cleared by lookup(ShapeResolver) and
     * handleResize. accepts(ToolContext, Point) and resolveShape rebuild the layout when they find
     * it false.
     */
    private boolean layoutValid;
    /**
     * Cached painter holding the smoothed path. It is null when the base or modified path has no
     * drawn segment, and in that case every hit test returns false and resolve returns
     * Bounds.EMPTY.
     */
    private CalloutPainter<TStyle> painter;
    @Nullable
    protected Path outline;
    /**
     * Distance that buildPath routes beyond the source node's bounds, or offsets by when there is
     * no source node.
     */
    private double arrowLength = 20D;
    private TStyle style;
    private Component2 scene;
    /**
     * Passed to Path.smooth together with the inset and the mirrored flag on every layout rebuild.
     */
    private SmoothingPolicy anchorMode = SmoothingPolicy.SYMMETRIC;
    private boolean mirrored = false;

    /**
     * The argument must be the class object that matches TStyle, because every later unchecked
     * cast to TStyle relies on the isInstance test against it.
     */
    public ShapeRendererBase(final Class<TStyle> type) {
        this.styleClass = type;
    }

    @Nonnull
    protected final TStyle getStyle() {
        return style;
    }

    protected final void setStyle(@Nonnull final TStyle value) {
        style = value;
    }

    @Nonnull
    protected final Component2 getScene() {
        return scene;
    }

    protected final void setScene(@Nonnull final Component2 value) {
        scene = value;
    }

    /**
     * Returns this object as a Brush after binding and relaying out, but only when the style is a
     * TStyle. Any other style gets the shared EmptyRenderer, and the current binding is left
     * untouched.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public Brush handleDrag(final Component2 owner, final FillStyle style) {
        // The cast is unchecked, but the isInstance guard makes it sound; a null style fails the
        // test and falls through to the default.
        final TStyle t = styleClass.isInstance(style) ? (TStyle) style : null;
        if (t != null) {
            setStyle(t);
            setScene(owner);
            updateLayout();
            return this;

        }
        return EmptyRenderer.INSTANCE;

    }

    /**
     * Same bind-and-relayout pattern as handleDrag. A foreign style gets Geometry2.defaultResolver
     * instead of this object.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public Geometry2 handleClick(final Component2 owner, final FillStyle style) {
        final TStyle t = styleClass.isInstance(style) ? (TStyle) style : null;
        if (t != null) {
            setStyle(t);
            setScene(owner);
            updateLayout();
            return this;

        }
        return Geometry2.defaultResolver;

    }

    /**
     * Same bind-and-relayout pattern. A foreign style gets PopupFilter.NEVER.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public PopupFilter handleMove(final Component2 owner, final FillStyle style) {
        final TStyle t = styleClass.isInstance(style) ? (TStyle) style : null;
        if (t != null) {
            setStyle(t);
            setScene(owner);
            updateLayout();
            return this;

        }
        return PopupFilter.NEVER;

    }

    /**
     * Binds the style and scene but does not rebuild the layout, so the painter still reflects the
     * previous layout until something triggers updateLayout.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public Handler handleHover(final Component2 owner, final FillStyle style) {
        final TStyle t = styleClass.isInstance(style) ? (TStyle) style : null;
        if (t != null) {
            setStyle(t);
            setScene(owner);
            return this;

        }
        return Handler.acceptNone;

    }

    /**
     * Binds without a relayout, like handleHover. The layout is rebuilt lazily, for example when
     * lookup is called with a non-ShapeResolver interface.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public Lookup handleSelect(final Component2 owner, final FillStyle style) {
        final TStyle t = styleClass.isInstance(style) ? (TStyle) style : null;
        if (t != null) {
            setStyle(t);
            setScene(owner);
            return this;

        }
        return Lookup.EMPTY;

    }

    /**
     * Always rebuilds the layout first, so the test uses current port positions. It then checks
     * the bounds against the union of the stroke and arrow extents that resolve computes.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(final Viewport context, @Nonnull final Bounds bounds) {
        updateLayout();
        return bounds.intersects(resolve(context));

    }

    /**
     * Binds and relays out without the styleClass check used by the handleX methods. The TStyle
     * cast erases to FillStyle, so nothing is checked at this point.
     */
    @Override
    public final ShapeFactory2 createHandler(final Component2 owner, final FillStyle style) {
        setStyle((TStyle) style);
        setScene(owner);
        updateLayout();
        return this;

    }

    @Override
    @Nullable
    public abstract Sample createShape(final double value);
    @Override
    @Nullable
    public abstract Sample createShapeFor(final int s, final double value);
    @Override
    public abstract int getCount();
    @Nullable
    protected abstract Arrow getPlacementB();
    @Nullable
    protected abstract Arrow getPlacementA();

    /**
     * Finds the A-end anchor pair by curve intersection of the outline with the placement, and
     * returns null when there is none. The outline must already be set by updateLayout.
     */
    @Nullable
    protected Sample computeEdgeA(@Nonnull final Arrow placement) {
        final Holder<Point> p1 = new Holder<>(new Point());
        final Holder<Point> p2 = new Holder<>(new Point());
        // The two holders start as fresh points and are filled by the intersector. Their values
        // become the start and end of the Sample that positions the arrow geometry.
        if (PathIntersector.findCurveIntersection(outline, placement, p1, p2)) {
            return new Sample(p1.value, p2.value);
        }
        return null;
    }

    /**
     * Mirror of computeEdgeA for the B end, but it uses the line-intersection variant instead of
     * the curve one.
     */
    @Nullable
    protected Sample computeEdgeB(@Nonnull final Arrow placement) {
        final Holder<Point> p1 = new Holder<>(new Point());
        final Holder<Point> p2 = new Holder<>(new Point());
        if (PathIntersector.findLineIntersection(outline, placement, p1, p2)) {
            return new Sample(p1.value, p2.value);
        }
        return null;
    }

    /**
     * The head's PathEffect sees isHead=true with placement A, and the tail's sees false with
     * placement B. The tail effect receives the head effect's output, so swapping the two blocks
     * would change the result whenever both are present.
     */
    @Nonnull
    protected Path applyModifiers(@Nonnull final Path path) {
        Path r = path;

        final PathEffect m1 = scene.getHead().lookup(PathEffect.class);
        if (m1 != null) {
            r = m1.adjust(scene, true, getPlacementA(), r);
        }

        final PathEffect m2 = scene.getTail().lookup(PathEffect.class);
        if (m2 != null) {
            r = m2.adjust(scene, false, getPlacementB(), r);
        }

        return r;

    }

    @Nonnull
    protected abstract Path buildBaseShape();

    /**
     * The flag is raised before any work is done, so a rebuild that exits early still counts as
     * valid. Both early exits leave painter null, which disables hit testing until a drawable path
     * appears.
     */
    protected void updateLayout() {
        layoutValid = true;
        final Path path = buildBaseShape();

        if (!path.hasDrawnSegment()) {
            painter = null;
            outline = path;
            return;
        }

        // A modifier can shorten the path to nothing, so the drawn-segment check is repeated on
        // its output.
        final Path path2 = applyModifiers(path);

        if (!path2.hasDrawnSegment()) {
            painter = null;
            outline = path2;
            return;
        }

        // Only the painter's copy is smoothed. The outline field keeps path2 unsmoothed, so arrow
        // edges and the port model use the corner path while point hit tests use the smoothed one.
        final Path shape = path2.smooth(getInset(), getAnchorMode(), isMirrored());

        final boolean hasDecoration = usesDecoration();

        // createDecoration is called only when usesDecoration is true. The same flag becomes the
        // painter's animated field, which decides whether a BridgeRenderer may rewrite the path.
        painter = new CalloutPainter<>(shape, getStrokeSpec(), hasDecoration, hasDecoration ? createDecoration() : null, getPlacementA(), getPlacementB());
        outline = path2;

    }

    /**
     * Default has no decoration geometry; subclasses may override to pass one to the
     * BridgeRenderer.
     */
    @Nullable
    protected Geometry createDecoration() {
        return null;
    }

    /**
     * When false, the painter skips both the decoration and any BridgeRenderer adjustment.
     */
    protected boolean usesDecoration() {
        return true;
    }

    /**
     * A ShapeResolver request only marks the layout stale and returns this, so the rebuild happens
     * later. Any other interface this object implements triggers an eager rebuild. Types it does
     * not implement get null.
     */
    @Override
    public <TLookup> TLookup lookup(final Class<TLookup> clazz) {
        if (clazz == ShapeResolver.class) {
            layoutValid = false;
            return (TLookup) this;
        } else if (clazz.isInstance(this)) {
            updateLayout();
            return (TLookup) this;
        }
        return null;

    }

    /**
     * Culls against the view bounds first, which also rebuilds the layout. It then returns a
     * freshly built base shape, not the modified or smoothed one. The context must also be a
     * Viewport for the cast to succeed.
     */
    @Override
    public Path resolveShape(final RenderContext context) {
        if (!accepts((Viewport) context, context.getViewBounds())) {
            return null;

        }
        if (!layoutValid) {
            updateLayout();

        }
        return buildBaseShape();

    }

    /**
     * Builds a new painter from the flattened outline, independent of the cached painter field, so
     * an outline must already exist. buildPieces then fills the stroke and arrow child slots.
     */
    @Override
    public Painter createNode(final RenderContext toolContext) {

        Path path = outline.flatten(getInset());
        CalloutPainter<TStyle> g = new CalloutPainter<>(path, getStrokeSpec(), usesDecoration(), usesDecoration() ? createDecoration() : null, getPlacementA(), getPlacementB());

        g.buildPieces(toolContext, this);
        
        return g;

    }

    /**
     * Reuses an existing CalloutPainter in place; any other painter type yields null. The change
     * stamp starts from the painter's own value and is replaced by the BridgeRenderer state hash
     * when one is available, so updatePieces rebuilds the stroke only on a hash change or a
     * different path.
     */
    @Override
    public Painter updateNode(final RenderContext toolContext, final Painter painter) {
        
        if (painter instanceof CalloutPainter) {
            
            CalloutPainter<TStyle> g = (CalloutPainter<TStyle>) painter;
            
            long timeStamp = g.timestamp;
            
            if(toolContext != null) {
                final BridgeRenderer h = toolContext.lookup(BridgeRenderer.class);
                
                if(h != null) {
                    timeStamp = h.getStateHash(toolContext);
                    
                }
            }
            
            Path path = outline.flatten(getInset());
            
            g.updatePieces(toolContext, this, getStrokeSpec(), timeStamp, path, getPlacementA(), getPlacementB());
            
            return g;
        
        }
        
        return null;

    }

    /**
     * Used both as the smoothing parameter in updateLayout and as the flattening tolerance in
     * createNode and updateNode.
     */
    protected double getInset() {
        return 0D;
    }

    @Nullable
    protected abstract Colour getStrokeSpec();

    /**
     * With no stroke there is nothing to hit. If the layout is stale, a cheap box cull runs first.
     * Its half-size margin is three scaled units plus half the stroke: scale 2 and thickness 4
     * give 6 + 2 = 8, a 16 by 16 box around the target.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(final ToolContext toolContext, @Nonnull final Point target) {
        
        if (getStrokeSpec() == null) {
            return false;
            
        }
        if(!layoutValid) {
            final double margin = toolContext.getScale() * 3D + getStrokeSpec().getThickness() * 0.5D;
            // This accepts call itself rebuilds the layout, so when it passes, the painter tested
            // below is current.
            if(!accepts((Viewport) toolContext, new Bounds(target.x - margin, target.y - margin, margin + margin, margin + margin))) {
                return false;
                
            }
            if(!layoutValid) {
                updateLayout();
                
            }
        }

        // A path with no drawn segment leaves painter null, which is reported as a miss.
        if (painter == null) {
            return false;
            
        }
        
        return painter.accepts(toolContext, target);

    }

    /**
     * Delegates to the cached painter without any relayout, so the result reflects the last layout
     * built.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(final ToolContext toolContext, @Nonnull final Bounds bounds) {
        
        if (painter == null) {
            return false;
            
        }
        
        return painter.accepts(toolContext, bounds);

    }

    /**
     * Same lazy delegation as the bounds test, using the painter's path-against-path check.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public boolean accept(final ToolContext toolContext, final Path shape) {
        
        if (painter == null) {
            return false;
            
        }
        
        return painter.accept(toolContext, shape);

    }

    /**
     * Marks the layout stale even when the style does not match. A matching style is bound without
     * a rebuild, which is deferred to the next lookup or hit test. A foreign style gets
     * HitTester2.ALWAYS.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public HitTester2 handleResize(final Component2 owner, final FillStyle style) {
        
        layoutValid = false;
        
        if (styleClass.isInstance(style)) {
            setStyle((TStyle) style);
            setScene(owner);
            return this;
            
        }
        
        return HitTester2.ALWAYS;

    }

    /**
     * Starts from the painter's inflated stroke bounds and adds each end's arrow geometry.
     * CIRCLE_ARROW and null placements add nothing, matching what the painter draws.
     */
    @Override
    @Nonnull
    @Attributes(nullable = false, required = true)
    public Bounds resolve(final Viewport context) {
        
        if (painter == null) {
            return Bounds.EMPTY;
            
        }
        
        Bounds r = painter.resolve(context);

        // End A uses the curve-based edge and isHead=true; end B below uses the line-based edge
        // and false, consistent with applyModifiers.
        Arrow placement = getPlacementA();
        if (placement != null && placement != Arrow.CIRCLE_ARROW) {
            final Sample s = computeEdgeA(placement);
            if (s != null) {
                final Point p1 = s.getStart();
                final Point p2 = s.getEnd();
                r = Bounds.unionOf(r, placement.createGeometry(scene, true, p1, p2).resolve(context));
                
            }
        }

        placement = getPlacementB();
        if (placement != null && placement != Arrow.CIRCLE_ARROW) {
            final Sample s = computeEdgeB(placement);
            if (s != null) {
                final Point p1 = s.getStart();
                final Point p2 = s.getEnd();
                r = Bounds.unionOf(r, placement.createGeometry(scene, false, p1, p2).resolve(context));
                
            }
        }

        return r;

    }

    /**
     * Builds an axis-aligned route from the head port to the tail port. The first child of the
     * scene, if any, acts as the bend point. Otherwise the route goes around the source node's
     * bounds, or falls back to a fixed offset. The rounded variant uses only the start, the end
     * and the middle point (x, y).
     */
    @Nonnull
    protected Path buildPath(final boolean rounded) {

        final Point pt1 = ControlFlags.getPortLocation(scene.getHead());
        double x1 = pt1.x;
        double y1 = pt1.y;
        final Point pt2 = ControlFlags.getPortLocation(scene.getTail());
        double x2 = pt2.x;
        double y2 = pt2.y;
        
        double x;
        double y;

        double[] points;

        // True for a self-loop whose two ports coincide. It steers the end direction so that start
        // and end leave on different axes.
        final boolean s = x1 == x2 && y1 == y2;

        if (scene.getChildren().size() > 0) {
            final GraphNode g = scene.getChildren().getAt(0);
            x = g.getLocation().getX();
            y = g.getLocation().getY();

            // Five points, with two bends that go vertically first: (x1,y1) to (x1,y) to (x,y) to
            // (x,y2) to (x2,y2).
            points = new double[]{x1, y1, x1, y, x, y, x, y2, x2, y2};
            
        } else {
            
            final Node2 src = ControlFlags.getSourceNode(scene);
            final double d = getArrowLength();
            if (src != null) {
                // The a1 distances are measured from minX and minY. The a2 distances are measured
                // against the values returned by getLength and getAngle, and the direction choices
                // below compare the two sets.
                final Bounds boundsb = app.geometry.Geometry.toRect(src.getPointView());
                final double iangle = boundsb.getLength();
                final double iangle2 = boundsb.getAngle();
                final double midX = boundsb.getCenterX();
                final double midY = boundsb.getCenterY();

                // A port counts as near the centre line within a quarter of the extent plus 0.03.
                // For a width of 80, x1 must lie within 20.03 of the centre X.
                final double thres1 = boundsb.width / 4D + 0.03D;
                final double thres2 = boundsb.height / 4D + 0.03D;

                final boolean nearCenterX1 = Math.abs(x1 - midX) < thres1;
                final boolean nearCenterY1 = Math.abs(y1 - midY) < thres2;
                final boolean nearCenterX2 = Math.abs(x2 - midX) < thres1;
                final boolean nearCenterY2 = Math.abs(y2 - midY) < thres2;

                final double a1x = x1 - boundsb.minX;
                final double a2x = iangle - x1;
                final double a1y = y1 - boundsb.minY;
                final double a2y = iangle2 - y1;

                final double b1x = x2 - boundsb.minX;
                final double b2x = iangle - x2;
                final double b1y = y2 - boundsb.minY;
                final double b2y = iangle2 - y2;

                double nx;
                final double ny;

                // direction codes: +-1 leave vertically, +-2 leave horizontally
                int startDir;

                // The route leaves vertically when the start is near the vertical centre line, or
                // when a vertical distance is smaller than both horizontal ones. It goes below
                // (code 1) only when the start is not near the horizontal centre and a1y exceeds
                // a2y; otherwise it goes above (-1). The horizontal branch picks left (-2) or
                // right (2) by the smaller horizontal distance.
                if (nearCenterX1 || (a2y < a1x && a2y < a2x) || (a1y < a1x && a1y < a2x)) {

                    nx = x1;
                    if (!nearCenterY1 && a1y > a2y) {

                        ny = boundsb.minY + boundsb.height + d;
                        startDir = 1;
                        
                    } else {
                        
                        ny = boundsb.minY - d;
                        startDir = -1;
                        
                    }
                    
                } else {
                    
                    ny = y1;
                    if (a1x < a2x) {
                        
                        nx = boundsb.minX - d;
                        startDir = -2;
                        
                    } else {
                        
                        nx = boundsb.minX + boundsb.width + d;
                        startDir = 2;
                        
                    }
                }

                double nnx;
                final double nny;

                int endDir;

                // Since && binds tighter than ||, this reads: near the horizontal centre, OR (a
                // horizontal distance is the smallest AND (not a loop OR the start is vertical)),
                // OR (a loop with a vertical start). In that case the end is approached
                // horizontally; otherwise vertically.
                if (nearCenterY2 || ((b1x <= b1y && b1x <= b2y) || (b2x <= b1y && b2x <= b2y)) && (!s || startDir == 1 || startDir == -1) ||
                        (s && startDir != 2 && startDir != -2)) {
                    
                    nny = y2;
                    
                    if (nearCenterX2 || b1x <= b2x) {
                        
                        nnx = boundsb.minX - d;
                        endDir = -2;
                        
                    } else {
                        
                        nnx = boundsb.minX + boundsb.width + d;
                        endDir = 2;
                        
                    }
                } else {
                    
                    nnx = x2;
                    
                    if (b1y < b2y) {
                        
                        nny = boundsb.minY - d;
                        endDir = -1;
                        
                    } else {
                        
                        nny = boundsb.minY + boundsb.height + d;
                        endDir = 1;
                        
                    }
                }

                // Opposite directions need a detour around one side, giving six points. The same
                // direction needs four points, and perpendicular directions need five. Index i
                // marks where the approach point goes, followed by the end point.
                int i;
                if (startDir == -endDir) {
                    
                    points = new double[12];
                    i = 8;

                    // For a vertical start with the opposite vertical end, for example 1 below and
                    // -1 above, the detour runs up a side column at minX - d or maxX + d between
                    // the exit row ny and the approach row nny.
                    if (startDir == 1 || startDir == -1) {

                        x = (a1x < a2x) ? boundsb.minX - d : boundsb.minX + boundsb.width + d;
                        y = nny;
                        points[4] = x;
                        points[5] = ny;
                        points[6] = x;
                        points[7] = nny;
                        
                    } else {
                        
                        y = (a1y < a2y) ? boundsb.minY - d : boundsb.minY + boundsb.height + d;
                        x = nnx;
                        points[4] = nx;
                        points[5] = y;
                        points[6] = nnx;
                        points[7] = y;
                        
                    }

                } else if (startDir == endDir) {
                
                    // With the same direction the exit and approach points share an axis. For
                    // example, if both are -2, both lie at minX - d, so they join with one
                    // straight segment.
                    x = nx;
                    y = ny;

                    points = new double[8];
                    i = 4;
                    
                } else {
                
                    points = new double[10];
                    i = 6;
                    
                    // With a horizontal start, the corner keeps the exit X and takes the approach
                    // Y; a vertical start does the reverse.
                    if (Math.abs(startDir) == 2) {
                    
                        points[4] = nx;
                        x = nx;
                        points[5] = nny;
                        y = nny;
                        
                    } else {
                    
                        points[4] = nnx;
                        x = nnx;
                        points[5] = ny;
                        y = ny;
                        
                    }
                }

                points[0] = x1;
                points[1] = y1;

                points[2] = nx;
                points[3] = ny;

                points[i++] = nnx;
                points[i++] = nny;

                points[i++] = x2;
                points[i] = y2;
                
            } else {
                
                // No source node: the bend is offset by the arrow length. For (0,0) to (100,50)
                // with d = 20, x = 20 and y = 70, giving the route (0,0), (0,70), (20,70),
                // (20,50), (100,50).
                x = x1 + d;
                y = y2 + d;

                points = new double[]{x1, y1, x1, y, x, y, x, y2, x2, y2};
            }
        }

        final Path path;
        
        // The rounded route passes only through the start, the end and (x, y), so any detour
        // points in the array are ignored.
        if (rounded) {
            path = makeRoundedPath(x1, y1, x, y, x2, y2);
            
        } else {
            path = polylinePath(points);
            
        }
        
        return path;

    }

    /**
     * Staircase through the points (x1,y1), (x1,y2), (x2,y2), (x2,y3), (x3,y3): vertical,
     * horizontal, vertical, horizontal. For example, 0,0,10,5,20,10 steps through (0,5), (10,5)
     * and (10,10).
     */
    @Nonnull
    protected static final Path makeStepPath(final double x1, final double y1, final double x2, final double y2,
            final double x3, final double y3) {
        final double[] points = new double[]{x1, y1, x1, y2, x2, y2, x2, y3, x3, y3};
        return polylinePath(points);

    }

    /**
     * Expects interleaved x,y values of even length of at least two; an odd length would read past
     * the end at points[n + 1]. The capacity is the number of points plus one.
     */
    @Nonnull
    protected static final Path polylinePath(@Nonnull final double[] points) {
        final Path path = new Path(points.length / 2 + 1);
        path.moveTo(points[0], points[1]);
        for (int n = 2; n < points.length; n += 2) {
            path.lineTo(points[n], points[n + 1]);
        }
        return path;
    }

    /**
     * Approximates a circular arc from (x1,y1) through a corner to (x3,y3) with four cubic
     * segments, then flattens them at tolerance 0.7. The arc is split at two extra on-circle
     * points, one midway between the start and the corner and one midway between the corner and
     * the end.
     */
    @Nonnull
    protected static final Path makeRoundedPath(final double x1, final double y1, final double x2, final double y2,
            final double x3, final double y3) {

        final Path path = new Path(13);
        path.moveTo(x1, y1);

        final MutableDouble ccx = new MutableDouble();
        final MutableDouble ccy = new MutableDouble();

        final double dist1 = Math.abs(x3 - x1);
        final double dist2 = Math.abs(y3 - y1);

        double cornerX;
        double cornerY;
        double startX;
        double startY;
        double endX;
        double endY;
        double radius;

        // Endpoints within one unit on both axes form a loop. The circle is centred halfway to
        // (x2,y2), and the two split points sit half the start-to-corner vector away,
        // perpendicular to it on either side.
        if (dist1 < 1D && dist2 < 1D) {

            cornerX = x2;
            cornerY = y2;

            ccx.value = (x1 + cornerX) * 0.5D;
            ccy.value = (y1 + cornerY) * 0.5D;

            startX = ccx.value + 0.5D * (y1 - cornerY);
            startY = ccy.value + 0.5D * (cornerX - x1);

            endX = ccx.value - 0.5D * (y1 - cornerY);
            endY = ccy.value - 0.5D * (cornerX - x1);

            radius = Math.sqrt((x1 - ccx.value) * (x1 - ccx.value) +
                    (y1 - ccy.value) * (y1 - ccy.value));

        } else {

            // The corner is (x2,y2) projected onto the perpendicular bisector of the chord between
            // start and end. The centre is where that bisector meets the bisector of the
            // start-to-corner chord, which makes it the circumcentre of the start, the corner and
            // the end.
            final Point mid = new Point((x3 + x1) * 0.5D, (y3 + y1) * 0.5D);
            final Point vector = new Point(-(y1 - y3), x1 - x3);
            final Point offset = new Point(x2, y2).projectOntoLine(mid, vector);

            cornerX = offset.x;
            cornerY = offset.y;

            intersectLines(cornerX, cornerY, -(y1 - y3), x1 - x3,
                    (cornerX + x1) * 0.5D, (cornerY + y1) * 0.5D, -(cornerY - y1),
                    cornerX - x1, ccx, ccy);

            radius = Math.sqrt((x1 - ccx.value) * (x1 - ccx.value) + (y1 - ccy.value) *
                    (y1 - ccy.value));

            // Adding the two radius vectors points toward the arc midpoint between the start and
            // the corner. Normalising that sum and scaling by the radius puts the split point on
            // the circle.
            final double dx = x1 - ccx.value + (cornerX - ccx.value);
            final double dy = y1 - ccy.value + (cornerY - ccy.value);
            final double dist3 = Math.sqrt(dx * dx + dy * dy);

            final double vx = dx / dist3;
            final double vy = dy / dist3;

            startX = ccx.value + radius * vx;
            startY = ccy.value + radius * vy;

            final double dx2 = x3 - ccx.value + (cornerX - ccx.value);
            final double dy2 = y3 - ccy.value + (cornerY - ccy.value);

            final double dist4 = Math.sqrt(dx2 * dx2 + dy2 * dy2);

            final double vx2 = dx2 / dist4;
            final double vy2 = dy2 / dist4;

            endX = ccx.value + radius * vx2;
            endY = ccy.value + radius * vy2;

        }

        addRoundedCorner(path, ccx.value, ccy.value, radius, x1, y1, startX, startY);
        addRoundedCorner(path, ccx.value, ccy.value, radius, startX, startY, cornerX, cornerY);
        addRoundedCorner(path, ccx.value, ccy.value, radius, cornerX, cornerY, endX, endY);
        addRoundedCorner(path, ccx.value, ccy.value, radius, endX, endY, x3, y3);

        return path.flatten(0.7D);

    }

    /**
     * Appends the arc from start1 to tangent1 around the centre. The sign of the 2D cross product
     * of the two radius vectors gives the turning direction, and it picks which perpendicular to
     * the chord is used for the mid-arc point. A zero cross product, for coincident or opposite
     * points, falls back to a straight line, so the chord is never normalised when its length is
     * zero.
     */
    private static void addRoundedCorner(final Path path, final double centerX, final double centerY, final double radius,
            final double start1X, final double start1Y, final double tangent1X, final double tangent1Y) {

        double x = start1X - tangent1X;
        double y = start1Y - tangent1Y;

        final double cp = (start1X - centerX) * (tangent1Y - centerY) - (start1Y - centerY) * (tangent1X - centerX);

        double scx, scy;

        if (cp < 0D) {

            final double dist = Math.sqrt(x * x + y * y);
            x /= dist;
            y /= dist;

            scx = centerX + radius * y;
            scy = centerY - radius * x;

            addCubicSegment(path, centerX, centerY, scx, scy, start1X, start1Y, tangent1X, tangent1Y);

        } else if (cp > 0D) {

            final double dist = Math.sqrt(x * x + y * y);
            x /= dist;
            y /= dist;

            scx = centerX - radius * y;
            scy = centerY + radius * x;

            addCubicSegment(path, centerX, centerY, scx, scy, start1X, start1Y, tangent1X, tangent1Y);

        } else {

            path.lineTo(tangent1X, tangent1Y);

        }
    }

    /**
     * Builds one cubic segment through the mid-arc point. For symmetric control points, the curve
     * at t = 0.5 equals 1/8 of the endpoints plus 3/4 of the control midpoint. Solving for that
     * midpoint gives the chord midpoint plus 4/3 of its offset to the arc point.
     */
    private static void addCubicSegment(final Path path, final double centerX, final double centerY, final double offsetX,
            final double offsetY, final double start1X, final double start1Y, final double tangent1X, final double tangent1Y) {

        final double avgX = (tangent1X + start1X) * 0.5D;
        final double avgY = (tangent1Y + start1Y) * 0.5D;

        final double cX = avgX + (offsetX - avgX) * 1.3333333D;
        final double cY = avgY + (offsetY - avgY) * 1.3333333D;

        final MutableDouble ix6 = new MutableDouble();
        final MutableDouble iy6 = new MutableDouble();

        // Each control point lies where the tangent at an endpoint, perpendicular to its radius,
        // meets the line through c parallel to the chord.
        intersectLines(start1X, start1Y, -(start1Y - centerY), start1X - centerX, cX, cY, tangent1X - start1X,
                tangent1Y - start1Y, ix6, iy6);

        final MutableDouble ix7 = new MutableDouble();
        final MutableDouble iy7 = new MutableDouble();

        intersectLines(tangent1X, tangent1Y, -(tangent1Y - centerY), tangent1X - centerX, cX, cY, tangent1X - start1X,
                tangent1Y - start1Y, ix7, iy7);

        path.cubicTo(ix6.value, iy6.value, ix7.value, iy7.value, tangent1X, tangent1Y);

    }

    /**
     * Intersects the line p + s*v with q + t*w by solving for t from 2D cross products. For
     * p=(0,0), v=(1,0), q=(5,-3), w=(0,1): w = 1, t = 3, which gives the point (5,0). For parallel
     * lines it returns p and false.
     */
    private static boolean intersectLines(final double px, final double py, final double vx, final double vy,
            final double qx, final double qy, final double wx, final double wy, final MutableDouble ix, final MutableDouble iy) {

        final double w = wy * vx - wx * vy;
        if (w != 0D) {

            final double t = (vx * (py - qy) - vy * (px - qx)) / w;

            ix.value = qx + t * wx;
            iy.value = qy + t * wy;

            return true;

        } else {
            
            ix.value = px;
            iy.value = py;

            return false;

        }
    }

    @Attributes(required = true, nullable = false)
    public final double getArrowLength() {
        return arrowLength;
    }

    /**
     * Does not invalidate the layout; the new length takes effect at the next updateLayout.
     */
    @Attributes(required = true, nullable = false)
    public final void setArrowLength(final double value) {
        arrowLength = value;
    }

    @Nonnull
    @Attributes(required = true, nullable = false)
    public final SmoothingPolicy getAnchorMode() {
        return anchorMode;
    }

    /**
     * Like the other setters, it changes only the field; the smoothing uses it at the next
     * rebuild.
     */
    @Attributes(required = true, nullable = false)
    public final void setAnchorMode(@Nonnull final SmoothingPolicy value) {
        anchorMode = value;
    }

    @Attributes(required = true, nullable = false)
    public final boolean isMirrored() {
        return mirrored;
    }

    @Attributes(required = true, nullable = false)
    public final void setMirrored(final boolean value) {
        mirrored = value;
    }

    /**
     * Exposes the unsmoothed outline, which is null until the first layout.
     */
    @Override
    public Path getPortModel() {
        return outline;
    }

    /**
     * Render group with fixed child slots: 0 for the stroke, 1 for the B-end arrow and 2 for the
     * A-end arrow. EmptyPiece fills gaps so each slot keeps its index. The same object answers hit
     * and bounds queries against its stored shape.
     */
    private static class CalloutPainter<TStyle extends FillStyle> extends RenderGroup implements Geometry2, HitTester2, PopupFilter, InputFilter, Handler {
        
        /**
         * Holds the smoothed path when built by updateLayout, or the flattened outline when built
         * by createNode and updateNode.
         */
        private Path shape;
        private Colour stroke;
        /**
         * Holds the usesDecoration flag; only when it is true may resolveShape apply a
         * BridgeRenderer.
         */
        private final boolean animated;
        private final Geometry decoration;
        /**
         * Change stamp compared in updatePieces. It holds either the last BridgeRenderer state
         * hash or the fixed default set in resolveShape.
         */
        private long timestamp;
        private Arrow placementA;
        private Arrow placementB;
        /**
         * The names are crossed: edgeA caches the host's computeEdgeB sample for slot 1, and edgeB
         * caches the computeEdgeA sample for slot 2. Both are recomputed only when the stroke is
         * rebuilt or a placement changes.
         */
        private Sample edgeA;
        private Sample edgeB;
        
        public CalloutPainter(final Path path, final Colour s,
                final boolean animated, final Geometry decorations, final Arrow placementA, final Arrow placementB) {
            
            this.shape = path;
            this.stroke = s;
            this.animated = animated;
            this.decoration = decorations;
            this.placementA = placementA;
            this.placementB = placementB;
            
        }

        /**
         * Rebuilds all children from scratch. The stroke goes in slot 0 only when both the stroke
         * and the resolved path exist. Padding before each arrow keeps the B arrow at index 1 and
         * the A arrow at index 2, even when the earlier slots have nothing to draw.
         */
        private void buildPieces(final RenderContext toolContext, final ShapeRendererBase<TStyle> host) {
            
            final Path path = resolveShape(toolContext);
            
            getChildren().clear();
        
            if (stroke != null && path != null) {
            
                final ShapeRenderer pathPainter = new ShapeRenderer(path.toPath2D((AffineMatrix) null));
                pathPainter.setStrokeStyle(stroke);

                getChildren().add(pathPainter);
                
            }
        
            Arrow placement = placementB;
            if (placement != null && placement != Arrow.CIRCLE_ARROW) {
            
                final Sample s = host.computeEdgeB(placement);
                if (s != null) {
                    
                    final Point p1 = s.getStart();
                    final Point p2 = s.getEnd();

                    final Brush pieceFactory = placement.createRenderer(host.scene, false, p1, p2);
                    final Painter piece = pieceFactory.createNode(toolContext);

                    if (piece != null) {
                        
                        if (getChildren().size() == 0) {
                            getChildren().add(new EmptyPiece<>());
                            
                        }
                        getChildren().add(piece);
                        
                    }
                    
                }
                
            }

            placement = placementA;
            if (placement != null && placement != Arrow.CIRCLE_ARROW) {
                
                final Sample s = host.computeEdgeA(placement);
                if (s != null) {
                
                    final Point p1 = s.getStart();
                    final Point p2 = s.getEnd();
                    
                    final Brush pieceFactory = placement.createRenderer(host.scene, true, p1, p2);
                    final Painter piece = pieceFactory.createNode(toolContext);

                    if (piece != null) {
                        
                        while (getChildren().size() < 2) {
                            getChildren().add(new EmptyPiece<>());
                            
                        }
                        getChildren().add(piece);
                        
                    }
                    
                }
                
            }

        }

        /**
         * Updates the children in place. When slot 0 already holds a ShapeRenderer backed by a
         * Path2D.Double and both the shape and the stroke exist, only the style is refreshed. Its
         * geometry is rewritten only if the stamp or the path changed. Otherwise the stroke slot
         * is created, replaced or blanked, and a full placement recompute is forced.
         */
        private void updatePieces(final RenderContext toolContext, final ShapeRendererBase<TStyle> host, final Colour strokeSpec, final long animationStamp, Path shape, final Arrow placementA, final Arrow placementB) {
            
            Path2D.Double t = null;
            ShapeRenderer h = null;
            boolean rebuildStroke = false;
            boolean recomputePlacements = false;

            if (getChildren().size() > 0 && getChildren().get(0) instanceof ShapeRenderer) {
                
                h = (ShapeRenderer) getChildren().get(0);
                if (h.getShape() instanceof Path2D.Double) {
                    t = (Path2D.Double) h.getShape();
                    
                }
            }
            
            if (shape != null && strokeSpec != null && t != null) {
                
                stroke = strokeSpec;
                h.setStrokeStyle(strokeSpec);
                
                // isSamePath compares the new flattened path with the stored one; either that or a
                // new stamp triggers a rewrite.
                if (timestamp != animationStamp || !shape.isSamePath(this.shape)) {
                    rebuildStroke = true;
                    timestamp = animationStamp;
                    this.shape = shape;
                    shape = resolveShape(toolContext);

                    // The bridged path is copied into the existing Path2D, so the ShapeRenderer
                    // child is reused instead of replaced.
                    shape.copyTo(t, null);

                }
                
            } else {
                
                timestamp = animationStamp;
                stroke = strokeSpec;
                this.shape = shape;
                
                if(stroke != null) {
                
                    shape = resolveShape(toolContext);

                    if (shape != null) {

                        if(t != null) {
                                
                            shape.copyTo(t, null);
                                
                        } else {
                                
                            final Path2D path = shape.toPath2D((AffineMatrix) null);
                            final ShapeRenderer n = new ShapeRenderer(path);
                            n.setStrokeStyle(stroke);
                            if(getChildren().size() > 0) {
                                getChildren().set(0, n);
                            } else {
                                getChildren().add(n);
                            }
                            
                        }
                    }
                
                } else if(t != null) {
                    
                    // With the stroke removed, slot 0 is blanked rather than deleted, so the arrow
                    // pieces keep indices 1 and 2.
                    getChildren().set(0, new EmptyPiece<>());
                    
                }
                
                rebuildStroke = true;
                
            }
            // Placements are compared with equals here, but an existing piece is reused below only
            // when it is the identical placement object.
            if (rebuildStroke || !Objects.equals(this.placementA, placementA) || !Objects.equals(this.placementB, placementB)) {
                recomputePlacements = true;
                
            }
            
            Arrow placement = placementB;
            Painter currentPiece = getChildren().size() > 1 ? getChildren().get(1) : null;
            
            if (placement == null || placement == Arrow.CIRCLE_ARROW) {
                
                this.placementB = placement;
                
                if (getChildren().size() > 1) {
                    
                    if (!(currentPiece instanceof EmptyPiece)) {
                        
                        getChildren().set(1, new EmptyPiece<>());
                        
                    }
                }
            
            } else {
            
                // The edge sample is cached across updates and recomputed only on the first use or
                // when the stroke or a placement changed.
                if (edgeA == null || recomputePlacements) {
                    edgeA = host.computeEdgeB(placement);
                    
                }
                if (edgeA != null) {
                
                    final Point p1 = edgeA.getStart();
                    final Point p2 = edgeA.getEnd();

                    final Brush pieceFactory = placement.createRenderer(host.scene, false, p1, p2);

                    // Reuses the current piece through updateNode only when it is a real piece
                    // created for this same placement. A new placement or an empty slot goes
                    // through createNode.
                    if (currentPiece != null && !(currentPiece instanceof EmptyPiece) && this.placementB == placement) {
                        
                        Painter rPiece = pieceFactory.updateNode(toolContext, currentPiece);
                        getChildren().set(1, rPiece);
                    
                    } else {
                        
                        this.placementB = placement;
                        Painter piece = pieceFactory.createNode(toolContext);
                        
                        if (piece != null) {
                            
                            if (getChildren().size() > 1) {
                                
                                getChildren().set(1, piece);
                                
                            } else {
                                
                                // An empty list gets a slot-0 placeholder first, so the new piece
                                // lands at index 1.
                                if (getChildren().size() == 0) {
                                    getChildren().add(new EmptyPiece<>());
                                    
                                }
                                getChildren().add(piece);
                                
                            }
                        } else if (getChildren().size() > 1 && !(currentPiece instanceof EmptyPiece)) {
                            
                            getChildren().set(1, new EmptyPiece<>());
                            
                        }
                    }
                
                } else {
            
                    // No intersection means no arrow, so a real piece in slot 1 is blanked while
                    // the slot count stays the same.
                    this.placementB = placement;
                    
                    if (getChildren().size() > 1 && !(currentPiece instanceof EmptyPiece)) {
                        
                        getChildren().set(1, new EmptyPiece<>());
                        
                    }
                }
            }

            placement = placementA;
            currentPiece = getChildren().size() > 2 ? getChildren().get(2) : null;
            
            if (placement == null || placement == Arrow.CIRCLE_ARROW) {
                
                this.placementA = placement;
                
                if (getChildren().size() > 2) {
                    
                    if (!(currentPiece instanceof EmptyPiece)) {
                        
                        getChildren().set(2, new EmptyPiece<>());
                        
                    }
                }
            
            } else {
            
                // Fills edgeB from computeEdgeA for the A end, with the same caching rule as the B
                // end.
                if (edgeB == null || recomputePlacements) {
                    edgeB = host.computeEdgeA(placement);
                    
                }
                if (edgeB != null) {
                
                    final Point p1 = edgeB.getStart();
                    final Point p2 = edgeB.getEnd();
                    
                    final Brush pieceFactory = placement.createRenderer(host.scene, true, p1, p2);

                    if (currentPiece != null && !(currentPiece instanceof EmptyPiece) && this.placementA == placement) {
                        
                        Painter rPiece = pieceFactory.updateNode(toolContext, currentPiece);
                        
                        getChildren().set(2, rPiece);
                    
                    } else {
                        
                        this.placementA = placement;
                        final Painter piece = pieceFactory.createNode(toolContext);
                        
                        if (piece != null) {
                            
                            if (getChildren().size() > 2) {
                                
                                getChildren().set(2, piece);
                                
                            } else {
                                
                                // Pads slots 0 and 1 so the A-end piece lands at index 2.
                                while (getChildren().size() < 2) {
                                    getChildren().add(new EmptyPiece<>());
                                    
                                }
                                getChildren().add(piece);
                                
                            }
                        } else {
                            
                            // Slot 2 is the last one, so an A end with no piece trims the list
                            // instead of padding it with EmptyPiece.
                            while (getChildren().size() > 2) {
                                getChildren().remove(2);
                                
                            }
                            
                        }
                    }
                
                } else {
                    
                    this.placementA = placement;
                    
                    while (getChildren().size() > 2) {
                        getChildren().remove(2);
                        
                    }
                
                }
            }
        }

        /**
         * Returns the stored shape unchanged unless the painter is animated and a BridgeRenderer
         * is found in the context. In that case it returns the bridged path with the decoration
         * and stamps the state hash. Every call resets the stamp first.
         */
        private Path resolveShape(final RenderContext toolContext) {
            
            Path result = shape;
            // default stamp used when no bridge renderer supplies one
            timestamp = 42L;

            if (animated && toolContext != null) {

                final BridgeRenderer adjuster = toolContext.lookup(BridgeRenderer.class);

                if (adjuster != null) {
                    timestamp = adjuster.getStateHash(toolContext);
                    result = adjuster.bridgePathWithSettings(toolContext, result, decoration);

                }
            }

            return result;

        }
        
        /**
         * Point hit tolerance is half the stroke thickness plus the scale; with thickness 4 and
         * scale 1, a point within 3 units of the path counts as a hit.
         */
        @Override
        public final boolean accepts(final ToolContext context, @Nonnull final Point position) {
            return stroke != null && shape.isNear(position, stroke.getThickness() * 0.5D + context.getScale());
        
        }

        /**
         * Bounds and path tests use a looser tolerance than point tests: the full thickness plus
         * the scale.
         */
        @Override
        public final boolean accepts(final ToolContext context, @Nonnull final Bounds bounds) {
            if (stroke != null) {
            
                return shape.intersectsPath(bounds, context.getScale() + stroke.getThickness());
            
            } else {
            
                return false;
            
            }
        }

        @Override
        public final boolean accept(final ToolContext context, final Path other) {
            if (stroke != null) {
            
                return shape.intersectsPath(other, context.getScale() + stroke.getThickness());
            
            } else {
            
                return false;
            
            }
        }

        /**
         * Uses the stored, unbridged shape inflated by the full stroke thickness; with no stroke
         * it reports empty bounds.
         */
        @Override
        @Nonnull
        public final Bounds resolve(final Viewport context) {
            if (stroke != null) {
            
                final double thickness = stroke.getThickness();
                final Bounds bounds = shape.getBounds();
                return bounds.inflate(thickness);
            
            } else {
            
                return Bounds.EMPTY;
            
            }
        }

        /**
         * Viewport culling uses only the stroke thickness, with no scale term.
         */
        @Override
        public final boolean accepts(final Viewport context, @Nonnull final Bounds bounds) {
            return stroke != null && shape.intersectsPath(bounds, stroke.getThickness());
            
        }
        
        /**
         * Placeholder that paints nothing; it holds a child slot so the later arrow pieces keep
         * fixed indices.
         */
        private static final class EmptyPiece<TStyle extends FillStyle> implements Painter {

            @Override
            public void paint(final RenderContext renderer, final Graphics2D graphics) {
            }
            
        }
    }
}
