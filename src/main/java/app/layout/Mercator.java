/*
 * Static converters that copy the coordinates, sizes, insets and orientations of app.graph2 layout
 * values into new app.geometry values and back. Each method reads its argument's fields and builds
 * one new object, holding no state, so calls may come in any order. Mutable points, points and
 * offset vectors all map to the same geometry point, while the way back picks the target type by
 * method name.
 */
package app.layout;

import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.SizeD;
import app.graph2.MutablePoint;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.Shape2;
import app.graph2.Vector2D;
import app.util.Marker;

import javax.annotation.Nonnull;

/**
 * Conversions between the layout graph types and the geometry types.
 */
@Deprecated
@Marker
public final class Mercator {

	/** Not for instantiation */
	private Mercator() {
	}

	@Nonnull
	public static final Bounds toPlatformBounds(@Nonnull Rectangle2 r) {
		return new Bounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	@Nonnull
	public static final Bounds toPlatformRectangle(@Nonnull Rect r) {
		// Reads the origin through getMinX and getMinY, so the result starts at the corner with
		// the smallest coordinates.
		return new Bounds(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());
	}

	@Nonnull
	public static final Insets toPlatformInsets(@Nonnull NodeSpacing n) {
		return Insets.create(n.left, n.top, n.right, n.bottom);
	}

	@Nonnull
	public static final SizeD toPlatformDimension(@Nonnull NodeSize d) {
		return new SizeD(d.getWidth(), d.getHeight());
	}

	@Nonnull
	public static final app.geometry.Point toPlatformVector(@Nonnull MutablePoint v) {
		return new app.geometry.Point(v.getX(), v.getY());
	}

	@Nonnull
	public static final app.geometry.Point toPlatformPoint(@Nonnull Point p) {
		return new app.geometry.Point(p.getX(), p.getY());
	}

	@Nonnull
	public static final app.geometry.Point toPlatformOffset(@Nonnull Vector2D o) {
		return new app.geometry.Point(o.getX(), o.getY());
	}

	@Nonnull
	public static final Rectangle2 toLayoutBounds(@Nonnull Bounds r) {
		return new Rectangle2(r.minX, r.minY, r.width, r.height);
	}

	@Nonnull
	public static final Shape2 toLayoutStyle(@Nonnull OrientedRect s) {
		// The cosine and sine of the rotation are copied as they are, so the orientation passes
		// over without being turned into an angle.
		return new Shape2(s.getAnchorX(), s.getAnchorY(), s.getWidth(), s.getHeight(), s.getCos(), s.getSin());
	}

	@Nonnull
	public static final OrientedRect toPlatformStyle(@Nonnull Shape2 s) {
		return OrientedRect2.create(s.getAnchorX(), s.getAnchorY(), s.getWidth(), s.getHeight(), s.getCos(), s.getSin());
	}

	@Nonnull
	public static final NodeSpacing toInsets(@Nonnull Insets i) {
		// Each inset is cast to int, which drops the fraction toward zero, so an inset of 2.7
		// becomes 2 and a round trip through toPlatformInsets can lose precision.
		return NodeSpacing.create((int) i.top, (int) i.left, (int) i.bottom, (int) i.right);
	}

	@Nonnull
	public static final NodeSize toDimension(@Nonnull SizeD d) {
		return new NodeSize(d.width, d.height);
	}

	@Nonnull
	public static final Point toPoint(@Nonnull app.geometry.Point p) {
		return new Point(p.x, p.y);
	}

	@Nonnull
	public static final Rect toRectangle(@Nonnull Bounds r) {
		return new Rect(r.minX, r.minY, r.width, r.height);
	}

	@Nonnull
	public static final MutablePoint toVector(@Nonnull app.geometry.Point p) {
		return new MutablePoint(p.x, p.y);
	}

	@Nonnull
	public static final Vector2D toOffset(@Nonnull app.geometry.Point p) {
		return new Vector2D(p.x, p.y);
	}

}
