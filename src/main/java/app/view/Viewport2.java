package app.view;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

import javax.annotation.Nonnull;

import app.properties.DefaultValue;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.Transform;
import app.util.Errors;
import app.util.Views;

/**
 * Maps a set of corner points through a translation-free projection and a scale to a pixel area,
 * with optional insets around it.
 */
public class Viewport2 {

	private double scale;
	private double dpiScale;
	private Insets offset;

	private AffineTransform projection;
	private Iterable<Point> points;

	/**
	 * Initializes a new instance of the Viewport2 class.
	 * @param bounds Bounds to render
	 */
	public Viewport2(@Nonnull Bounds bounds) {
		this(bounds, 1);
	}

	/**
	 * Initializes a new instance of the Viewport2 class.
	 * @param bounds bounds to render
	 * @param scale  scale factor
	 */
	public Viewport2(@Nonnull Bounds bounds, double scale) {
		// Defaults are set first and the scale last, so the scale argument is not checked for
		// being positive here, unlike setScale.
		this.scale = 1;
		this.dpiScale = 1;
		this.offset = Insets.create(0, 0, 0, 0);
		this.projection = Transforms.identity();

		this.points = java.util.Arrays.asList(
			bounds.getPoint(),
			bounds.getRounded(),
			bounds.getNegated(),
			bounds.getMidpoint());

		this.scale = scale;
	}

	/**
	 * Initializes a new instance of the Viewport2 class.
	 * @param points the point view to render
	 */
	public Viewport2(@Nonnull Iterable<Point> points) {
		this(points, 1);
	}

	/**
	 * Initializes a new instance of the Viewport2 class.
	 * @param points the point view to render
	 * @param scale  scale factor
	 */
	public Viewport2(@Nonnull Iterable<Point> points, double scale) {
		this.scale = 1;
		this.dpiScale = 1;
		this.offset = Insets.create(0, 0, 0,  0);
		this.projection = Transforms.identity();

		// The bounds constructor dereferences its argument instead, so null fails there with a
		// different exception.
		if (points == null) throw Errors.nullArgument();
		this.points = points;

		this.scale = scale;
	}

	/**
	 * Initializes a new instance of the Viewport2 class.
	 * @param corners the corner points
	 */
	public Viewport2(Point... corners) {
		this.scale = 1;
		this.dpiScale = 1;
		this.offset = Insets.create(0, 0, 0,  0);
		this.projection = Transforms.identity();

		this.setPoints(java.util.Arrays.asList(corners));
	}

	/**
	 * Gets the inner bounds of this instance.
	 * @return the instances bounds
	 */
	@Nonnull
	public Bounds getBounds () {
		return this.computeBounds(this.getPoints(), false);
	}

	/**
	 * Sets the inner bounds of this instance.
	 * @param value the instances bounds
	 */
	public void setBounds (@Nonnull Bounds value) {
		this.setPoints(java.util.Arrays.asList(
			value.getPoint(),
			value.getRounded(),
			value.getNegated(),
			value.getMidpoint()));
	}

	/**
	 * Gets an view over the corner points of the projection.
	 * @return a view over the points
	 */
	@Nonnull
	public final Iterable<Point> getPoints () {
		return this.points;
	}

	/**
	 * Sets an view over the corner points of the projection.
	 * @param value a view over the points
	 */
	public final void setPoints (@Nonnull Iterable<Point> value) {
		if (value == null) throw Errors.nullArgument();
		this.points = value;
	}

	@DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	public final double getScale () {
		return this.scale;
	}

	@DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	public final void setScale (double value) {
		// Written as "not greater than 0" so NaN is rejected as well as zero and negatives.
		if (!(value > 0)) throw new IllegalArgumentException("value needs to be greater than 0, was: " + value);
		this.scale = value;
	}

	@DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	public final double getDpiScale () {
		return this.dpiScale;
	}

	@DefaultValue(doubleValue = 1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	public final void setDpiScale (double value) {
		if (!(value > 0)) throw new IllegalArgumentException("value needs to be greater than 0, was " + value);
		this.dpiScale = value;
	}

	@Nonnull
	public final AffineTransform getProjection () {
		return this.projection;
	}

	public final void setProjection (@Nonnull AffineTransform value) {
		if (value == null) throw Errors.nullArgument();
		// Translation is rejected because the view transform already shifts the projected top left
		// corner to the origin.
		if (!Canvas.isTranslationFree(value)) {
			throw new IllegalArgumentException("The projection must not have a translation component");
		}

		this.projection = value;
	}

	@Nonnull
	public final Insets getOffset () {
		return this.offset;
	}

	public final void setOffset (@Nonnull Insets value) {
		this.offset = value;
	}

	public final int getPixelWidth () {
		Bounds bounds = this.computeBounds(this.getPoints(), true);
		// Rounded up so fractional sizes are not cut; e.g. scale 2, projected width 10.3 and
		// insets summing to 4 give ceil(24.6) = 25.
		return (int) Math.ceil(this.getScale() * bounds.width + this.getOffset().getWidth());
	}

	public final int getPixelHeight () {
		Bounds bounds = this.computeBounds(this.getPoints(), true);
		return (int) Math.ceil(this.getScale() * bounds.height + this.getOffset().getHeight());
	}

	/**
	 * Converts the given x value to a fraction of the projected width.
	 * @param x x position
	 * @return the x value divided by the projected width
	 */
	public final double toPixelX (double x) {
		Bounds bounds = this.computeBounds(this.getPoints(), true);
		// Divides by the projected width, not the scaled one, so a zero-width set of points yields
		// infinity or NaN.
		return x / bounds.width;
	}

	/**
	 * Converts the given y value to a fraction of the projected height.
	 * @param y y position
	 * @return the y value divided by the projected height
	 */
	public final double toPixelY (double y) {
		Bounds bounds = this.computeBounds(this.getPoints(), true);
		return y / bounds.height;
	}

	@Nonnull
	public RenderContext createRenderer (@Nonnull Canvas renderer) {
		AffineTransform view = this.getViewTransform();
		AffineTransform inverseView = Transform.invert(view);
		AffineTransform full = this.getFullTransform();
		AffineTransform inverseFull = Transform.invert(full);
		Shape outline = this.getOutline();

		return new ViewTransformState(
			renderer,
			view,
			inverseView,
			full,
			inverseFull,
			this.getProjection(),
			this.getScale(),
			Bounds.fromRectangle2D(outline.getBounds2D()),
			this
			);
	}

	@Nonnull
	private Bounds computeBounds (Iterable<Point> points, boolean project) {
		// Starts from the empty bounds so the first point alone defines the box.
		Bounds bounds = Bounds.EMPTY;
		for (Point p : points) {
			if (project) {
				bounds = Bounds.unionPoint(bounds, Transform.transform(this.getProjection(), p));
			}
			else {
				bounds = Bounds.unionPoint(bounds, p);
			}
		}

		return bounds;
	}

	@Nonnull
	public Shape getOutline () {
		AffineTransform transform = this.getFullTransform();

		Bounds bounds = Bounds.EMPTY;
		for (Point p : this.getPoints()) {
			bounds = Bounds.unionPoint(bounds, Transform.transform(transform, p));
		}

		// The box corners are mapped back through the full transform before building the path.
		Point bottomLeft = Transform.inverseTransform(transform, bounds.getRounded());
		Point bottomRight = Transform.inverseTransform(transform, bounds.getNegated());
		Point topRight = Transform.inverseTransform(transform, bounds.getMidpoint());
		Point topLeft = Transform.inverseTransform(transform, bounds.getPoint());

		Path2D path = new Path2D.Double();
		path.moveTo(bottomLeft.getX(), bottomLeft.getY());
		path.lineTo(bottomRight.getX(), bottomRight.getY());
		path.lineTo(topRight.getX(), topRight.getY());
		// The path is left open; a fill or clip treats it as closed from top left back to bottom
		// left.
		path.lineTo(topLeft.getX(), topLeft.getY());

		return path;
	}

	@Nonnull
	public final AffineTransform getViewTransform () {
		Point corner = this.getOriginPoint();
		// Scales uniformly and shifts so the projected top left corner lands at 0,0; e.g. corner
		// (5, 3) at scale 2 gives a shift of (-10, -6).
		return new AffineTransform(this.scale, 0, 0, this.scale, -corner.x * this.scale, -corner.y * this.scale);
	}

	@Nonnull
	private AffineTransform getFullTransform () {
		AffineTransform transform = new AffineTransform(this.getProjection());
		// The view transform is applied to points first, then the projection.
		transform.concatenate(this.getViewTransform());
		return transform;
	}

	private Point getOriginPoint () {
		Bounds bounds = this.computeBounds(this.getPoints(), true);
		Point corner = bounds.getPoint();
		return Transform.inverseTransform(this.getProjection(), corner);
	}
}
