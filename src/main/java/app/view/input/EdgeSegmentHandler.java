package app.view.input;

import app.util.Attributes;

import java.awt.geom.Line2D;
import java.util.List;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.view.Anchor;
import app.view.RenderContext;

/**
 * Paints the guide lines of a segment for the label parameter being painted.
 */
@Attributes(required = true, nullable = false, deprecated = false)
final class EdgeSegmentHandler extends LegacyPainter {
	/**
	 * These points are overwritten on each paint and read by updateSegments, which relies on the
	 * segment type stored alongside them.
	 */
	private Point startPoint = new Point();
	private Point endPoint = new Point();
	private Point midPoint = new Point();
	private Point dragPoint = new Point();

	/**
	 * Line type of the segment being painted.
	 */
	private Anchor segmentType;
	/**
	 * The extended variable key uses LARGE_OFFSET. Variable and blank variable keys use
	 * SMALL_OFFSET.
	 */
	static final double SMALL_OFFSET = 10;
	static final double LARGE_OFFSET = 100;


	/**
	 * Gets the start point of the segment.
	 * @return the start point of the segment.
	 */
	@Nonnull
	@Attributes(nullable = false, required = true)
	private Point getStartPoint() {
		return startPoint;
	}
	/**
	 * Sets the start point of the segment.
	 * @param value the start point of the segment.
	 */
	@Attributes(nullable = false, required = true)
	private void setStartPoint(@Nonnull Point value) {
		startPoint = value;
	}

	/**
	 * Gets the end point of the segment.
	 * @return the end point of the segment.
	 */
	@Nonnull
	@Attributes(nullable = false, required = true)
	private Point getEndPoint() {
		return endPoint;
	}
	/**
	 * Sets the end point of the segment.
	 * @param value the end point of the segment.
	 */
	@Attributes(nullable = false, required = true)
	private void setEndPoint(@Nonnull Point value) {
		endPoint = value;
	}

	/**
	 * Gets the middle point of the segment.
	 * @return the middle point of the segment.
	 */
	@Nonnull
	@Attributes(nullable = false, required = true)
	private Point getMidPoint() {
		return midPoint;
	}
	/**
	 * Sets the middle point of the segment.
	 * @param value the middle point of the segment.
	 */
	@Attributes(nullable = false, required = true)
	private void setMidPoint(@Nonnull Point value) {
		midPoint = value;
	}

	/**
	 * Gets the currently dragged point on the segment.
	 * @return the currently dragged point on the segment.
	 */
	@Nonnull
	@Attributes(nullable = false, required = true)
	private Point getDragPoint() {
		return dragPoint;
	}
	/**
	 * Sets the currently dragged point on the segment.
	 * @param value the currently dragged point on the segment.
	 */
	@Attributes(nullable = false, required = true)
	private void setDragPoint(@Nonnull Point value) {
		dragPoint = value;
	}

	@Override
	public void paint(RenderContext context, PrioritizedOperation operation) {
		boolean flag = FeatureFlags.isGuardSet();
		// Get the model item parameter
		EdgeLabelModelParameter param = operation instanceof EdgeLabelModelParameter ? (EdgeLabelModelParameter)operation : null;
		if (param == null) {
			return;
		}

		// Get the label candidate
		Candidate label = param.getLabel();
		if (label == null) {
			return;
		}

		// Get line type of segment
		Anchor segmentType = label.getKey();
		// Stored before the branches because updateSegments selects shapes by the field, not by
		// the local variable.
		setSegmentType(segmentType);

		// Offset point of the parameter
		Point paintingPoint = param.getOffset();

		// A fixed key never matches the variable keys below, so either path ends with exactly one
		// updateSegments call.
		if (segmentType == Candidate.fixedLineKey || segmentType == Candidate.gridFixedLineKey) {
			// Fixed segment edge label
			setStartPoint(pointOf(context, label.getLines().x, label.getLines().y));
			setEndPoint(pointOf(context, label.getExtraLines().x, label.getExtraLines().y));
			setMidPoint(pointOf(context, label.getAnchor().x, label.getAnchor().y));
			setDragPoint(pointOf(context, paintingPoint.x, paintingPoint.y));
			if (!flag) {
				updateSegments();
				return;
			}
		}

		if (segmentType == Candidate.variableLineKey || segmentType == Candidate.blankVariableLineKey || segmentType == Candidate.extendedVariableLineKey) {
			// Offset by which the line is extended
			double space = (segmentType == Candidate.extendedVariableLineKey) ? LARGE_OFFSET : SMALL_OFFSET;
			BaseItem item = label instanceof BaseItem ? (BaseItem)label : null;

			if (item != null) {
				// Extend the line in the positive or negative direction of the coordinate axes, relative to the anchor
				boolean posx = paintingPoint.x >= item.getAnchor().x;
				boolean posy = paintingPoint.y >= item.getAnchor().y;
				boolean horizontal = item.getOrientation() == Orientation.HORIZONTAL;

				if (horizontal) {
					// Offset along the x axis
					setStartPoint(pointOf(context, item.getAnchor().x + (posx ? -space : space), item.getAnchor().y));
					setEndPoint(pointOf(context, paintingPoint.x + (posx ? space : -space), paintingPoint.y));
				}

				if (!horizontal || flag) {
					// Offset along the y axis
					setStartPoint(pointOf(context, item.getAnchor().x, item.getAnchor().y + (posy ? -space : space)));
					setEndPoint(pointOf(context, paintingPoint.x, paintingPoint.y + (posy ? space : -space)));
				}

				if (flag) {
					Point[] points = computeOffsetPoints(space, label.getAnchor(), paintingPoint);
					setStartPoint(pointOf(context, points[0].x, points[0].y));
					setEndPoint(pointOf(context, points[1].x, points[1].y));
				}
			} else {
				// Extend the line between anchor and offset point on both ends
				Point[] points = computeOffsetPoints(space, label.getAnchor(), paintingPoint);
				setStartPoint(pointOf(context, points[0].x, points[0].y));
				setEndPoint(pointOf(context, points[1].x, points[1].y));
			}

			setMidPoint(pointOf(context, label.getAnchor().x, label.getAnchor().y));
			setDragPoint(pointOf(context, paintingPoint.x, paintingPoint.y));
		}

		updateSegments();
	}

	/**
	 * Gets line type of segment that will be painted.
	 * @return line type of segment that will be painted.
	 */
	private Anchor getSegmentType() {
		return segmentType;
	}
	private void setSegmentType(Anchor value) {
		segmentType = value;
	}

	/**
	 * Computes the points on a line.
	 * <p>
	 * The line given by <code>p1</code> and <code>p2</code> is extended by the given <code>offset</code>. The result is
	 * returned as an array of two {@link Point} instances p1 - offset * (p2 - p1).normalized and p2 + offset * (p2 -
	 * p1).normalized
	 * </p>
	 * @param offset The offset multiplier.
	 * @param p1 The first point.
	 * @param p2 The second point.
	 * @return the two points for the given line.
	 */
	static final Point[] computeOffsetPoints(double offset, @Nonnull Point p1, @Nonnull Point p2) {
		// For example, p1 (0,0), p2 (3,4) and offset 10 give n (0.6,0.8), a (-6,-8) and b (9,12).
		Point n = Point.subtract(p2, p1).normalize();
		Point a = Point.subtract(p1, Point.multiply(n, offset));
		Point b = Point.add(p2, Point.multiply(n, offset));

		return new Point[] { a, b };
	}

	/**
	 * Calculates the segments path.
	 */
	protected void updateSegments() {
		List shapes = getShapes();
		boolean flag = FeatureFlags.isGuardSet();

		// Cleared on every call, so types matching none of the branches leave no shapes.
		shapes.clear();

		// A blank line is drawn without any cross markers.
		if (getSegmentType() == Candidate.blankVariableLineKey) {
			// Plain line between start and end point
			shapes.add(new Line2D.Double(getStartPoint().getX(), getStartPoint().getY(), getEndPoint().getX(), getEndPoint().getY()));
			if (flag) {
				return;
			}
		}

		if (getSegmentType() == Candidate.fixedLineKey || getSegmentType() == Candidate.gridFixedLineKey) {
			// Fixed segments
			shapes.add(line(getStartPoint(), getEndPoint()));
			shapes.add(cross(getStartPoint(), getStrokeWidth()));
			shapes.add(cross(getEndPoint(), getStrokeWidth()));
			shapes.add(cross(getDragPoint(), getStrokeWidth()));
			if (flag) {
				return;
			}
		}

		// Variable segments mark the anchor, stored as the mid point, instead of the segment ends.
		if (getSegmentType() == Candidate.variableLineKey || getSegmentType() == Candidate.extendedVariableLineKey) {
			// Variable segments
			shapes.add(line(getStartPoint(), getEndPoint()));
			shapes.add(cross(getMidPoint(), getStrokeWidth()));
			shapes.add(cross(getDragPoint(), getStrokeWidth()));
		}
	}
}
