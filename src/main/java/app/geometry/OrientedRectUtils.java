/*
 * Static geometry for an oriented rectangle given by an anchor point, a width, a height and a
 * direction (cos, sin); the OrientedRect default methods delegate here. The height runs from the
 * anchor along (cos, sin) and the width along the perpendicular (-sin, cos), so the far corner is
 * anchor + height*(cos, sin) + width*(-sin, cos), and getCenter, setCenter, getBounds and
 * toTransform are all built from these two vectors. The readers take an OrientedRect, while the
 * setters write only the anchor of a Transformable and leave its size and direction alone. A
 * negative width or height marks an empty rectangle, which containsPoint, getCenter and getBounds
 * handle before doing any arithmetic.
 */
package app.geometry;

import app.util.Marker;

import javax.annotation.Nonnull;

@Deprecated
@Marker
public final class OrientedRectUtils {
    private OrientedRectUtils() {}

    @Nonnull
    public static final Point getCenterPoint(@Nonnull OrientedRect rect) {
        // Returns the direction pair itself, not the geometric middle of the rectangle; getCenter
        // computes that.
        return new Point(rect.getCos(), rect.getSin());
    }

    public static final boolean containsPoint(@Nonnull OrientedRect rect, @Nonnull Point point, double margin) {
        final double cos = rect.getCos();
        final double sin = rect.getSin();
        // For the exact direction (0, -1) the height runs toward smaller y and the width toward
        // larger x, so the rectangle is the axis-aligned box from (anchorX, anchorY - height) with
        // the given width and height. This branch is taken before the negative-size test below.
        if (cos == 0 && sin == -1) {
            return Geometry.isPointNear(rect.getAnchorX(), rect.getAnchorY() - rect.getHeight(), rect.getWidth(),
                    rect.getHeight(), point.x, point.y, margin);
        }
        final double rectX = rect.getAnchorX();
        final double rectY = rect.getAnchorY();
        final double rectWidth = rect.getWidth();
        final double rectHeight = rect.getHeight();
        if (rectWidth < 0 || rectHeight < 0) { return false; }
        final double dx = point.x - rectX;
        final double dy = point.y - rectY;
        final double fdx = dx;
        // quick rejection of points far outside the rectangle
        if (fdx < -rectWidth - rectHeight - margin
                || fdx > rectHeight + rectWidth + margin
                || dy < -rectWidth - rectHeight - margin
                || dy > rectHeight + rectWidth + margin) { return false; }
        // Projects the offset onto the width axis (-sin, cos) and the height axis (cos, sin), so
        // the rectangle becomes the box from (0, 0) to (width, height). Example: direction (1, 0)
        // and offset (1, 3) give local (3, 1), which is then tested against a 4-by-2 box.
        final double newXfdx = (-sin * dx) + (cos * dy);
        final double newYfdx = (cos * dx) + (sin * dy);
        return Geometry.isPointNear(0, 0, rectWidth, rectHeight, newXfdx, newYfdx, margin);
    }

    @Nonnull
    public static final AffineMatrix toTransform(@Nonnull OrientedRect rect) {
        final double sin = rect.getSin();
        final double cos = rect.getCos();
        final double fMax = rect.getHeight();
        // The translation is the anchor moved by the height along (cos, sin), the same point
        // getBottomRight returns; the other four entries come only from the direction.
        return new AffineMatrix(-sin, cos, -cos, -sin, rect.getAnchorX() + (cos * fMax), rect.getAnchorY() + (sin * fMax));
    }

    public static final void setCenter(@Nonnull Transformable transformable, @Nonnull Point point) {
        final double fx = point.x;
        final double fy = point.y;
        final double cos = transformable.getCos();
        final double sin = transformable.getSin();
        // Moves the anchor so the rectangle's center lands on the point. This is the inverse of
        // getCenter().
        final double halfHeight = transformable.getHeight() * 0.5;
        final double halfWidth = transformable.getWidth() * 0.5;
        // Example: direction (0, -1), width 4, height 2 and point (10, 10) put the anchor at (8,
        // 11), and getCenter maps (8, 11) back to (10, 10). Unlike getCenter, negative and
        // infinite sizes are not handled here.
        transformable.setAnchorX(fx - (cos * halfHeight) + (sin * halfWidth));
        transformable.setAnchorY(fy - (sin * halfHeight) - (cos * halfWidth));
    }

    public static final void setPosition(@Nonnull Transformable transformable, @Nonnull Point point) {
        transformable.setAnchorX(point.x);
        transformable.setAnchorY(point.y);
    }

    /**
     * Unlike setPosition, this passes both coordinates in one call to the transformable's own
     * setLocation.
     */
    public static final void setLocation(@Nonnull Transformable transformable, @Nonnull Point point) {
        transformable.setLocation(point.x, point.y);
    }

    @Nonnull
    public static final Point getTopLeft(@Nonnull OrientedRect rect) {
        return new Point(rect.getAnchorX(), rect.getAnchorY());
    }

    @Nonnull
    public static final Point getBottomRight(@Nonnull OrientedRect rect) {
        final double fx = rect.getAnchorX();
        final double fy = rect.getAnchorY();
        // The step from the anchor is the height, taken along (cos, sin).
        final double fWidth = rect.getHeight();
        return new Point(fx + (rect.getCos() * fWidth), fy + (rect.getSin() * fWidth));
    }

    @Nonnull
    public static final SizeD getSize(@Nonnull OrientedRect rect) {
        return new SizeD(rect.getWidth(), rect.getHeight());
    }

    @Nonnull
    public static final Point getCenter(@Nonnull OrientedRect rect) {
        final double x = rect.getAnchorX();
        final double y = rect.getAnchorY();
        // The order matters: a negative side returns the anchor even when the other side is
        // infinite, and only then does an infinite side give (NaN, NaN).
        if (rect.getWidth() < 0 || rect.getHeight() < 0) { return new Point(x, y); }
        if (Double.isInfinite(rect.getWidth())
                || Double.isInfinite(rect.getHeight())) { return new Point(Double.NaN, Double.NaN); }
        final double cos = rect.getCos();
        final double sin = rect.getSin();
        final double halfHeight = rect.getHeight() * 0.5;
        final double halfWidth = rect.getWidth() * 0.5;
        return new Point(x + (cos * halfHeight) - (sin * halfWidth), y + (sin * halfHeight) + (cos * halfWidth));
    }

    public static final boolean intersects(@Nonnull OrientedRect rect, @Nonnull Point point, double margin) {
        return containsPoint(rect, point, margin);
    }

    @Deprecated
    @Marker
    public static final boolean isAxisAligned(@Nonnull OrientedRect rect) {
        // Exact comparisons: only the directions (0, ±1) and (±1, 0) match, so a computed cosine
        // of 0.9999999 counts as not aligned.
        return (rect.getCos() == 0 && (rect.getSin() == -1 || rect.getSin() == 1))
                || (rect.getSin() == 0 && (rect.getCos() == -1 || rect.getCos() == 1));
    }

    @Nonnull
    public static final Bounds getBounds(@Nonnull OrientedRect rect) {
        final double width = rect.getWidth();
        final double height = rect.getHeight();
        // Empty rectangles get the shared empty bounds instead of corners computed from negative
        // lengths.
        if (width < 0 || height < 0) { return Bounds.EMPTY; }
        final double x = rect.getAnchorX();
        final double y = rect.getAnchorY();
        final double cos = rect.getCos();
        final double sin = rect.getSin();
        // The other three corners: anchor plus height along (cos, sin), anchor plus width along
        // (-sin, cos), and both. Example: anchor (0, 0), direction (0, -1), width 4, height 2 give
        // corners (0, -2), (4, 0) and (4, -2), so the bounds start at (0, -2) with width 4 and
        // height 2.
        final double x1 = x + (cos * height);
        final double y1 = y + (sin * height);
        final double x2 = x - (sin * width);
        final double y2 = y + (cos * width);
        final double x3 = x + (cos * height) - (sin * width);
        final double y3 = y + (sin * height) + (cos * width);
        final double minX = Math.min(Math.min(x, x1), Math.min(x2, x3));
        final double maxX = Math.max(Math.max(x, x1), Math.max(x2, x3));
        final double minY = Math.min(Math.min(y, y1), Math.min(y2, y3));
        final double maxY = Math.max(Math.max(y, y1), Math.max(y2, y3));
        return new Bounds(minX, minY, maxX - minX, maxY - minY);
    }
}
