/*
 * Computes snap candidates for a shape that is being moved or resized and registers them with a
 * SnapHost. visit turns the host's span into the moved rectangle with expandedBounds. It then runs
 * up to three passes against that one rectangle: guide snaps taken from a MoveConstraint, width
 * and height snaps to sizes the DrawContext reports, and edge snaps to neighboring items. Each
 * snap is a displacement (dx, dy) in the same span units that expandedBounds takes. solveX, solveY
 * or solveAlong derive it, and isWithinBounds checks the resulting size and handle limits. The
 * input state's snap mode ties x and y together through the tolerance, used as a slope, in every
 * step. Results go out only through smh.addCandidate, and the class keeps no fields.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Node2;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.Combiner;
import java.util.Arrays;
import java.util.List;
import app.util.QueryIterable;
import app.util.SingleValueBase;
import app.view.Anchor;

/**
 * Snap visitor that turns a drag or resize of a shape into snap constraints
 * against guides, neighboring shapes and the shape's own axes.
 */
public class AnchorSnapper implements SnapVisitor {

	/**
	 * The class has no fields, so this one instance can be shared by every caller.
	 */
	@Nonnull
	public static final SnapVisitor INSTANCE = new AnchorSnapper();

	/**
	 * Computes the moved bounds and registers guide, axis and neighbor snaps.
	 */
	@Override
	public void visit(DrawContext dc, SnapHost smh, Node2 vnh, InputState3 m) {

		// The span is the current drag displacement; expandedBounds scales it by the shape's
		// bounds and start point to get the new rectangle.
		Point sandbox = smh.getSpan();

		// Computed once and handed to every pass, so guide, axis and neighbor snaps are all
		// measured from the same unsnapped position.
		Bounds unscaled = expandedBounds(sandbox.x, sandbox.y, m);
		// Guide snapping is skipped when the draw mode is NONE; axis and neighbor snapping still
		// run.
		if (!Mode.NONE.equals(dc.getMode()))
			snapToGuides(dc, smh, vnh, m, unscaled);
		snapAxes(dc, smh, vnh, m, unscaled);
		snapToNeighbors(dc, smh, vnh, m, unscaled);

	}

	/**
	 * @return The bounds of the spec's rectangle after moving by
	 *         <code>(x, y)</code>, honoring the spec's alignment.
	 */
	@Nonnull
	private Bounds expandedBounds(final double x, final double y, InputState3 m) {

		// Size change is factor times the bounds size, and the min corner moves by factor times
		// the start point. Example: x = 2, bounds width 1, start point x = -1 gives width +2 and
		// minX -2, so the right edge stays put while the left edge moves out.
		double dx = x * m.getBounds().width;
		double dy = y * m.getBounds().height;

		double offsetX = x * m.getStartPoint().x;
		double offsetY = y * m.getStartPoint().y;

		Bounds rect = m.getViewport();
		double slope = m.getTolerance();
		// The snap modes couple the axes through slope: a change of dx in width pairs with dy = dx
		// / slope in height.
		switch (m.getSnapMode()) {
			case NONE:
				break;
			case HORIZONTAL:
				// When the bounds height is 0 the offset factor is -0.5, which moves minY by half
				// the height change and so keeps the vertical center fixed: minY - dy/2 + (h +
				// dy)/2 = minY + h/2.
				dy = dx / slope;
				offsetY = dy * (m.getBounds().height == 0 ? -0.5 : m.getStartPoint().y / m.getBounds().height);
				break;
			case VERTICAL:
				dx = dy * slope;
				offsetX = dx * (m.getBounds().width == 0 ? -0.5 : m.getStartPoint().x / m.getBounds().width);
				break;
			case MINIMUM:
				// Compares the signed changes in x units and keeps the smaller one, deriving the
				// other axis from it. Example: slope 2, dx 4, dy 3 gives dy * slope = 6, which is
				// not below 4, so dy becomes 4 / 2 = 2.
				if (dy * slope < dx) {
					dx = dy * slope;
					offsetX = dx * (m.getBounds().width == 0 ? -0.5 : m.getStartPoint().x / m.getBounds().width);
				} else {
					dy = dx / slope;
					offsetY = dy * (m.getBounds().height == 0 ? -0.5 : m.getStartPoint().y / m.getBounds().height);
				}
				break;
			case MAXIMUM:
				// Mirror of MINIMUM that keeps the larger change. With slope 2, dx 4, dy 3, the
				// check 6 > 4 holds, so dx becomes 6.
				if (dy * slope > dx) {
					dx = dy * slope;
					offsetX = dx * (m.getBounds().width == 0 ? -0.5 : m.getStartPoint().x / m.getBounds().width);
				} else {
					dy = dx / slope;
					offsetY = dy * (m.getBounds().height == 0 ? -0.5 : m.getStartPoint().y / m.getBounds().height);
				}
				break;
			case PROJECTION:
				// Projects the factors onto the direction chosen by the movement alignment, then
				// applies the same size and offset scaling as the plain case.
				Point p = projectPoint(x, y, m.getMovement(), slope);
				dx = p.x * m.getBounds().width;
				dy = p.y * m.getBounds().height;
				offsetX = p.x * m.getStartPoint().x;
				offsetY = p.y * m.getStartPoint().y;
				break;
		}

		// The result is the viewport rectangle, shifted by the offsets and grown by the size
		// changes.
		return new Bounds(rect.minX + offsetX, rect.minY + offsetY, rect.width + dx, rect.height + dy);
	}

	/**
	 * Multiplies (x, y) by a 2x2 matrix chosen by the alignment value. For values 1 and 256 the
	 * matrix is [[s², s], [s, 1]] / (s² + 1), the projection onto direction (s, 1); 4 and 64 use
	 * -s off the diagonal, which projects onto (s, -1). Values 2 and 128 keep only y, 8 and 32
	 * keep only x, and 16 zeroes both. Any other value leaves the off-diagonal terms at 0.
	 * Example: slope 1, (2, 0), value 1 gives (1, 1).
	 */
	@Nonnull
	private Point projectPoint(final double x, final double y, @Nonnull final Alignment container, final double slope) {

		double multX = slope * slope / (slope * slope + 1);
		double multY = 1 / (slope * slope + 1);
		double crossX = 0;
		double crossY = 0;
		
		switch (container.getValue()) {
			case 1:
			case 256:
				crossX = crossY = multY * slope;
				break;
			case 4:
			case 64:
				crossX = crossY = -multY * slope;
				break;
			case 2:
			case 128:
				crossX = crossY = 0;
				multX = 0;
				multY = 1;
				break;
			case 8:
			case 32:
				crossX = crossY = 0;
				multX = 1;
				multY = 0;
				break;
			case 16:
				crossX = crossY = 0;
				multX = multY = 0;
				break;
		}

		return new Point(crossX * y + multX * x, crossY * x + multY * y);
	}

	/**
	 * @return <code>true</code> if the transformed shape does not fall outside
	 *         of the selected constraints or dimensional constraints in
	 *         <code>m</code>.
	 */
	private boolean isWithinBounds(@Nonnull Bounds rect, InputState3 m) {

		// Width and height must lie inclusively between the start and end sizes of the input
		// state.
		if (m.getStart().getWidth() > rect.width || rect.width > m.getEnd().getWidth())
			return false;
		if (m.getStart().getHeight() > rect.height || rect.height > m.getEnd().getHeight())
			return false;

		// A start handle with negative width is ignored. Otherwise the rectangle must still cover
		// the handle: minX no greater than the handle's x, and getLength(), used here as the right
		// edge, no less than the handle's max x.
		if (m.getStartHandle().getWidth() >= 0 && (m.getStartHandle().getX() < rect.minX || rect.getLength() < Geometry.maxX(m.getStartHandle())))
			return false;
		// Same check on the y axis, with getAngle() standing for the rectangle's bottom edge.
		if (m.getStartHandle().getHeight() >= 0 && (m.getStartHandle().getY() < rect.minY || rect.getAngle() < Geometry.maxY(m.getStartHandle())))
			return false;
		// An end handle with infinite width is ignored. Otherwise the rectangle must stay inside
		// the handle on the x axis.
		if (m.getEndHandle().getWidth() < Double.POSITIVE_INFINITY && (m.getEndHandle().getX() > rect.minX || rect.getLength() > Geometry.maxX(m.getEndHandle())))
			return false;
		if (m.getEndHandle().getHeight() < Double.POSITIVE_INFINITY && (m.getEndHandle().getY() > rect.minY || rect.getAngle() > Geometry.maxY(m.getEndHandle())))
			return false;
		return true;
	}

	/**
	 * Snaps the moved shape's edges to the edges of candidate items found
	 * around it.
	 */
	protected void snapToNeighbors(@Nonnull DrawContext dc, @Nonnull SnapHost smh, @Nonnull Node2 vnh, @Nonnull InputState3 m, @Nonnull Bounds rect) {
		// minExtent serves both as the search margin and as the distance limit for a neighbor
		// snap; the check below compares squared lengths.
		final double threshold = smh.getMinExtent();

		for (final Candidate c : collectCandidates(dc, smh, vnh, m, rect)) {
			// Only BaseItem candidates carry the coordinates used here; other kinds are skipped.
			final BaseItem b = c instanceof BaseItem ? (BaseItem) c : null;
			if (b == null)
				continue;

			final double min = b.getStartCoordinate();
			final double max = b.getEndCoordinate();
			final boolean cLeft = GuideStyle.LEFT.equals(b.getView());
			final boolean cRight = GuideStyle.RIGHT.equals(b.getView());
			final boolean cTop = GuideStyle.TOP.equals(b.getView());
			final boolean cBottom = GuideStyle.BOTTOM.equals(b.getView());

			// Vertical items styled LEFT or RIGHT snap the x edges. The guide point sits at the
			// item's anchor x and the rectangle's center y.
			if (b.getOrientation() == Orientation.VERTICAL && (cLeft || cRight)) {
				final Point p = new Point(b.getAnchor().x, rect.getCenterY());
				// The item's [min, max] span must overlap the rectangle's vertical extent with
				// strict bounds. The matching edge must also be able to move: VERTICAL mode, a
				// nonzero start x factor for a left item, or a nonzero end x factor for a right
				// item.
				if (min < rect.getAngle() && max > rect.minY && (m.getSnapMode() == ExtremeMode.VERTICAL || cLeft && m.getStartPoint().x != 0 || cRight && m.getEndPoint().x != 0)) {
					final AnchorLocation pt = solveX(smh, m, rect, cLeft, b.getAnchor().x);
					// pt is the displacement that puts the edge on the item. It is kept only if it
					// is shorter than the threshold; null means no valid move exists.
					if (pt != null && PointUtils.toPoint(pt).lengthSquared() < threshold * threshold) {
						final SnapType sem = mapAlignment(m.getSnapMode(), SnapType.SNAPPED_X);
						addSnapLine(dc, smh, vnh, b, PointUtils.toPoint(pt), p, sem);
					}
				}
			}

			// Mirror for horizontal TOP or BOTTOM items. Here the item's range must overlap the
			// rectangle's horizontal extent and the y factors decide whether the edge can move.
			if (b.getOrientation() == Orientation.HORIZONTAL && (cTop || cBottom)) {
				final Point p = new Point(rect.getCenterX(), b.getAnchor().y);
				if (min < rect.getLength() && max > rect.minX && (m.getSnapMode() == ExtremeMode.HORIZONTAL || cTop && m.getStartPoint().y != 0 || cBottom && m.getEndPoint().y != 0)) {
					final AnchorLocation pt = solveY(smh, m, rect, cTop, b.getAnchor().y);
					if (pt != null && PointUtils.toPoint(pt).lengthSquared() < threshold * threshold) {
						final SnapType sem = mapAlignment(m.getSnapMode(), SnapType.SNAPPED_Y);
						addSnapLine(dc, smh, vnh, b, PointUtils.toPoint(pt), p, sem);
					}
				}
			}
		}
	}

	/**
	 * @return The snap type implied by the alignment, or
	 *         <code>defaultValue</code> for {@link ExtremeMode#NONE}.
	 */
	@Nonnull
	private static SnapType mapAlignment(@Nonnull ExtremeMode m, @Nonnull SnapType defaultValue) {

		// Coupled modes override the default: HORIZONTAL maps to SNAPPED_X, VERTICAL to SNAPPED_Y,
		// and MINIMUM, MAXIMUM and PROJECTION to SNAPPED_XY. Only NONE keeps defaultValue.
		SnapType ret = defaultValue;
		if (m == ExtremeMode.HORIZONTAL)
			ret = SnapType.SNAPPED_X;
		if (m == ExtremeMode.VERTICAL)
			ret = SnapType.SNAPPED_Y;
		if (m == ExtremeMode.MINIMUM || m == ExtremeMode.MAXIMUM ||
				m == ExtremeMode.PROJECTION)
			ret = SnapType.SNAPPED_XY;
		return ret;
	}

	/**
	 * Collects the candidate items for {@link #snapToNeighbors} within the
	 * area the shape can reach inside the snap threshold.
	 */
	@Nonnull
	protected QueryIterable<Candidate> collectCandidates(@Nonnull DrawContext dc, @Nonnull SnapHost smh, @Nonnull Node2 vnh, @Nonnull InputState3 m, @Nonnull Bounds rect) {

		// Per-side factors. A side whose factor is 0 does not move, so its style is left out of
		// the search below.
		final double sw = m.getStartPoint().x;
		final double sn = m.getStartPoint().y;
		final double se = m.getEndPoint().x;
		final double ss = m.getEndPoint().y;
		GuideStyle xCan = sn != 0 ? GuideStyle.TOP : GuideStyle.NONE;
		xCan = xCan.with(ss != 0 ? GuideStyle.BOTTOM : GuideStyle.NONE);
		GuideStyle yCan = sw != 0 ? GuideStyle.LEFT : GuideStyle.NONE;
		yCan = yCan.with(se != 0 ? GuideStyle.RIGHT : GuideStyle.NONE);

		// In HORIZONTAL mode the height follows the width, so both top and bottom can move even
		// when their own factors are 0. VERTICAL mode adds left and right for the same reason.
		if (m.getSnapMode() == ExtremeMode.HORIZONTAL) {
			xCan = Combiner.combine(xCan, GuideStyle.TOP.with(GuideStyle.BOTTOM));
		} else if (m.getSnapMode() == ExtremeMode.VERTICAL) {
			yCan = Combiner.combine(yCan, GuideStyle.LEFT.with(GuideStyle.RIGHT));
		}

		// The search region is the union of rectangles reachable when the span moves by up to
		// minExtent, shaped by the snap mode.
		final double localX = smh.getSpan().x;
		final double localY = smh.getSpan().y;
		final double delta = smh.getMinExtent();
		Bounds bx;
		switch (m.getSnapMode()) {
			case NONE: {
				// Each side grows by its factor's magnitude times delta. Example: sw = -1, delta 5
				// pushes the left edge of the region 5 further out; a side with factor 0 does not
				// grow.
				final double left = rect.minX - Math.abs(sw) * delta;
				final double top = rect.minY - Math.abs(sn) * delta;
				final double right = rect.getLength() + Math.abs(se) * delta;
				final double bottom = rect.getAngle() + Math.abs(ss) * delta;
				bx = new Bounds(left, top, right - left, bottom - top);
				break;
			}
			case MINIMUM:
			case MAXIMUM:
				// The governing axis can switch in these modes, so the region joins all four
				// corners of a ±delta square around the span.
				Bounds q1 = expandedBounds(localX - delta, localY - delta, m);
				Bounds q2 = expandedBounds(localX - delta, localY + delta, m);
				Bounds q3 = expandedBounds(localX + delta, localY - delta, m);
				Bounds q4 = expandedBounds(localX + delta, localY + delta, m);
				bx = Bounds.unionOf(Bounds.unionOf(Bounds.unionOf(q1, q2), q3), q4);
				break;
			case PROJECTION:
				double slope = m.getTolerance();
				// Steps delta along the unit direction (slope, 1) / sqrt(slope² + 1), signed by
				// the bounds size, and joins the rectangles at both ends of the step.
				double normalizer = 1 / Math.sqrt(slope * slope + 1);
				double x = delta * slope * normalizer * Math.signum(m.getBounds().width);
				double y = delta * normalizer * Math.signum(m.getBounds().height);
				bx = Bounds.unionOf(expandedBounds(localX - x, localY - y, m), expandedBounds(localX + x, localY + y, m));
				break;
			case HORIZONTAL:
				// The y factor is 0 here because expandedBounds derives the height change from x
				// in this mode. VERTICAL below does the reverse.
				bx = Bounds.unionOf(expandedBounds(localX - delta, 0, m), expandedBounds(localX + delta, 0, m));
				break;
			case VERTICAL:
				bx = Bounds.unionOf(expandedBounds(0, localY - delta, m), expandedBounds(0, localY + delta, m));
				break;
			default:
				bx = rect;
				break;
		}

		// Search for all current candidates on either axis.
		final QueryIterable<BaseItem> axTargets = dc.findItems(Orientation.HORIZONTAL, xCan, bx);
		final QueryIterable<BaseItem> ayTargets = dc.findItems(Orientation.VERTICAL, yCan, bx);
		final QueryIterable<BaseItem> axSnap = dc.findOtherItems(Orientation.VERTICAL, yCan, bx);
		final QueryIterable<BaseItem> aySnap = dc.findOtherItems(Orientation.HORIZONTAL, xCan, bx);

		// Merges the four query results; vertical targets come before horizontal ones, then the
		// other-item results in the same order.
		return QueryIterable.concat(QueryIterable.concat(ayTargets, axTargets), QueryIterable.concat(aySnap, axSnap));
	}

	/**
	 * Registers a snap of the shape onto the given item, weighted by how
	 * little the shape has to move.
	 */
	protected void addSnapLine(@Nonnull DrawContext dc, @Nonnull SnapHost smh, @Nonnull Node2 vnh, @Nonnull BaseItem b, @Nonnull Point pt, @Nonnull Point p, @Nonnull SnapType sm) {
		// Snaps that need smaller moves weigh more. Example: minExtent 10 and pt (3, -4) gives
		// weight 10 - 4 = 6.
		final double weight = smh.getMinExtent() - Math.max(Math.abs(pt.x), Math.abs(pt.y));
		smh.addCandidate(new EdgeLabelModelParameter(weight, pt, b.getUserData(), b, p, vnh, sm));
	}

	/**
	 * Snaps the shape's width and height along both axes.
	 */
	protected void snapAxes(@Nonnull DrawContext dc, @Nonnull SnapHost smh, @Nonnull Node2 vnh, @Nonnull InputState3 m, @Nonnull Bounds rect) {

		// The strict-mode flag decides whether the NONE branch falls through to the two
		// unconditional calls.
		boolean strictMode = FeatureFlags.isStrictMode();

		// In NONE mode an axis is snapped only when the bounds change its size. A zero height
		// returns before the height pass and before the strict-mode fall-through. In strict mode
		// both axes are snapped again below.
		if (m.getSnapMode() == ExtremeMode.NONE) {
			if (m.getBounds().width != 0)
				snapEdge(dc, smh, vnh, m, rect, true);
			if (m.getBounds().height == 0)
				return;
			snapEdge(dc, smh, vnh, m, rect, false);
			if (!strictMode)
				return;
		} 
		// Coupled modes tie each axis to the other, so both are offered. snapEdge itself returns
		// when neither bounds component is nonzero.
		snapEdge(dc, smh, vnh, m, rect, true);
		snapEdge(dc, smh, vnh, m, rect, false);
	}

	/**
	 * Snaps corners, vertical centers and horizontal edges of the shape to the
	 * positions offered by the move constraint.
	 */
	protected void snapToGuides(@Nonnull DrawContext dc, @Nonnull SnapHost smh, @Nonnull Node2 vnh, @Nonnull InputState3 m, @Nonnull Bounds rect) {
		// The draw context's constraint comes first; if it has none, the host context is asked for
		// a ShapeCallback. With neither, no guide snaps are made.
		MoveConstraint sc = dc.getConstraint();
		if (sc == null)
			sc = smh.getContext().lookup(ShapeCallback.class);
		if (sc == null)
			return;
		// The zoom value is the acceptance radius for guide displacements in this method and in
		// pickCorner.
		final double scale = smh.getContext().getZoom();
		final Alignment ce = m.getMovement();
		// An edge counts as moving when its factor is nonzero or the coupled mode makes it follow
		// the other axis.
		final boolean mn = m.getStartPoint().y != 0 || m.getSnapMode() == ExtremeMode.HORIZONTAL;
		final boolean mw = m.getStartPoint().x != 0 || m.getSnapMode() == ExtremeMode.VERTICAL;
		final boolean ms = m.getEndPoint().y != 0 || m.getSnapMode() == ExtremeMode.HORIZONTAL;
		final boolean me = m.getEndPoint().x != 0 || m.getSnapMode() == ExtremeMode.VERTICAL;

		GeoPoint pnw = new GeoPoint(rect.minX, rect.minY);
		GeoPoint psw = new GeoPoint(rect.minX, Geometry.maxY(rect));
		GeoPoint pse = new GeoPoint(Geometry.maxX(rect), Geometry.maxY(rect));
		GeoPoint pne = new GeoPoint(Geometry.maxX(rect), rect.minY);
		// Each corner goes to isSatisfied before its coordinates are read below, so the solves use
		// the values the points hold after these calls.
		sc.isSatisfied(smh.getContext(), vnh, pnw, SnappingPolicy.TO_SMALLER, SnappingPolicy.TO_SMALLER);
		sc.isSatisfied(smh.getContext(), vnh, psw, SnappingPolicy.TO_GREATER, SnappingPolicy.TO_GREATER);
		sc.isSatisfied(smh.getContext(), vnh, pse, SnappingPolicy.TO_SMALLER, SnappingPolicy.TO_SMALLER);
		sc.isSatisfied(smh.getContext(), vnh, pne, SnappingPolicy.TO_GREATER, SnappingPolicy.TO_GREATER);

		// pw and pe solve the left edge, pn and ps the right edge. Each is null when that edge
		// cannot move or no move within the limits reaches the target.
		AnchorLocation pw = mw ? solveX(smh, m, rect, true, pnw.getX()) : null;
		AnchorLocation pe = mw ? solveX(smh, m, rect, true, psw.getX()) : null;
		AnchorLocation pn = me ? solveX(smh, m, rect, false, pse.getX()) : null;
		AnchorLocation ps = me ? solveX(smh, m, rect, false, pne.getX()) : null;

		// qn and qs solve the top edge, qw and qe the bottom edge, with the same null rules.
		AnchorLocation qn = mn ? solveY(smh, m, rect, true, pnw.getY()) : null;
		AnchorLocation qs = mn ? solveY(smh, m, rect, true, pne.getY()) : null;
		AnchorLocation qw = ms ? solveY(smh, m, rect, false, pse.getY()) : null;
		AnchorLocation qe = ms ? solveY(smh, m, rect, false, psw.getY()) : null;

		// Mode acts as a bit set; CORNERS is enabled when masking the mode with it leaves CORNERS.
		if (Mode.CORNERS.equals(dc.getMode().and(Mode.CORNERS))) {
			// Only the corner matching the movement alignment is tried. On success a point snap at
			// the snapped rectangle's corner is registered and the method returns, so no center or
			// edge snaps are added.
			if (Alignment.NORTH_WEST.equals(ce) && mw && mn) {
				final AnchorLocation pr = pickCorner(m, pw, qn, pe, qs, scale);
				if (pr != null) {
					// Rebuilds the rectangle at the snapped span; s is the host's start point
					// shifted by the same displacement.
					Bounds r1 = expandedBounds(smh.getSpan().x + pr.getX(), smh.getSpan().y + pr.getY(), m);
					final Point s = Point.add(smh.getStart(), PointUtils.toPoint(pr));
					addSnapPoint(dc, smh, vnh, sc, Geometry.topLeft(r1), s);
					return;
				}
			}
			if (Alignment.NORTH_EAST.equals(ce) && me && mn) {
				final AnchorLocation pr = pickCorner(m, pn, qn, ps, qs, scale);
				if (pr != null) {
					Bounds r1 = expandedBounds(smh.getSpan().x + pr.getX(), smh.getSpan().y + pr.getY(), m);
					final Point s = Point.add(smh.getStart(), PointUtils.toPoint(pr));
					addSnapPoint(dc, smh, vnh, sc, Geometry.topRight(r1), s);
					return;
				}
			}
			if (Alignment.SOUTH_WEST.equals(ce) && mw && ms) {
				final AnchorLocation pr = pickCorner(m, pw, qw, pe, qe, scale);
				if (pr != null) {
					Bounds r1 = expandedBounds(smh.getSpan().x + pr.getX(), smh.getSpan().y + pr.getY(), m);
					final Point s = Point.add(smh.getStart(), PointUtils.toPoint(pr));
					addSnapPoint(dc, smh, vnh, sc, Geometry.bottomLeft(r1), s);
					return;
				}
			}
			if (Alignment.SOUTH_EAST.equals(ce) && me && ms) {
				final AnchorLocation pr = pickCorner(m, pn, qw, ps, qe, scale);
				if (pr != null) {
					Bounds r1 = expandedBounds(smh.getSpan().x + pr.getX(), smh.getSpan().y + pr.getY(), m);
					final Point s = Point.add(smh.getStart(), PointUtils.toPoint(pr));
					addSnapPoint(dc, smh, vnh, sc, Geometry.bottomRight(r1), s);
					return;
				}
			}
		}

		// Vertical guide segments along the left and right edges. Each one is accepted only when
		// both components of its displacement are below the zoom.
		if (Mode.CENTERS.equals(dc.getMode().and(Mode.CENTERS))) {
			final SnapType sem = mapAlignment(m.getSnapMode(), SnapType.SNAPPED_X);
			if (pw != null && Math.abs(pw.getX()) < scale && Math.abs(pw.getY()) < scale) {
				Bounds r1 = expandedBounds(smh.getSpan().x + pw.getX(), smh.getSpan().y + pw.getY(), m);
				// The segment's extent comes from probing the constraint just above the top and
				// just below the bottom of the edge.
				final double lowerBound = probeSnap(smh, vnh, sc, r1.minX, r1.minY, true, true);
				final double upperBound = probeSnap(smh, vnh, sc, r1.minX, Geometry.maxY(r1), false, true);
				final Point p = new Point(r1.minX, Geometry.center(r1).y);
				addSnapSegment(dc, smh, vnh, GuideStyle.LEFT, p, PointUtils.toPoint(pw), Point.add(smh.getStart(), PointUtils.toPoint(pw)), lowerBound,
						upperBound, p, sem);
			}
			if (pe != null && Math.abs(pe.getX()) < scale && Math.abs(pe.getY()) < scale) {
				final Bounds r1 = expandedBounds(smh.getSpan().x + pe.getX(), smh.getSpan().y + pe.getY(), m);
				final double lowerBound = probeSnap(smh, vnh, sc, r1.minX, r1.minY, true, true);
				final double upperBound = probeSnap(smh, vnh, sc, r1.minX, Geometry.maxY(r1), false, true);
				final Point p = new Point(r1.minX, Geometry.center(r1).y);
				addSnapSegment(dc, smh, vnh, GuideStyle.LEFT, p, PointUtils.toPoint(pe), Point.add(smh.getStart(), PointUtils.toPoint(pe)), lowerBound,
						upperBound, p, sem);
			}
			if (pn != null && Math.abs(pn.getX()) < scale && Math.abs(pn.getY()) < scale) {
				final Bounds r1 = expandedBounds(smh.getSpan().x + pn.getX(), smh.getSpan().y + pn.getY(), m);
				final double lowerBound = probeSnap(smh, vnh, sc, Geometry.maxX(r1), r1.minY, true, true);
				final double upperBound = probeSnap(smh, vnh, sc, Geometry.maxX(r1), Geometry.maxY(r1), false, true);
				final Point p = new Point(Geometry.maxX(r1), Geometry.center(r1).y);
				addSnapSegment(dc, smh, vnh, GuideStyle.RIGHT, p, PointUtils.toPoint(pn), Point.add(smh.getStart(), PointUtils.toPoint(pn)), lowerBound,
						upperBound, p, sem);
			}
			if (ps != null && Math.abs(ps.getX()) < scale && Math.abs(ps.getY()) < scale) {
				final Bounds r1 = expandedBounds(smh.getSpan().x + ps.getX(), smh.getSpan().y + ps.getY(), m);
				final double lowerBound = probeSnap(smh, vnh, sc, Geometry.maxX(r1), r1.minY, true, true);
				final double upperBound = probeSnap(smh, vnh, sc, Geometry.maxX(r1), Geometry.maxY(r1), false, true);
				final Point p = new Point(Geometry.maxX(r1), Geometry.center(r1).y);
				addSnapSegment(dc, smh, vnh, GuideStyle.RIGHT, p, PointUtils.toPoint(ps), Point.add(smh.getStart(), PointUtils.toPoint(ps)), lowerBound,
						upperBound, p, sem);
			}
		}

		// Horizontal guide segments along the top and bottom edges. The probes run along x, and
		// the guide point is the edge's horizontal center.
		if (Mode.EDGES.equals(dc.getMode().and(Mode.EDGES))) {
			final SnapType sem = mapAlignment(m.getSnapMode(), SnapType.SNAPPED_Y);
			if (qn != null && Math.abs(qn.getX()) < scale && Math.abs(qn.getY()) < scale) {
				final Bounds r1 = expandedBounds(smh.getSpan().x + qn.getX(), smh.getSpan().y + qn.getY(), m);
				final double lowerBound = probeSnap(smh, vnh, sc, r1.minX, r1.minY, true, false);
				final double upperBound = probeSnap(smh, vnh, sc, Geometry.maxX(r1), r1.minY, false, false);
				final Point p = new Point(Geometry.center(r1).x, r1.minY);
				addSnapSegment(dc, smh, vnh, GuideStyle.TOP, p, PointUtils.toPoint(qn), Point.add(smh.getStart(), PointUtils.toPoint(qn)), lowerBound,
						upperBound, p, sem);
			}
			if (qs != null && Math.abs(qs.getX()) < scale && Math.abs(qs.getY()) < scale) {
				final Bounds r1 = expandedBounds(smh.getSpan().x + qs.getX(), smh.getSpan().y + qs.getY(), m);
				final double lowerBound = probeSnap(smh, vnh, sc, r1.minX, r1.minY, true, false);
				final double upperBound = probeSnap(smh, vnh, sc, Geometry.maxX(r1), r1.minY, false, false);
				final Point p = new Point(Geometry.center(r1).x, r1.minY);
				addSnapSegment(dc, smh, vnh, GuideStyle.TOP, p, PointUtils.toPoint(qs), Point.add(smh.getStart(), PointUtils.toPoint(qs)), lowerBound,
						upperBound, p, sem);
			}
			if (qw != null && Math.abs(qw.getX()) < scale && Math.abs(qw.getY()) < scale) {
				final Bounds r1 = expandedBounds(smh.getSpan().x + qw.getX(), smh.getSpan().y + qw.getY(), m);
				final double lowerBound = probeSnap(smh, vnh, sc, r1.minX, Geometry.maxY(r1), true, false);
				final double upperBound = probeSnap(smh, vnh, sc, Geometry.maxX(r1), Geometry.maxY(r1), false, false);
				final Point p = new Point(Geometry.center(r1).x, Geometry.maxY(r1));
				addSnapSegment(dc, smh, vnh, GuideStyle.BOTTOM, p, PointUtils.toPoint(qw), Point.add(smh.getStart(), PointUtils.toPoint(qw)), lowerBound,
						upperBound, p, sem);
			}
			if (qe != null && Math.abs(qe.getX()) < scale && Math.abs(qe.getY()) < scale) {
				final Bounds r1 = expandedBounds(smh.getSpan().x + qe.getX(), smh.getSpan().y + qe.getY(), m);
				final double lowerBound = probeSnap(smh, vnh, sc, r1.minX, Geometry.maxY(r1), true, false);
				final double upperBound = probeSnap(smh, vnh, sc, Geometry.maxX(r1), Geometry.maxY(r1), false, false);
				final Point p = new Point(Geometry.center(r1).x, Geometry.maxY(r1));
				addSnapSegment(dc, smh, vnh, GuideStyle.BOTTOM, p, PointUtils.toPoint(qe), Point.add(smh.getStart(), PointUtils.toPoint(qe)), lowerBound,
						upperBound, p, sem);
			}
		}
	}

	/**
	 * @return The move that brings the left (<code>edgeMin</code>) or right
	 *         edge onto <code>pos</code>, or <code>null</code> if there is
	 *         none within the spec's constraints.
	 */
	private AnchorLocation solveX(SnapHost smh, InputState3 m, @Nonnull Bounds rect, boolean edgeMin, double pos) {

		// delta is the distance from the chosen edge to pos. A zero distance returns ORIGIN
		// without the bounds check at the end.
		double dx;
		double dy;
		double delta = edgeMin ? pos - rect.minX : pos - rect.getLength();
		if (delta == 0)
			return Point.ORIGIN;

		// The width changes alone, so dx = delta / factor. Example: start x factor -1 and delta -3
		// give dx = 3, and expandedBounds then moves minX by 3 × -1 = -3.
		if (m.getSnapMode() == ExtremeMode.NONE || m.getSnapMode() == ExtremeMode.HORIZONTAL) {
			if (edgeMin && m.getStartPoint().x != 0) {
				dx = delta / m.getStartPoint().x;
			} else if (!edgeMin && m.getEndPoint().x != 0) {
				dx = delta / m.getEndPoint().x;
			} else {
				return null;
			}
			dy = 0;
		} else if (m.getSnapMode() == ExtremeMode.VERTICAL) {
			if (m.getBounds().height == 0)
				return null;
			final double along;
			if (m.getBounds().width == 0) {
				// With zero bounds width, expandedBounds moves the left edge by -0.5 and the right
				// edge by +0.5 of the width change, so delta is divided by those factors.
				along = delta / (edgeMin ? -0.5d : 0.5d);
			} else if (edgeMin && m.getStartPoint().x != 0) {
				along = delta / m.getStartPoint().x * m.getBounds().width;
			} else if (!edgeMin && m.getEndPoint().x != 0) {
				along = delta / m.getEndPoint().x * m.getBounds().width;
			} else {
				return null;
			}
			dx = 0;
			dy = along / m.getTolerance() / m.getBounds().height;
		} else if (m.getBounds().width == 0) {
			if (edgeMin && m.getStartPoint().x != 0) {
				dx = delta / m.getStartPoint().x;
			} else if (!edgeMin && m.getEndPoint().x != 0) {
				dx = delta / m.getEndPoint().x;
			} else {
				return null;
			}
			dy = 0;
		} else {
			final double along;
			if (edgeMin && m.getStartPoint().x != 0) {
				along = delta / m.getStartPoint().x * m.getBounds().width;
			} else if (!edgeMin && m.getEndPoint().x != 0) {
				along = delta / m.getEndPoint().x * m.getBounds().width;
			} else {
				return null;
			}
			// Otherwise the needed width change goes to solveAlong, which gives the span step
			// under the mode's coupling.
			final AnchorLocation t = solveAlong(smh, m, along, true);
			if (t == null)
				return null;
			dx = t.getX();
			dy = t.getY();
		}

		AnchorLocation pt;
		// Every solution is checked on the rectangle it would produce; one that breaks size or
		// handle limits yields null.
		final Bounds r1 = expandedBounds(smh.getSpan().x + dx, smh.getSpan().y + dy, m);
		if (isWithinBounds(r1, m))
			pt = new Point(dx, dy);
		else
			pt = null;

		return pt;
	}

	/**
	 * @return The move that brings the top (<code>edgeMin</code>) or bottom
	 *         edge onto <code>pos</code>, or <code>null</code> if there is
	 *         none within the spec's constraints.
	 */
	private AnchorLocation solveY(SnapHost smh, InputState3 m, @Nonnull Bounds rect, boolean edgeMin, double pos) {

		double dx;
		double dy;
		// Mirror of solveX for the y axis, using getAngle() as the bottom edge.
		double delta = edgeMin ? pos - rect.minY : pos - rect.getAngle();
		if (delta == 0)
			return Point.ORIGIN;

		if (m.getSnapMode() == ExtremeMode.NONE || m.getSnapMode() == ExtremeMode.VERTICAL) {
			dx = 0;
			if (edgeMin && m.getStartPoint().y != 0) {
				dy = delta / m.getStartPoint().y;
			} else if (!edgeMin && m.getEndPoint().y != 0) {
				dy = delta / m.getEndPoint().y;
			} else {
				return null;
			}
		} else if (m.getSnapMode() == ExtremeMode.HORIZONTAL) {
			if (m.getBounds().width == 0)
				return null;
			final double along;
			if (m.getBounds().height == 0) {
				along = delta / (edgeMin ? -0.5d : 0.5d);
			} else if (edgeMin && m.getStartPoint().y != 0) {
				along = delta / m.getStartPoint().y * m.getBounds().height;
			} else if (!edgeMin && m.getEndPoint().y != 0) {
				along = delta / m.getEndPoint().y * m.getBounds().height;
			} else {
				return null;
			}
			dx = along * m.getTolerance() / m.getBounds().width;
			dy = 0;
		} else if (m.getBounds().height == 0) {
			if (edgeMin && m.getStartPoint().y != 0) {
				dy = delta / m.getStartPoint().y;
			} else if (!edgeMin && m.getEndPoint().y != 0) {
				dy = delta / m.getEndPoint().y;
			} else {
				return null;
			}
			dx = 0;
		} else {
			final double along;
			if (edgeMin && m.getStartPoint().y != 0) {
				along = delta / m.getStartPoint().y * m.getBounds().height;
			} else if (!edgeMin && m.getEndPoint().y != 0) {
				along = delta / m.getEndPoint().y * m.getBounds().height;
			} else {
				return null;
			}
			final AnchorLocation t = solveAlong(smh, m, along, false);
			if (t == null)
				return null;
			dx = t.getX();
			dy = t.getY();
		}

		AnchorLocation pt;
		final Bounds r1 = expandedBounds(smh.getSpan().x + dx, smh.getSpan().y + dy, m);
		if (isWithinBounds(r1, m))
			pt = new Point(dx, dy);
		else
			pt = null;

		return pt;
	}

	/**
	 * In coupled modes an x solve and a y solve form a corner only if their displacements are
	 * exactly equal. With a positive width × height product, pw pairs with qn and pe with qs;
	 * otherwise pw pairs with qs and pe with qn. In NONE mode the axes are independent, so the x
	 * of an x solve joins the y of a y solve and the shortest result wins.
	 */
	private AnchorLocation pickCorner(InputState3 m, final AnchorLocation pw, final AnchorLocation qn, final AnchorLocation pe, final AnchorLocation qs, final double scale) {
		AnchorLocation qr = null;

		if (m.getSnapMode() != ExtremeMode.NONE) {
			if (m.getBounds().width * m.getBounds().height > 0) {
				if (pw != null && qn != null && pw.getX() == qn.getX() && pw.getY() == qn.getY())
					qr = pw;
				if (pe != null && qs != null && pe.getX() == qs.getX() && pe.getY() == qs.getY())
					qr = closerPoint(pe.getX(), pe.getY(), qr);
			} else {
				if (pw != null && qs != null && pw.getX() == qs.getX() && pw.getY() == qs.getY())
					qr = pw;
				if (pe != null && qn != null && pe.getX() == qn.getX() && pe.getY() == qn.getY())
					qr = closerPoint(pe.getX(), pe.getY(), qr);
			}
		} else {
			if (pw != null && qn != null) {
				qr = closerPoint(pw.getX(), qn.getY(), qr);
			}
			if (pe != null && qn != null) {
				qr = closerPoint(pe.getX(), qn.getY(), qr);
			}
			if (pw != null && qs != null) {
				qr = closerPoint(pw.getX(), qs.getY(), qr);
			}
			if (pe != null && qs != null) {
				qr = closerPoint(pe.getX(), qs.getY(), qr);
			}

		}
		// A corner that needs a move longer than the zoom radius is dropped.
		if (qr == null || (PointUtils.toPoint(qr).lengthSquared() > scale * scale)) {
			return null;
		}
		return qr;
	}

	/**
	 * Keeps the current best on ties and returns the new point when there is no current best.
	 */
	AnchorLocation closerPoint(final double x, final double y, AnchorLocation qr) {
		final Point p = new Point(x, y);
		if (qr != null && PointUtils.toPoint(qr).lengthSquared() <= p.lengthSquared())
			return qr;
		return p;
	}

	/**
	 * Nudges the point 0.01 off the edge toward the probed side and asks the constraint to snap it
	 * along one axis. It returns that coordinate as read from the point after the call. Strict
	 * mode also makes a second call with the policies swapped when probing along y.
	 */
	private double probeSnap(SnapHost smh, Node2 vnh, MoveConstraint<Node2> sc, final double xT, final double yT, boolean minDir, boolean xDir) {
		boolean strictMode = FeatureFlags.isStrictMode();
		double displace = minDir ? -0.01 : 0.01;
		final GeoPoint str = xDir ? new GeoPoint(xT, yT + displace) : new GeoPoint(xT + displace, yT);
		if (xDir) {
			sc.isSatisfied(smh.getContext(), vnh, str, SnappingPolicy.NO_SNAPPING, minDir ? SnappingPolicy.TO_SMALLER : SnappingPolicy.TO_GREATER);
			if (strictMode)
				sc.isSatisfied(smh.getContext(), vnh, str, (minDir ? SnappingPolicy.TO_SMALLER : SnappingPolicy.TO_GREATER), SnappingPolicy.NO_SNAPPING);
		} else {
			sc.isSatisfied(smh.getContext(), vnh, str, (minDir ? SnappingPolicy.TO_SMALLER : SnappingPolicy.TO_GREATER), SnappingPolicy.NO_SNAPPING);
		}
		return xDir ? str.getY() : str.getX();
	}

	protected void addSnapSegment(@Nonnull DrawContext dc, @Nonnull SnapHost smh, @Nonnull Node2 vnh, @Nonnull GuideStyle st,
			@Nonnull AnchorLocation origin, @Nonnull Point c1, @Nonnull Point c2, double lowerBound, double upperBound, @Nonnull Point p, @Nonnull SnapType sm) {

		// Horizontal orientation when the style carries a direction other than NONE, vertical
		// otherwise.
		Orientation ord = !GuideStyle.NONE.equals(st.get(GuideStyle.DIRECTION_KEY)) ? Orientation.HORIZONTAL : Orientation.VERTICAL;
		ResizableItem b = new ResizableItem(origin, ord, st, Candidate.gridFixedLineKey, p, lowerBound, upperBound, this, 500);
		// Priority falls with the Manhattan length of the move. Example: c1 = (2, -3) gives 1000 -
		// 5 = 995.
		final double weight = 1000 - (Math.abs(c1.x) + Math.abs(c1.y));
		smh.addCandidate(new EdgeLabelModelParameter(weight, c1, b, b, c2,vnh, sm));
	}

	protected void addSnapPoint(@Nonnull DrawContext dc, @Nonnull SnapHost smh, @Nonnull Node2 vnh, @Nonnull MoveConstraint<Node2> sc, @Nonnull Point pt, @Nonnull Point p) {

		// Corner snaps get the fixed priority 1000 and snap both axes.
		SnapRegionBuilder<Node2> pp = new SnapRegionBuilder<>(sc, pt);
		smh.addCandidate(PrioritizedOperation.createSimple(p, 1000, pp, pp, SnapType.SNAPPED_XY));
	}

	/**
	 * Snaps the shape's width (<code>dx</code>) or height to the sizes of
	 * nearby items within the snap threshold.
	 */
	private void snapEdge(DrawContext dc, SnapHost smh, Node2 vnh, InputState3 m, @Nonnull Bounds rect, boolean dx) {

		// sd is the current size on the snapped axis; the size query below is made around it.
		double sd = dx ? rect.width : rect.height;
		final double slope = m.getTolerance();
		double normalizer = 1 / Math.sqrt(slope * slope + 1);
		int rdx = (int) Math.signum(m.getBounds().width);
		int rdy = (int) Math.signum(m.getBounds().height);

		// If the bounds change neither axis, no span step can change the size.
		if (rdx == 0 && rdy == 0)
			return;

		// p and q are the span steps below and above the current span that limit the range of
		// sizes to search.
		Point p = Point.ORIGIN;
		Point q = Point.ORIGIN;
		switch (m.getSnapMode()) {
			case NONE:
				p = q = dx ? new Point(smh.getMinExtent(), 0) : new Point(0, smh.getMinExtent());
				break;
			case HORIZONTAL:
				p = q = new Point(smh.getMinExtent(), 0);
				break;
			case VERTICAL:
				p = q = new Point(0, smh.getMinExtent());
				break;
			case PROJECTION:
				// One step of length minExtent along (slope, 1) / sqrt(slope² + 1), signed by the
				// bounds direction.
				final double px = smh.getMinExtent() * slope * normalizer * rdx;
				final double py = smh.getMinExtent() * normalizer * rdy;
				p = q = new Point(px, py);
				break;
			case MINIMUM:
				if (rdx == 0) {
					p = q = new Point(0, smh.getMinExtent());
				} else if (rdy == 0) {
					p = q = new Point(smh.getMinExtent(), 0);
				} else {
					// Works out which axis currently governs. If slopeX <= slopeY, x governs and p
					// steps in x. intercept is how far the span can move on that axis before the
					// other one takes over. If that is beyond minExtent one step covers both ends;
					// otherwise intersectLine finds the step on the far side of the switch.
					final double slopeX = smh.getSpan().x * m.getBounds().width;
					final double slopeY = smh.getSpan().y * m.getBounds().height * slope;
					final double intercept;
					if (slopeX <= slopeY) {
						p = new Point(smh.getMinExtent() * rdx, 0);
						intercept = (slopeY - slopeX) / m.getBounds().width;
					} else {
						p = new Point(0, smh.getMinExtent() * rdy);
						intercept = (slopeX - slopeY) / m.getBounds().height;
					}
					if (Math.abs(intercept) > smh.getMinExtent()) {
						q = p;
					} else {
						final AnchorLocation en = intersectLine(m, smh.getSpan(), smh.getMinExtent(), false);
						q = en != null ? new Point(en.getX() - smh.getSpan().x, en.getY() - smh.getSpan().y) : p;
					}
				}
				break;
			case MAXIMUM:
				if (rdx == 0) {
					p = q = new Point(0, smh.getMinExtent());
				} else if (rdy == 0) {
					p = q = new Point(smh.getMinExtent(), 0);
				} else {
					// Mirror of the MINIMUM case with the comparison reversed. Here q is the
					// governing step and p is derived.
					final double slopeX = smh.getSpan().x * m.getBounds().width;
					final double slopeY = smh.getSpan().y * m.getBounds().height * slope;
					final double intercept;
					if (slopeX >= slopeY) {
						q = new Point(smh.getMinExtent() * rdx, 0);
						intercept = -(slopeX - slopeY) / m.getBounds().width;
					} else {
						q = new Point(0, smh.getMinExtent() * rdy);
						intercept = -(slopeY - slopeX) / m.getBounds().height;
					}
					if (Math.abs(intercept) >= smh.getMinExtent()) {
						p = q;
					} else {
						final AnchorLocation en = intersectLine(m, smh.getSpan(), smh.getMinExtent(), true);
						p = en != null ? new Point(en.getX() - smh.getSpan().x, en.getY() - smh.getSpan().y) : q;
					}
				}
				break;
		}

		// r1 and r2 are the rectangles at both ends of the search window. The query range is
		// clipped to the input state's min and max sizes.
		Bounds r1 = expandedBounds(smh.getSpan().x - p.x, smh.getSpan().y - p.y, m);
		Bounds r2 = expandedBounds(smh.getSpan().x + q.x, smh.getSpan().y + q.y, m);
		final double min = dx ? m.getStart().getWidth() : m.getStart().getHeight();
		final double max = dx ? m.getEnd().getWidth() : m.getEnd().getHeight();
		List<Bounds> o;
		if (dx) {
			final double statMin = Math.max(min, Math.min(r1.width, r2.width));
			o = dc.queryX(sd, Math.min(max, Math.max(r1.width, r2.width)), statMin);
		} else {
			final double statMin = Math.max(min, Math.min(r1.height, r2.height));
			o = dc.queryY(sd, Math.min(max, Math.max(r1.height, r2.height)), statMin);
		}

		if (o.size() > 0) {
			// Only the first reported size is used. It must also fit the size limits before
			// solveAlong turns the difference x - sd into a span step.
			double x = dx ? o.get(0).width : o.get(0).height;
			if (x < min || x > max)
				return;
			AnchorLocation q1 = solveAlong(smh, m, x - sd, dx);
			if (q1 != null) {
				addSnapGuide(dc, smh, vnh, dx ? Orientation.HORIZONTAL : Orientation.VERTICAL, o, x, PointUtils.toPoint(q1));
			}
		}
	}

	/**
	 * @return The intersection of the spec's diagonal with the circle of
	 *         radius <code>w</code> around <code>p</code>, or
	 *         <code>null</code> if there is none.
	 */
	private AnchorLocation intersectLine(InputState3 m, @Nonnull Point p, double w, boolean vertical) {
		// A zero bounds component makes the ratio below divide by zero, so those cases return null
		// at once.
		if (m.getBounds().width == 0 || m.getBounds().height == 0)
			return null;

		// The line's slope combines the viewport's aspect ratio with the ratio of the bounds
		// components.
		double mm = (m.getViewport().width / m.getViewport().height) / m.getBounds().width * m.getBounds().height;
		double a = p.x;
		double b = p.y;
		double r = w;
		// root is the discriminant of the line-circle equation; a negative value means there is no
		// real intersection.
		final double root = 2 * mm * a * b - mm * mm * b * b + mm * mm * r * r - a * a + r * r;
		if (root < 0)
			return null;
		final double tmpx = (mm * a + b + Math.sqrt(root)) / (mm * mm + 1);
		final double tmpy = (mm * a + b - Math.sqrt(root)) / (mm * mm + 1);
		final double rx = tmpx * mm;
		final double ry = tmpy * mm;
		// The ^ binds more loosely than >, so this is vertical XOR (rx * width > ry * width). Each
		// candidate point is (mm * t, t) for one of the two roots t.
		return vertical ^ rx * m.getBounds().width > ry * m.getBounds().width ? new Point(rx, tmpx) : new Point(ry, tmpy);
	}

	/**
	 * @return The move that changes the shape's width (<code>vertical</code>)
	 *         or height by <code>w</code> under the spec's alignment, or
	 *         <code>null</code> if there is none.
	 */
	private AnchorLocation solveAlong(SnapHost smh, InputState3 m, double w, boolean vertical) {
		// w is the wanted size change. xx and yy are that change expressed on each axis through
		// the slope. Example: vertical with slope 2 and w 6 gives xx 6 and yy 3.
		final double mm = m.getTolerance();
		final double rdx = m.getBounds().width;
		final double rdy = m.getBounds().height;
		if (rdx == 0 && rdy == 0)
			return null;
		if (w == 0)
			return Point.ORIGIN;
		final double xx = w * (vertical ? 1 : mm);
		final double yy = w * (vertical ? 1 / mm : 1);
		Point q1 = null;

		switch (m.getSnapMode()) {
			// Uncoupled and single-axis modes divide by the bounds component of the axis that
			// changes, and yield null when that component is 0.
			case NONE:
				if (vertical && rdx != 0) {
					q1 = new Point(xx / rdx, 0);
				} else if (!vertical && rdy != 0)
					q1 = new Point(0, yy / rdy);
				break;
			case HORIZONTAL:
				if (rdx != 0)
					q1 = new Point(xx / rdx, 0);
				break;
			case VERTICAL:
				if (rdy != 0)
					q1 = new Point(0, yy / rdy);
				break;
			case MINIMUM:
				// With a single changing axis, the step is accepted only when min(0, current
				// offset) + change stays at or below 0. A positive current offset is cancelled
				// first by subtracting the span on that axis.
				if (rdx == 0) {
					final double yOff = rdy * smh.getSpan().y;
					if (Math.min(0, yOff) + yy <= 0) {
						final double yAdj = yOff > 0 ? -smh.getSpan().y : 0;
						q1 = new Point(0, yAdj + yy / rdy);
					}
				} else if (rdy == 0) {
					final double xOff = rdx * smh.getSpan().x;
					if (Math.min(0, xOff) + xx <= 0) {
						final double xAdj = xOff > 0 ? -smh.getSpan().x : 0;
						q1 = new Point(xAdj + xx / rdx, 0);
					}
				} else {
					// The governing axis gets the direct step. The other gets the span offset to
					// the switch point plus its own step, clamped at 0 by the sign of its bounds
					// component.
					final double slopeX = smh.getSpan().x * rdx;
					final double slopeY = smh.getSpan().y * rdy * mm;
					double dx, dy;
					if (slopeX < slopeY) {
						dx = xx / rdx;
						dy = (slopeX - slopeY) / (mm * rdy);
						dy = rdy < 0 ? Math.min(0, dy + yy / rdy) : Math.max(0, dy + yy / rdy);
					} else {
						dy = yy / rdy;
						dx = (slopeY - slopeX) / rdx;
						dx = rdx < 0 ? Math.min(0, dx + xx / rdx) : Math.max(0, dx + xx / rdx);
					}
					q1 = new Point(dx, dy);
				}
				break;
			case MAXIMUM:
				// Mirror of MINIMUM: single-axis steps must satisfy max(0, current offset) +
				// change ≥ 0, and the two-axis clamps use the opposite bound.
				if (rdx == 0) {
					final double yOff = rdy * smh.getSpan().y;
					if (Math.max(0, yOff) + yy >= 0) {
						final double yAdj = yOff < 0 ? -smh.getSpan().y : 0;
						q1 = new Point(0, yAdj + yy / rdy);
					}
				} else if (rdy == 0) {
					final double xOff = rdx * smh.getSpan().x;
					if (Math.max(0, xOff) + xx >= 0) {
						final double xAdj = xOff < 0 ? -smh.getSpan().x : 0;
						q1 = new Point(xAdj + xx / rdx, 0);
					}
				} else {
					final double slopeX = smh.getSpan().x * rdx;
					final double slopeY = smh.getSpan().y * rdy * mm;
					double dx, dy;
					if (slopeX > slopeY) {
						dx = xx / rdx;
						dy = (slopeX - slopeY) / (mm * rdy);
						dy = rdy < 0 ? Math.max(0, dy + yy / rdy) : Math.min(0, dy + yy / rdy);
					} else {
						dy = yy / rdy;
						dx = (slopeY - slopeX) / rdx;
						dx = rdx < 0 ? Math.max(0, dx + xx / rdx) : Math.min(0, dx + xx / rdx);
					}
					q1 = new Point(dx, dy);
				}
				break;
			case PROJECTION:
				// Both axes change together, so both bounds components must be nonzero.
				if (rdx != 0 && rdy != 0)
					q1 = new Point(xx / rdx, yy / rdy);
				break;
			default:
				break;
		}

		return q1;
	}

	protected void addSnapGuide(@Nonnull DrawContext dc, @Nonnull SnapHost smh, @Nonnull Node2 vnh, @Nonnull Orientation style, @Nonnull Iterable<Bounds> o,
			double x, @Nonnull Point q1) {
		// The guide links the matched bounds to the shape's own point view.
		final QueryIterable d = QueryIterable.concat(o, new SingleValueBase(vnh.getPointView()));

		// Weight falls as the move grows. Example: q1 = (1, 2) gives 1 / 4 = 0.25, and a zero move
		// gives 1.
		double weight = 1 / (1 + Math.abs(q1.x) + Math.abs(q1.y));
		final boolean horizontal = style == Orientation.HORIZONTAL;
		final Anchor anchor = horizontal ? Candidate.equalWidthKey : Candidate.equalHeightKey;
		final ConnectedPointsGuide lx = new ConnectedPointsGuide(weight, q1, Arrays.asList(x, horizontal), d, x, style, anchor);
		smh.addCandidate(lx);
	}

}
