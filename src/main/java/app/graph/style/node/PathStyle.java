package app.graph.style.node;

import app.geometry.AffineMatrix;
import app.geometry.Bounds;
import app.geometry.Path;
import app.properties.DefaultValue;
import app.util.Attributes;
import app.view.Colour;
import app.view.Defaults;

import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Attributes(nullable = false,
    required = true,
    deprecated = false)
public class PathStyle implements NodeStyle, Cloneable {

/**
 * @return a closed path enclosing the unit square.
 */
private static
Path unitSquare() {

    // Four points of the unit square, closed so the last corner joins back to (0,0).
    final Path u = new Path( 4 );

    u.moveTo( 0.0, 0.0 );
    u.lineTo( 1.0, 0.0 );
    u.lineTo( 1.0, 1.0 );
    u.lineTo( 0.0, 1.0 );
    u.close();

    return u;
}

private Path path;
private final Labels renderer;
private Paint paint = Defaults.WHITE;
private Colour border = Colour.preset08();
private double aspectRatio;
private boolean gradientRelative = true;

public PathStyle() {
    // The default style draws the unit square, which fills the normalized [0,1]x[0,1] space used
    // by Labels.
    this( unitSquare(), (Labels) null );
}

/**
 * The path may be null; Labels then creates no painter for this style.
 */
public PathStyle( final @Nullable Path path ) {
    this( path, null );
}

/**
 * @param g Will be used as the actual renderer, if not null.
 */
public PathStyle(
    final @Nullable Path path,
    final @Nullable Labels g
) {
    // With no renderer given, each style gets its own Labels instance, so getRenderer never
    // returns null.
    this.renderer = g != null
        ? g
        : new Labels();
    this.path = path;
}

@Attributes(required = true, nullable = false)
public @Nullable
Path getPath() {
    return this.path;
}

@Attributes(required = true, nullable = false)
public void setPath(
    final @Nullable Path path
) {
    this.path = path;
}

@Override
public final Labels getViewState() {
    return renderer;
}

/**
 * Paint may be null.
 * Default is White.
 */
@DefaultValue(classValue = Paint.class, stringValue = "White")
@Attributes(nullable = false,
    required = true)
public @Nullable Paint getPaint() {
    return this.paint;
}

/**
 * Paint may be null.
 * Default is White.
 */
@DefaultValue(classValue = Paint.class, stringValue = "White")
@Attributes(nullable = false,
    required = true)
public void setPaint(
    final @Nullable Paint paint
) {
    this.paint = paint;
}

/**
 * Border may be null.
 * Default is Black.
 */
@DefaultValue(classValue = Colour.class, stringValue = "Black")
@Attributes(nullable = false,
    required = true)
public @Nullable Colour getBorder() {
    return this.border;
}

/**
 * Border may be null.
 * Default is Black.
 */
@DefaultValue(classValue = Colour.class, stringValue = "Black")
@Attributes(nullable = false,
    required = true)
public void setBorder(
    final @Nullable Colour border
) {
    this.border = border;
}

/**
 * Aspect ratio = width/height.
 * A ratio that is not positive and finite means not specified.
 * Default is 0.0.
 */
@DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.0)
@Attributes(nullable = false,
    required = true)
public double getAspectRatio() {
    return this.aspectRatio;
}

/**
 * Aspect ratio = width/height.
 * A ratio that is not positive and finite means not specified.
 * Default is 0.0.
 */
@DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.0)
@Attributes(nullable = false,
    required = true)
public void setAspectRatio( final double aspectRatio ) {
    this.aspectRatio = aspectRatio;
}

/**
 * @see java.lang.Object#clone()
 */
@Override
public PathStyle clone() {
try {
    // The copy is shallow: the clone shares the same renderer, path and paint objects as this
    // style.
    return (PathStyle)super.clone();
}
catch ( final CloneNotSupportedException e ) {
    throw new RuntimeException( "Class doesn't implement java.lang.Cloneable" );
}
}

/**
 * Returns a new PathStyle whose path is a copy of the given path
 * scaled into the unit square, and whose aspect ratio is
 * the aspect ratio of the given path's bounds.
 * @throws  IllegalArgumentException
 * If the bounds width or height of the given
 * path is not positive and finite.
 */
public static final @Nonnull PathStyle ofPath( final @Nonnull Path path ) {

    // Width and height are checked before any division, so a zero-width or zero-height path fails
    // here instead of producing infinite scale factors.
    final Bounds
        bounds = path.getBounds().inflate( 0.0 );

    final double
        w = bounds.width;

    final double
        h = bounds.height;

    // The message names whichever dimension failed, or both.
    if ( ! isPositiveFinite(w) || ! isPositiveFinite(h) ) {

        final String msg;
        if ( isPositiveFinite(w) ) {
            msg = "Path bounds height is not positive and finite.";
        }
        else if ( isPositiveFinite(h) ) {
            msg = "Path bounds width is not positive and finite.";
        }
        else {
            msg = "Path bounds width and height are not positive and finite.";
        }

        throw new IllegalArgumentException( msg );
    }

    // The caller's path is cloned and left untouched; only the copy is transformed.
    final Path tmp_path = path.clone();

    // Maps the bounds onto the unit square. For bounds x=10, y=20, w=40, h=10, point (10,20) goes
    // to (0,0) and (50,30) goes to (1,1).
    tmp_path.transform
    (
        new AffineMatrix
        (
            1.0/w, 0.0, 0.0, 1.0/h, -bounds.minX/w, -bounds.minY/h
        )
    );

    final PathStyle g = new PathStyle();

    // The original ratio is kept here because the normalized path has lost it. In the example
    // above it is 40/10 = 4.
    g.setAspectRatio( w/h );
    g.setPath( tmp_path );

    return g;
}

private static boolean isPositiveFinite(
    final double x
) {
    // Reuses the renderer's ratio test: the value must not be NaN or infinite and must be greater
    // than zero.
    return Labels.isValidRatio( x );
}


@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
@Attributes(required = true,
    nullable = false)
public boolean isGradientRelative() {
    return this.gradientRelative;
}


@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
@Attributes(required = true,
    nullable = false)
public void setGradientRelative(
    final boolean gradientRelative
) {
    this.gradientRelative = gradientRelative;
}


}
