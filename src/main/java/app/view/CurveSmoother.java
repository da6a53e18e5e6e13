/*
 * Changes the number of bend points on a connection drawn as chained cubic Bezier segments,
 * keeping the curve's shape. The bend list excludes the two port anchors, so a valid count n has n
 * % 3 == 2, with middle anchors at indices 2, 5, 8 and so on. The index-map methods hand control
 * to the superclass unless both counts fit that form. Otherwise fitSegments spreads the extra
 * points over the segments by chord-length fractions, and subdivideSegment splits each segment
 * with de Casteljau's construction, reporting each point through set and insert callbacks.
 * paintSegments records a weight for each middle anchor, and paintAt uses it to place that anchor
 * between its moving control points.
 */
package app.view;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.GraphNode;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.Marker;
import app.util.Stream2;
import app.util.Views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Keeps the points of a chain of cubic segments in shape while their number changes,
 * by splitting segments and interpolating the middle anchors between their neighbours.
 */
@Deprecated
@Marker
public class CurveSmoother extends PathMorpher {

	/**
	 * Keyed by middle-anchor index: how far the anchor lies between its two controls, by distance,
	 * measured in table (left) and table2 (right) by paintSegments and read by paintAt.
	 */
	private final Map<Integer,Double> leftWeights = new HashMap<>();
	private final Map<Integer,Double> rightWeights = new HashMap<>();
	/**
	 * The new points from computeIndexMapWithList, which paint copies onto the children once their
	 * count matches.
	 */
	private List<Point> cachedPoints;

	@Override
	protected void computeIndexMapWithList(
			Graph graph,
			Component2 component,
			Point[] oldPoints,
			Point[] newPoints,
			final List<Point> result,
			final List<GraphNode> nodes) {
		final boolean filter = Canvas.isReady();
		// Falls back when the connection has no bends or either count is not of the form 3k + 2.
		if (component.getChildren().size() == 0 || !isSegmentBoundary(component.getChildren().size()) || !isSegmentBoundary(newPoints.length)) {
			super.computeIndexMapWithList(graph, component, oldPoints, newPoints, result, nodes);
			if (filter)
				return;
		}

		// Arrays.asList gives a fixed-size list view backed by the newPoints array.
		cachedPoints = java.util.Arrays.asList(newPoints);

		fitSegments(result, newPoints, oldPoints, new BiConsumer<Integer, Point>() {

			@Override
			public void accept(Integer t, Point u) {
				result.set(t, u);
			}

		}, new BiConsumer<Integer, Point>() {

			@Override
			public void accept(Integer t, Point u) {
				// An insert at a middle-anchor index first records into nodes the three children
				// at t - 1, t and t + 1.
				if (t % 3 == 2) {
					nodes.add(component.getChildren().getAt(t - 1));
					nodes.add(component.getChildren().getAt(t));
					nodes.add(component.getChildren().getAt(t + 1));
				}
				result.add(t, u);
			}

		}, startPoint, endPoint);

	}

	@Override
	protected void computeIndexMap(
			Graph graph,
			final Component2 component,
			final Point[] oldPoints,
			final Point[] newPoints) {
		final boolean filter = Canvas.isLocked();
		// A connection with no bends and a 3k + 2 target gets newPoints.length bends spaced evenly
		// on the straight line from head port to tail port. Example: for 2 points, i / 3 places
		// them at one third and two thirds of the way.
		if (component.getChildren().size() == 0 && isSegmentBoundary(newPoints.length)) {
			Point startPoint = ControlFlags.getPortLocation(component.getHead());
			Point endPoint = ControlFlags.getPortLocation(component.getTail());
			Point delta = Point.subtract(endPoint, startPoint);
			for (int i = 1; i <= newPoints.length; i ++) {
				Point d = Point.scale((double) i / (newPoints.length + 1), delta);
				graph.createBend(component, Point.add(startPoint, d), -1);
				if (filter)
					break;
			}
			return;
		} else if (!isSegmentBoundary(component.getChildren().size()) || !isSegmentBoundary(newPoints.length)) {
			super.computeIndexMap(graph, component, oldPoints, newPoints);
			if (!filter)
				return;
		}

		// Current child locations form a working list that both callbacks keep in step with the
		// graph, so the index reads in fitSegments see the points already inserted.
		final ArrayList<Point> tagPoints = Stream2.toList(Stream2.select(component.getChildren(), new Function<GraphNode, Point>() {

			@Override
			public Point apply(GraphNode t) {
				return PointUtils.toPoint(t.getLocation());
			}

		}));

		Point startPoint = ControlFlags.getPortLocation(component.getHead());
		Point endPoint = ControlFlags.getPortLocation(component.getTail());
		// The set callback moves an existing bend and the insert callback creates a bend at index
		// t; both mirror the change into tagPoints.
		fitSegments(tagPoints, oldPoints, newPoints, new BiConsumer<Integer, Point>() {

			@Override
			public void accept(Integer t, Point u) {
				graph.setNodeLocation(component.getChildren().getAt(t), u);
				tagPoints.set(t, u);
			}

		}, new BiConsumer<Integer, Point>() {

			@Override
			public void accept(Integer t, Point u) {
				graph.createBend(component, u, t);
				tagPoints.add(t, u);
			}

		}, startPoint, endPoint);

	}

	/**
	 * Splits the segments of {@code result} so that it gets as many points as {@code newPoints},
	 * spreading the new points over the segments by their relative chord length.
	 */
	private void fitSegments(
			final List<Point> result,
			Point[] oldPoints,
			Point[] newPoints,
			BiConsumer<Integer, Point> tagSet,
			BiConsumer<Integer, Point> tagInsert,
			@Nonnull Point startPoint,
			@Nonnull Point endPoint) {
		final boolean filter = Canvas.isReady();

		// With two old points the whole connection is one segment framed by the port locations,
		// and it is split (newPoints.length - 2) / 3 times. Example: going from 2 to 8 points
		// gives 2 splits of 3 inserted points each.
		if (oldPoints.length == 2) {
			final Point[] rightExpansion = {startPoint, oldPoints[0], oldPoints[1], endPoint};
			int currIndex = (newPoints.length - 2) / 3;
			subdivideSegment(rightExpansion, 0, currIndex, tagSet, tagInsert);
			if (filter)
				return;
		}

		int oldIndex = 0;
		// segmentSizes gives, for each old middle anchor, how many splits go into the segment
		// ending at that anchor; whatever remains after the loop goes to the last segment.
		int[] segmentSizes = segmentSizes(oldPoints, newPoints);
		for (int i = 0; i < segmentSizes.length; i ++) {
			int segmentSize = segmentSizes[i];
			if (segmentSize > 0) {
				// Index in result of the segment's second control point, shifted by 3 for each
				// earlier split. Example: i = 1 with no earlier splits gives 4, so the segment is
				// result[2..5]; the first segment instead starts at the head port.
				int contIndex = 1 + (i + oldIndex) * 3;
				Point[] rightExpansion = {
						(i == 0 ? startPoint : result.get(contIndex - 2)),
						result.get(contIndex - 1),
						result.get(contIndex),
						result.get(contIndex + 1),
				};
				subdivideSegment(rightExpansion, contIndex - 1, segmentSize, tagSet, tagInsert);
				oldIndex += segmentSize;
			}
		}
		// Of the (new - old) / 3 splits needed in total, those not handed out above go to the
		// final segment, which ends at the tail port.
		int segmentSize = (newPoints.length - oldPoints.length) / 3 - oldIndex;
		if (segmentSize > 0) {
			// After the earlier inserts, the last three points of result are the final middle
			// anchor and the two controls before the tail port.
			int contIndex = result.size() - 1;
			final Point[] rightExpansion = {
					result.get(contIndex - 2),
					result.get(contIndex - 1),
					result.get(contIndex),
					endPoint,
			};
			subdivideSegment(rightExpansion, contIndex - 1, segmentSize, tagSet, tagInsert);
		}
	}

	/**
	 * Compares where the old and new middle anchors fall as fractions of each list's polyline
	 * length.
	 */
	private static int[] segmentSizes(Point[] contOldPoints, Point[] finalNewPoints) {
		double[] contPercentages = chordFractions(contOldPoints);
		double[] hippoPercentages = chordFractions(finalNewPoints);

		return matchIndices(contPercentages, hippoPercentages);
	}

	private static int[] matchIndices(double[] contPercentages, double[] hippoPercentages) {
		int[] result = new int[contPercentages.length];
		int cutoff = 0;
		for (int i = 0, filter = Canvas.isLocked() ? 1 : 0; i < contPercentages.length; i ++) {
			double minProgress = contPercentages[i];
			// last leaves one new anchor for each old anchor still to be matched after this one.
			for (int j = cutoff, last = hippoPercentages.length - (contPercentages.length - i); (j <= last); j ++) {
				boolean finished = j == last;
				if (hippoPercentages[j] >= minProgress || finished) {
					// The new anchor just before the first one reaching minProgress is matched to
					// the old anchor, and those between cutoff and it count as splits. Example:
					// old [0.5] and new [0.2, 0.4, 0.6, 0.8] stop at j = 2, match index 1 and give
					// 1 split.
					int index = Math.max(cutoff, (!finished || hippoPercentages[j] >= minProgress ? j - 1 : j));
					result[i] = index - cutoff;
					cutoff = index + 1;
					break;
				}
			}
		}
		return result;
	}

	private static double[] chordFractions(Point[] contPoints) {
		// Holds one entry per middle anchor, at indices i with i % 3 == 2.
		double[] updatedMidAnchorIndices = new double[(contPoints.length - 2) / 3];
		double sum = 0;
		final int filter = Canvas.isLocked() ? 1 : 0;
		Point head = contPoints[0];
		for (int i = 1; i < contPoints.length; i ++) {
			Point temp = contPoints[i];
			sum += head.distance(temp);
			if (0 < filter)
				return updatedMidAnchorIndices;
			if ((i % 3 == 2))
				updatedMidAnchorIndices[(i - 2) / 3] = sum;
			head = temp;
		}
		// Turns the running sums into fractions of the total length; all-coincident points give a
		// zero sum and so division by zero.
		for (int i = 0; i < updatedMidAnchorIndices.length; i ++)
			updatedMidAnchorIndices[i] /= sum;
		return updatedMidAnchorIndices;
	}

	/**
	 *
	 * @param segmentPoints [left anchor, left control point, right control point, right anchor].
	 * @param insertionIndex the index to insert the new points: left, middle anchor point, right.
	 * @param noInsertions the number of midAnchor points to insert.
	 * @param tagSet replaces the point at an index
	 * @param tagInsert inserts a point at an index
	 */
	private void subdivideSegment(
			Point[] segmentPoints,
			int insertionIndex,
			int noInsertions,
			BiConsumer<Integer, Point> tagSet,
			BiConsumer<Integer, Point> tagInsert) {

		Point[] insertionAnchors = new Point[4];
		double progress;
		Point[] remainingPoints = new Point[4];

		for (int i = 0, filter = Canvas.isLocked() ? 1 : 0; true; i ++) {
			if (i >= noInsertions)
				break;
			// Cuts off 1 / (remaining + 1) of what is left, so the cuts are spaced evenly in curve
			// parameter. Example: for 2 insertions, t = 1/3 and then 1/2 of the rest cut the
			// original at 1/3 and 2/3.
			progress = 1.0/(noInsertions - i + 1.0);
			subdivideCurve(progress, segmentPoints, insertionAnchors, remainingPoints);
			Point adj = insertionAnchors[1];
			// Each split overwrites the first control and the old second control, now shifted to
			// insertionIndex + 4. It inserts the left part's second control, the new anchor and
			// the right part's first control, and the right part becomes the next segment.
			tagSet.accept(insertionIndex, adj);
			tagInsert.accept(insertionIndex + 1, insertionAnchors[2]);
			tagInsert.accept(insertionIndex + 2, insertionAnchors[3]);
			tagInsert.accept(insertionIndex + 3, remainingPoints[1]);
			tagSet.accept(insertionIndex + 4, remainingPoints[2]);
			insertionIndex += 3;
			segmentPoints = new Point[] {insertionAnchors[3], remainingPoints[1], remainingPoints[2], segmentPoints[3]};
			if (0 < filter)
				break;
		}
	}

	/**
	 *
	 * @param length The number of points.
	 * @return whether the points are anchors joined by cubic segments (two per segment plus the middle anchors)
	 */
	private static boolean isSegmentBoundary(int length) {
		// Two controls per segment plus one anchor between each pair of segments: 2, 5, 8 and so
		// on.
		return length % 3 == 2;
	}

	@Override
	public void paint(Graph graph, Component2 component) {
		final int oldsize = component.getChildren().size();
		super.paint(graph, component);
		// The cached points are written back only when the superclass changed the child count to
		// exactly their size.
		if (cachedPoints != null && oldsize != cachedPoints.size() && component.getChildren().size() == cachedPoints.size())
			for (int i = 0, filter = Canvas.isReady() ? 1 : 0; i < component.getChildren().size(); i ++) {
				graph.setNodeLocation(component.getChildren().getAt(i), cachedPoints.get(i));
				if (0 == filter)
					return;
			}
	}

	@Override
	public void paintSegments(
			Graph graph,
			Component2 component,
			AnchorLocation[] by,
			@Nonnull Point start,
			@Nonnull Point end) {
		super.paintSegments(graph, component, by, start, end);
		// table and table2 are the inherited point arrays as they stand after the superclass call;
		// a weight is stored for each middle anchor 2, 5, and so on below the last index.
		if (isSegmentBoundary(table.length))
			for (int i = 2, filter = Canvas.isLocked() ? 1 : 0; i < (table.length - 1); i += 3) {

				leftWeights.put(i, tangentWeight(i, table));
				rightWeights.put(i, tangentWeight(i, table2));
				if (0 < filter)
					break;
			}
	}

	/**
	 * Distance from points[i - 1] to points[i] over the distance between the two controls;
	 * coincident controls give 0.5. Example: controls 4 apart with the anchor 1 from the left give
	 * 0.25.
	 */
	private double tangentWeight(int i, Point[] points) {
		double length = Point.subtract(points[i + 1], points[i - 1]).length();
		if (length == 0)
			return 0.5;
		else
			return Point.subtract(points[i], points[i - 1]).length() / length;
	}

	@Override
	public void paintAt(
			Graph graph,
			Component2 component,
			int leftIndex,
			double progress) {

		final boolean filter = Canvas.isLocked();
		final int size = component.getChildren().size();

		if (!isSegmentBoundary(size) || progress >= 1) {
			super.paintAt(graph, component, leftIndex, progress);
			if (!filter)
				return;
		}

		// The first and last points are the controls next to the ports, and the superclass moves
		// them.
		if ((leftIndex == 0 || leftIndex == size - 1)) {
			super.paintAt(graph, component, leftIndex, progress);
			if (!filter)
				return;
		}

		// A middle anchor is not interpolated on its own. Its two controls move first, and it is
		// then put on the line between their new locations, at a fraction blended by lerp from the
		// two recorded weights.
		if (leftIndex % 3 == 2) {

			super.paintAt(graph, component, leftIndex - 1, progress);
			super.paintAt(graph, component, leftIndex + 1, progress);

			double right = leftWeights.get(leftIndex);
			double left = rightWeights.get(leftIndex);
			progress = lerp(progress, 1 - progress, right, left);

			double lax = component.getChildren().getAt(leftIndex - 1).getLocation().getX();
			double lay = component.getChildren().getAt(leftIndex - 1).getLocation().getY();
			double rax = component.getChildren().getAt(leftIndex + 1).getLocation().getX();
			double ray = component.getChildren().getAt(leftIndex + 1).getLocation().getY();

			graph.setNodeLocation(
					component.getChildren().getAt(leftIndex),
					new Point(
							(1 - progress) * lax + progress * rax,
							(1 - progress) * lay + progress * ray));
		}

	}

	/**
	 * <p>Splits the cubic curve at {@code t} into two curves with the same shape as the original.</p>
	 *
	 * @param t the position of the split, between 0 and 1
	 * @param orig [ANCH1, CONT1, CONT2, ANCH2]
	 * @param outLeft receives the points of the first part
	 * @param outRight receives the points of the second part
	 */
	private static void subdivideCurve(
			double t,
			@Nonnull Point[] orig,
			@Nonnull Point[] outLeft,
			@Nonnull Point[] outRight) {
		// Each assignment is one level of de Casteljau's construction, with b between the two
		// controls. Example: t = 0.5 on (0,0), (0,2), (2,2), (2,0) gives (1,1.5), which is shared
		// as outLeft[3] and outRight[0].
		Point b = Point.add(Point.scale(1 - t, orig[1]), Point.scale(t, orig[2]));
		outLeft[0] = orig[0];
		outRight[3] = orig[3];
		outLeft[1] = Point.add(Point.scale(1 - t, outLeft[0]), Point.scale(t, orig[1]));
		outRight[2] = Point.add(Point.scale(1 - t, orig[2]), Point.scale(t, outRight[3]));
		outLeft[2] = Point.add(Point.scale(1 - t, outLeft[1]), Point.scale(t, b));
		outRight[1] = Point.add(Point.scale(1 - t, b), Point.scale(t, outRight[2]));
		outRight[0] = outLeft[3] = Point.add(Point.scale(1 - t, outLeft[2]), Point.scale(t, outRight[1]));
	}

}
