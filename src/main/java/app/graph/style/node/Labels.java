/*
 * Fits a PathStyle's path, given in the unit square, into a node's viewport and serves that one
 * fitted shape for painting, bounds, clipping, hit testing, popup and input filtering and lookup.
 * Each create method stores the style and viewport on this same object and, apart from
 * createLookup, recomputes the two matrices; lookup recomputes them when it hands out this object.
 * All later queries read the shared path, userToDevice and deviceToUser fields, so they reflect
 * the most recent create call. Painting goes through createNode and updateNode, which reuse a
 * CachedShapeRenderer that rebuilds its Java shape only when bounds, matrix or path change.
 */
package app.graph.style.node;

import app.geometry.AffineMatrix;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.binding.Lookup;
import app.binding.Node2;
import app.util.Attributes;
import app.util.ImageFilters;
import app.view.Brush;
import app.view.Colour;
import app.view.EmptyRenderer;
import app.view.input.HitTester2;
import app.view.Geometry2;
import app.view.Painter;
import app.view.RenderContext;
import app.view.ShapeRenderer;
import app.view.Viewport;
import app.view.Handler;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.Path2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A general {@link RenderState} implementation that renders a
 * {@link Path} which is scaled to fit aspect ratio preserving inside the viewport.
 * All rendering parameters are read from a {@link PathStyle} node.
 * <p>
 * Default node displays an unit square.
 */
public class Labels
implements
    RenderState,
    Clipper,
    Geometry2,
    Handler,
    PopupFilter,
    InputFilter,
    HitTester2,
    Lookup,
    Brush
{

/**
 * Last PathStyle passed to a create method; until one runs it is null, so every method that reads
 * it needs a create call first.
 */
private PathStyle style;
private Node2 viewport;
/**
 * Snapshot of style.getPath() taken in updateTransforms, in unit-square coordinates; may be null,
 * and every query checks for that.
 */
private Path path;
/**
 * Maps the unit square onto the fitted rectangle inside the viewport; changed in place by
 * setTransform, never replaced.
 */
private final AffineMatrix userToDevice = new AffineMatrix();
/**
 * Intended inverse of userToDevice, used to bring device points into unit-square coordinates
 * before testing them against path.
 */
private final AffineMatrix deviceToUser = new AffineMatrix();
/**
 * Width/height ratio chosen by computeRatio on the last updateTransforms with a non-empty
 * viewport.
 */
private double ratio;

public Labels() {
    this.style = null;
    this.viewport = null;
}

/**
 * @return Never null.
 */
protected final @Nonnull
PathStyle
getStyle() {
    return this.style;
}

protected final void setStyle(
    final @Nonnull PathStyle style
) {
    this.style = style;
}

/**
 * @return Never null.
 */
protected final @Nonnull
Node2 getViewport() {

    return this.viewport;
}

protected final void setViewport(
    final @Nonnull Node2 node
) {
    this.viewport = node;
}

/**
 * Stores the node (cast to {@link PathStyle})
 * and returns this object
 * or {@link EmptyRenderer#INSTANCE} if the node is not a {@link PathStyle}.
 *
 * @see RenderState#getBrush
 */
@Override
@Attributes(nullable = false, required = true)
public @Nonnull
Brush createBrush(
    final @Nonnull Node2 viewport, final @Nonnull NodeStyle data
) {

    // Any other NodeStyle type makes this object refuse the role and return the shared empty
    // renderer instead, leaving its stored state untouched.
    final PathStyle style = ( data instanceof PathStyle ) ? ( (PathStyle)data ) : null;

    if ( style != null ) {
        setStyle( style );
        setViewport( viewport );
        // Must run after both setters, since it reads style and viewport.
        updateTransforms();
        return this;
    }
    else {
        return EmptyRenderer.INSTANCE;
    }
}

/**
 * Stores the node (cast to {@link PathStyle})
 * and returns this object
 * or {@link Geometry2#EMPTY} if the node is not a {@link PathStyle}.
 *
 * @see RenderState#getGeometry
 */
@Override
@Attributes(nullable = false, required = true)
public @Nonnull
Geometry2 createGeometry(
    final @Nonnull Node2 viewport, final @Nonnull NodeStyle data
) {

    final PathStyle style = ( data instanceof PathStyle ) ? ( (PathStyle)data ) : null;

    if ( style != null ) {
        setStyle( style );
        setViewport( viewport );
        updateTransforms();
        return this;
    }
    else {
        return Geometry2.emptyResolver;
    }
}

    @Override
    @Attributes(nullable = false, required = true)
    public @Nonnull
    HitTester2 createHitTester(
            final @Nonnull Node2 viewport, final @Nonnull NodeStyle data
    ) {

        final PathStyle style = ( data instanceof PathStyle ) ? ( (PathStyle)data ) : null;

        if ( style != null ) {
            setStyle( style );
            setViewport( viewport );
            updateTransforms();
            return this;
        }
        else {
            return HitTester2.ALWAYS;
        }

    }

/**
 * Stores the node (cast to {@link PathStyle})
 * and returns this object
 * or {@link PopupFilter#VOID} if the node is not a {@link PathStyle}.
 * @see RenderState#getPopupFilter
 */
@Override
@Attributes(nullable = false, required = true)
public @Nonnull
PopupFilter createPopupFilter(
    final @Nonnull Node2 viewport, final @Nonnull NodeStyle data
) {
    final PathStyle style = ( data instanceof PathStyle ) ? ( (PathStyle)data ) : null;

    if ( style != null ) {
        setStyle( style );
        setViewport( viewport );
        updateTransforms();
        return this;
    }
    else {
        return PopupFilter.NEVER;
    }
}

@Override
@Attributes(nullable = false, required = true)
public @Nonnull
Handler createHandler(
    final @Nonnull Node2 viewport, final @Nonnull NodeStyle data
) {
    final PathStyle style = ( data instanceof PathStyle ) ? ( (PathStyle)data ) : null;

    if ( style != null ) {
        setStyle( style );
        setViewport( viewport );
        updateTransforms();
        return this;
    }
    else {
        return Handler.acceptNone;
    }

}

@Override
@Attributes(nullable = false, required = true)
public @Nonnull
Lookup createLookup(
    final @Nonnull Node2 viewport, final @Nonnull NodeStyle data
) {
    final PathStyle style = ( data instanceof PathStyle ) ? ( (PathStyle)data ) : null;

    // Unlike the other create methods the matrices are not updated here; lookup does that when it
    // returns this object.
    if ( style != null ) {
        setStyle( style );
        setViewport( viewport );
        return this;
    }
    else {
        return Lookup.EMPTY;
    }
}

@Override
public <TLookup> TLookup lookup(Class<TLookup> clazz) {
    // Recomputing before handing out this object keeps path and matrices in step with the stored
    // style and viewport.
    if (clazz.isInstance(this)) {
        updateTransforms();
        return clazz.cast(this);
    }
    return null;
}

@Override
@Attributes(nullable = false, required = true)
public boolean accepts(
    final Viewport viewport, final @Nonnull Bounds q
) {
    // The device rectangle of the unit square is origin (translateX, translateY) with size
    // (scaleX, scaleY), so visibility is tested against that whole fitted rectangle rather than
    // the path's own bounds.
    final AffineMatrix t = this.userToDevice;
    final double
        swx = t.getScaleX()
        ,
        swy = t.getScaleY();

    return
        Geometry.rectIntersectsRect(
            t.getTranslateX(), t.getTranslateY(),
            swx, swy,
            q.minX, q.minY,
            q.width, q.height
        );
}

    /**
     * See {@link RenderState#getClipper}.
     */
    @Override
    public Clipper createClipper(final @Nonnull Node2 node, @Nonnull final NodeStyle data) {
        final PathStyle style = (data instanceof PathStyle) ? ((PathStyle) data) : null;

        if (style != null) {
            setStyle(style);
            setViewport(node);
            updateTransforms();
            return this; // Return this clipper.
        } else {
            return EmptyClipper.INSTANCE;
        }
    }

/**
 * Returns the viewport bounds.
 */
public final @Nonnull
PointView getViewportSize() {
    return this.viewport.getPointView();
}

/**
 * Recomputes path, ratio and both matrices from style and viewport. Example: viewport at (0,0)
 * sized 200x100 with ratio 1 gives aspect 2 > 1, so vw = 100, vh = 100, x = 50, y = 0, and user
 * (1,1) maps to device (150,100).
 */
protected void updateTransforms() {
    this.path = this.style.getPath();

    final PointView
        s = getViewportSize();

    final double
        w = s.getWidth();

    final double
        h = s.getHeight();

    // The fitting divides by h and vw/vh, so an empty or inverted viewport takes the else branch
    // instead.
    if ( w > 0.0 && h > 0.0 ) {

        final double
            aspect_ratio = w / h;

        // When the style gives no valid ratio this equals aspect_ratio, so the else arms below
        // give vw = w and vh = h and the path stretches to fill the whole viewport.
        this.ratio = computeRatio();

        // A viewport wider than the ratio keeps full height and narrows the width; otherwise full
        // width is kept and the height shrinks, so the result always fits inside the viewport.
        final double
            vw = ( aspect_ratio > this.ratio )
                ? this.ratio * h
                : w
            ;

        final double
            vh = ( aspect_ratio > this.ratio )
                ? h
                : w / this.ratio
            ;

        // Half of the unused width and height go on each side, centring the fitted rectangle.
        final double
            x = s.getX() + ( w - vw ) * 0.5;

        final double
            y = s.getY() + ( h - vh ) * 0.5;

        this.userToDevice.setTransform(
            vw, 0.0,
            0.0, vh,
            x, y
        );

        // Exact inverse of the matrix above: device x maps to (x_device - x) / vw, and likewise
        // for y.
        this.deviceToUser.setTransform(
            1.0 / vw,
            0.0,
            0.0,
            1.0 / vh,
            -x / vw,
            -y / vh
        );

    }
    else {

        // Degenerate viewport: the unit square collapses onto its zero or negative size at the
        // viewport origin.
        this.userToDevice.setTransform(
            w, 0.0,
            0.0, h,
            s.getX(), s.getY()
        );

        // Here only the origin is subtracted, with no scaling.
        this.deviceToUser.setTransform(
            1.0, 0.0,
            0.0, 1.0,
            -s.getX(), -s.getY()
        );
    }
}

/**
 * Prefers the style's ratio when it is positive and finite; otherwise falls back to the viewport's
 * w/h, and to 1.0 when the viewport is empty.
 */
protected double computeRatio() {
    final double r = this.style.getAspectRatio();

    if ( Labels.isValidRatio( r ) ) {
        return r;
    }
    else {
        final PointView s = getViewportSize();
        final double w = s.getWidth();
        final double h = s.getHeight();

        if ( w > 0.0 && h > 0.0 ) {
            return w/h;
        }
        else {
            return 1.0;
        }
    }
}

/**
* Renders the path in units such that path always fits
* inside the viewport, while preserving the path's aspect ratio.
* Returns null if there is nothing to paint.
 */
@Override
public @Nullable
Painter createNode(final RenderContext context) {

    final PointView bounds = getViewportSize();

    final double
        w = bounds.getWidth();

    final double
        h = bounds.getHeight();

    final Painter
        painter;

    // Nothing is painted when there is no path, when neither border nor paint is set, or when the
    // viewport has no area.
    if (
        this.path != null
        &&
        ( this.style.getBorder() != null
            ||
            this.style.getPaint() != null
        )
        &&
        + w > 0.0 && h > 0.0
    ) {
        // The gradient, if relative, is fitted to the device rectangle of the unit square, the
        // same rectangle used by the visibility test.
        painter =
            new CachedShapeRenderer(
                this.path,
                bounds,
                this.style.getBorder(),
                resolvePaint( getPathBounds() ),
                this.userToDevice
            )
        ;
    }
    else {
        painter = null;
    }

    return painter;
}

@Override
public @Nullable
Painter updateNode(
    final RenderContext context,
    final @Nullable Painter previous_painter
) {
    Painter
        painter;

    // Only a painter made by this class can be updated in place; anything else is dropped and
    // rebuilt below.
    if ( previous_painter instanceof CachedShapeRenderer ) {

        final CachedShapeRenderer
            old_painter = (CachedShapeRenderer)previous_painter;

        // Unlike createNode, this does not check border or paint for null, so an existing painter
        // keeps living with both unset.
        if (
            this.path != null
            &&
            getViewportSize().getWidth() > 0.0
            &&
            getViewportSize().getHeight() > 0.0
        ) {
            painter =
                old_painter.update(
                    this.path,
                    getViewportSize(),
                    this.style.getBorder(),
                    resolvePaint( getPathBounds() ),
                    this.userToDevice
                );
        }
        else {
            painter = null;
        }
    }
    else {
        painter = null;
    }

    // Falls back to a fresh painter whenever reuse was not possible; createNode may itself return
    // null.
    painter = painter != null ? painter : createNode( context );

    return painter;
}

/**
 * Shape renderer that keeps the transformed path
 * and rebuilds it only when the bounds, transform or path change.
 */
private static class CachedShapeRenderer
extends
    ShapeRenderer
{

    /**
     * Viewport bounds at the last shape build, compared field by field in update to detect a
     * resize or move.
     */
    private double
        x, y, width, height;

    /**
     * Stored as a clone because Labels changes userToDevice in place; keeping the same object
     * would make the matches check in update compare the matrix with itself.
     */
    private AffineMatrix ax;

    private Path path;

    CachedShapeRenderer(
        final Path path, final PointView bounds,
        final Colour border_colour,
        final Paint paint,
        final AffineMatrix ax
    ) {

        this.x = bounds.getX();
        this.y = bounds.getY();
        this.width = bounds.getWidth();
        this.height = bounds.getHeight();
        this.ax = ax.clone();

        setShape(
            path.toPath2D( this.ax )
        );
        setStrokeStyle( border_colour );
        setFillPaint( paint );

        // Cloned for the same reason as ax, so the equals check in update sees later edits to the
        // style's path.
        this.path = path.clone();

    }

    Painter update(
        final Path path, final PointView bounds,
        final Colour border_colour,
        final Paint paint,
        final AffineMatrix ax
    ) {

        // Stroke and fill are cheap to set and are refreshed on every update, whether or not the
        // geometry changed.
        setStrokeStyle( border_colour );
        setFillPaint( paint );

        boolean hit = false;

        // Update Java shape?

        if (
            bounds.getX() != this.x
            ||
            bounds.getY() != this.y
            ||
            bounds.getWidth() != this.width
            ||
            bounds.getHeight() != this.height
            ||
            ! ax.matches( this.ax )
        ) {
            hit = true;

            this.x = bounds.getX();
            this.y = bounds.getY();
            this.width = bounds.getWidth();
            this.height = bounds.getHeight();

            this.ax = ax.clone();
        }

        if ( ! this.path.equals( path ) ) {
            hit = true;

            this.path = path.clone();
        }

        if ( hit ) {
            // Writes the transformed path into the existing Java shape instead of allocating a new
            // one; this cast relies on the shape built in the constructor being a Path2D.Double.
            path.copyTo((Path2D.Double) getShape(), ax);
        }

        return this;
    }

}

/**
 * Viewport (0,0) is its top-left corner and (1,1) its bottom-right corner.
 * Therefore PathStyle.path should be defined in this [0,1]x[0,1] rectangle.
 */
@Override
public boolean accepts(
    final ToolContext viewport,
    final @Nonnull Point p
) {

    final PointView bounds = getViewportSize();

    final double
        w = bounds.getWidth();

    final double
        h = bounds.getHeight();

    final boolean
        hit;

    if ( this.path != null && w > 0.0 && h > 0.0 ) {

        final Point pp = this.deviceToUser.transform( p );
        // Tolerance in unit-square units: the tool scale divided by the larger viewport side.
        // Example: scale 2 on a 200x100 viewport gives 0.01.
        final double threshold = viewport.getScale() / Math.max( w, h );

        // A point counts as a hit if it lies inside the path, within tolerance, or close to its
        // outline.
        hit =
            this.path.containsPointWithin( pp, threshold )
            ||
            this.path.isNear( pp, threshold );
    }
    else {
        hit = false;
    }

    return hit;
}

@Override
public boolean accepts(
        final ToolContext viewport,
        final @Nonnull Bounds bounds
) {
    final PointView pointView = getViewportSize();
    final double
            w = pointView.getWidth();
    final double
            h = pointView.getHeight();
    final boolean
            hit;
    // The query rectangle is mapped into unit-square space through its two corners so it can be
    // tested against the untransformed path.
    if ( w > 0.0 && h > 0.0 ) {
        final Point p0 = bounds.getPoint();
        final Point pp0 = this.deviceToUser.transform( p0 );

        final Point p1 = bounds.getNegated();
        final Point pp1 = this.deviceToUser.transform( p1 );
        final double
                x = pp0.x;
        final double
                y = pp0.y;
        final double
                xx = pp1.x;
        final double
                yy = pp1.y;
        final Bounds clipRect = new Bounds( x, y, xx - x, yy - y );
        final double threshold = viewport.getScale() / Math.max( w, h );

        hit = this.path != null && this.path.intersectsPath( clipRect, threshold );
    }
    else if ( + w > 0.0 || h > 0.0 ) {
        hit = bounds.intersectsSegment( Geometry.topLeft( pointView ), Geometry.bottomRight( pointView ) );
    }
    else {
        // With no positive side the viewport is a point; the query is grown by the tool scale so
        // it can still be picked.
        hit = bounds.inflate( viewport.getScale() ).containsPoint( Geometry.topLeft( pointView ) );
    }
    return hit;
}

@Override
public boolean accept(
    final ToolContext viewport,
    final Path p
) {

    // Here the opposite direction is used: the stored path is moved to device space and tested
    // against p with the tool scale as tolerance.
    return this.path != null && p.intersectsPath( this.path.createTransformed( this.userToDevice ), viewport.getScale() );
}

@Override
public @Nonnull
Bounds resolve(
    final Viewport viewport
) {

    // A style without a path paints nothing, so it has no bounds.
    if ( this.path == null ) {
        return Bounds.EMPTY;
    }

    // The unit-square bounds of the path are mapped corner by corner. Example: bounds (0,0,1,1)
    // with scale 100 and translation (50,0) give (50,0,100,100).
    final Bounds
        path_bounds = this.path.getBounds();

    // Get bounds corners in device space.
    final Point
        p0 = path_bounds.getPoint();

    final Point
        pp0 = this.userToDevice.transform( p0 );

    final Point
        p1 = path_bounds.getNegated();

    final Point
        pp1 = this.userToDevice.transform( p1 );

    final double
        x = pp0.x;

    final double
        y = pp0.y;

    final double
        xx = pp1.x;

    final double
        yy = pp1.y;

    return new Bounds( x, y, xx - x, yy - y );
}

@Override
public @Nullable Point intersectSegment(
    final @Nonnull Point source,
    final @Nonnull Point target
) {

    // Both ends go into unit-square space so findRayIntersection works on the untransformed path.
    final Point
        p0 = this.deviceToUser.transform( source ),
        pp0 = this.deviceToUser.transform( target );

    final PointView s = getViewportSize();
    // About one device unit along the larger viewport side, in unit-square units; a 200x100
    // viewport gives 0.005.
    final double threshold = 1.0 / Math.max( s.getWidth(), s.getHeight() );

    final double
        f = this.path != null ? this.path.findRayIntersection(p0, pp0, threshold) : Double.POSITIVE_INFINITY;

    // f is the fraction along source-to-target where the ray meets the path; POSITIVE_INFINITY,
    // also used when there is no path, means no intersection and yields null.
    if ( f < Double.POSITIVE_INFINITY ) {

        // The hit point is p0 + (target - p0) * f in unit-square space, then mapped back to device
        // space. Example: f = 0.5 gives the midpoint of the segment.
        final Point
            v = Point.subtract( pp0, p0 ),
            pp = Point.multiply( v, f ),
            ppp = Point.add( p0, pp );

        return this.userToDevice.transform( ppp );

    }
    else {
        return null;
    }
}

@Override
public boolean containsPoint(
    final @Nonnull Point source
) {

    final Point p0 = this.deviceToUser.transform( source );

    final PointView s = getViewportSize();
    // Same one-device-unit tolerance as intersectSegment, unlike the tool-scale tolerance used by
    // the accepts methods.
    final double threshold = 1.0 / Math.max( s.getWidth(), s.getHeight() );

    return this.path != null && this.path.containsPointWithin( p0, threshold );
}

@Override
public Path createOutline() {

    return this.path != null ? this.path.createTransformed( this.userToDevice ) : null;
}

// Static
static final boolean isValidRatio(
    final double ratio
) {

    // Accepts only finite values above zero; NaN, both infinities, zero and negatives are all
    // rejected. PathStyle uses the same test for its bounds check.
    return ! Double.isNaN(ratio) && ! Double.isInfinite(ratio) && ratio > 0.0;
}


private Paint resolvePaint(final PointView bounds) {
    final Paint paint = style.getPaint();
    // A relative gradient is fitted to the given bounds only when it is a MultipleGradientPaint;
    // any other paint, or a non-relative style, is returned unchanged.
    if (this.style.isGradientRelative() && paint instanceof MultipleGradientPaint) {
        return ImageFilters.transformGradient((MultipleGradientPaint) paint, bounds);
    }
    return paint;
}

private Bounds getPathBounds() {
    final AffineMatrix ax = this.userToDevice;
    final double ox = ax.getTranslateX();
    final double oy = ax.getTranslateY();
    final double sw = ax.getScaleX();
    final double sh = ax.getScaleY();

    // Origin and size are taken straight from the matrix, which is exact only because userToDevice
    // has no rotation or shear.
    return new Bounds( ox, oy, sw, sh );
}

}
