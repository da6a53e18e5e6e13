package app.graph.labeling;

import app.geometry.Path;
import app.geometry.Point;
import app.properties.BLD;
import app.properties.BOMConverter;
import app.util.Constraints;
import app.util.Marker;

import javax.annotation.Nonnull;

/**
 * One cubic Bezier segment: two control points and an end point, starting from wherever the path
 * currently ends.
 */
@Deprecated
@BLD(
   id = "CubicTo"
)
@Marker
@Constraints(
   nullable = false,
   required = true,
   fixedContent = false
)
@BOMConverter
public final class CubicToSegment implements PathCommand {
	@BLD(id = "Point")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final @Nonnull Point getPoint() {
		return this.point;
	}

	@BLD(id = "Point")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setPoint(@Nonnull Point point) {
		this.point = point;
	}

	@BLD(id = "ControlPoint2")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final @Nonnull Point getControlPoint2() {
		return this.controlPoint2;
	}

	@BLD(id = "ControlPoint2")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setControlPoint2(@Nonnull Point controlPoint2) {
		this.controlPoint2 = controlPoint2;
	}

	@BLD(id = "ControlPoint1")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final @Nonnull Point getControlPoint1() {
		return this.controlPoint1;
	}

	@BLD(id = "ControlPoint1")
	@Constraints(nullable = false, required = true)
	@BOMConverter
	public final void setControlPoint1(@Nonnull Point controlPoint1) {
		this.controlPoint1 = controlPoint1;
	}

	@BOMConverter
	public CubicToSegment() {
	}

	@Override
	public final void applyTo( Path p ) {
		// cubicTo takes control point 1, then control point 2, then the end point. This call fixes
		// that order, not the order in which the accessors are declared.
		p.cubicTo( this.controlPoint1.x, this.controlPoint1.y, this.controlPoint2.x, this.controlPoint2.y, this.point.x, this.point.y );
	}

	/**
	 * Each field starts as its own Point, so applyTo on a fresh instance finds no null.
	 */
	private Point point = new Point();
	private Point controlPoint1 = new Point();
	private Point controlPoint2 = new Point();
}
