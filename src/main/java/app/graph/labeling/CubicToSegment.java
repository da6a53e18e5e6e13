/*
 * Describes one cubic curve step of a path as three bound points, and replays it onto a Path
 * through the PathCommand contract. The setters only store points; nothing is drawn until applyTo
 * is called with a target path.
 */
package app.graph.labeling;

import app.properties.Binding;
import app.util.Attributes;
import app.util.Marker;
import app.geometry.Path;
import app.geometry.Point;

import javax.annotation.Nonnull;

@Deprecated
@Binding(
   name = "CubicTo"
)
@Marker
@Attributes(
   nullable = false,
   required = true)
public final class CubicToSegment implements PathCommand {
	@Binding(name = "Point")
	@Attributes(nullable = false, required = true)
	@Marker
	public final @Nonnull Point getPoint() {
		return this.point;
	}

	@Binding(name = "Point")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setPoint(@Nonnull Point point) {
		this.point = point;
	}

	@Binding(name = "ControlPoint2")
	@Attributes(nullable = false, required = true)
	@Marker
	public final @Nonnull Point getControlPoint2() {
		return this.controlPoint2;
	}

	@Binding(name = "ControlPoint2")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setControlPoint2(@Nonnull Point controlPoint2) {
		this.controlPoint2 = controlPoint2;
	}

	@Binding(name = "ControlPoint1")
	@Attributes(nullable = false, required = true)
	@Marker
	public final @Nonnull Point getControlPoint1() {
		return this.controlPoint1;
	}

	@Binding(name = "ControlPoint1")
	@Attributes(nullable = false, required = true)
	@Marker
	public final void setControlPoint1(@Nonnull Point controlPoint1) {
		this.controlPoint1 = controlPoint1;
	}

	@Marker
	public CubicToSegment() {
	}

	@Override
	public final void applyTo( Path p ) {
		// Path.cubicTo takes the first control point, then the second, then the end point, each as
		// x and y, which differs from the order the fields are declared; a null point stored
		// through a setter makes this line throw NullPointerException.
		p.cubicTo( this.controlPoint1.x, this.controlPoint1.y, this.controlPoint2.x, this.controlPoint2.y, this.point.x, this.point.y );
	}

	/**
	 * Each field starts with its own new Point, so applyTo has points to read before any setter
	 * runs; the setters keep the caller's Point reference rather than copying it.
	 */
	private Point point = new Point();
	private Point controlPoint1 = new Point();
	private Point controlPoint2 = new Point();
}
