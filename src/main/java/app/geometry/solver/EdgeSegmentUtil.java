/*
 * Turns a mix of items into shapes and derives one bounding line per side from them. Nodes become
 * their rectangles, edges become the straight segments between consecutive path points, and labels
 * become rotated rectangles. RegionGeometry then collects the outline on each of four sides, each
 * is pushed out by the margin, and the four results are stored in left, right, top, bottom order.
 * applyPortMargins later rewrites those same four extents from a single anchor location, so it
 * depends on that order.
 */
package app.geometry.solver;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.EditableItem;
import app.binding.Node2;
import app.geometry.AnchorLocation;
import app.geometry.Geometry;
import app.geometry.OrientedRect;
import app.geometry.PointUtils;
import app.graph2.Extent;
import app.graph2.LineSegment;
import app.graph2.Point;
import app.graph2.Shape2;
import app.layout.Alignment;
import app.layout.Mercator;
import app.util.ListEnumerable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Utility helpers for deriving per-side routing extents from a set of items
 * (nodes, edges, bindings) and anchor locations.
 */
public final class EdgeSegmentUtil
{
	private EdgeSegmentUtil() {}

	/**
	 * Collects the outline of the given items on each side, offsets it by the
	 * margin and stores the four results in the extent set.
	 */
	public static final void applyEdgeMargins(@Nonnull ExtentSet edgeExtents,
					@Nonnull Iterable<EditableItem> itemsList,
					double margin)
	{
		// Passes true for expandToClosestAngle.
		applyEdgeMarginsWithFlag(edgeExtents, itemsList, margin, true);
	}

	public static final void applyEdgeMarginsWithFlag(@Nonnull ExtentSet edgeExtents,
					@Nonnull Iterable<EditableItem> itemsList,
					double margin,
					boolean expandToClosestAngle)
	{
		// Holds mixed element kinds: one per node or label, and one per edge segment.
		List<Object> eList = new ArrayList<Object>();
		String marker = FieldNames.nullMarker();
		for (EditableItem item : itemsList)
		{
			// Items that are none of the three handled types add nothing to the list.
			Node2 node = item instanceof Node2 ? (Node2) item : null;
			if (node != null)
			{
				eList.add(RegionGeometry.Element2.fromRect(Mercator.toRectangle(Geometry.toRect(node.getPointView()))));
				
				if (marker != null)
					break;
	
				continue;				
			}
			
			Component2 comp2d = item instanceof Component2 ? (Component2) item : null;

			if (comp2d != null)
			{
				ListEnumerable pts = ControlFlags.getEdgePath(comp2d);
				// A path of n points yields n-1 segments; for example, 3 points give segments 0–1
				// and 1–2. A path with fewer than two points adds nothing.
				for (int i = 0; i < pts.size() - 1; ++i)
				{
					Point p1 = ((AnchorLocation) pts.getAt(i)).toBounds();
					Point p2 = ((AnchorLocation) pts.getAt(i + 1)).toBounds();
	                
					eList.add(RegionGeometry.Element2.fromFigure(new LineSegment(p1, p2)));
					
					if (marker != null)
						break;
				}
				if (marker != null)
					break;
	
				continue;
			}
			
			Binding bb = item instanceof Binding ? (Binding) item : null;

			if (bb != null)
			{
				// The label is kept as a rotated rectangle built from its anchor, its size and the
				// cosine and sine of its angle.
				OrientedRect bounds = ControlFlags.getLabelPosition(bb);
				eList.add(RegionGeometry.Element2.fromRotated(new Shape2(bounds.getAnchorX(), 
													bounds.getAnchorY(), 
													bounds.getWidth(), 
													bounds.getHeight(), 
													bounds.getCos(), 
													bounds.getSin())));
			}
			
			if (marker != null)
				break;
		}
		Extent left = RegionGeometry.collectSideLine(eList, Alignment.LEFT, expandToClosestAngle);
		// Left and bottom get a negative end and extend with false, while right and top get a
		// positive end and extend with true.
		left.setEnd(-margin);
		left.extend(margin, margin, false);

		Extent right = RegionGeometry.collectSideLine(eList, Alignment.RIGHT, expandToClosestAngle);
		right.setEnd(margin);
		right.extend(margin, margin, true);

		Extent top = RegionGeometry.collectSideLine(eList, Alignment.UP, expandToClosestAngle);
		top.setEnd(margin);
		top.extend(margin, margin, true);

		Extent bottom = RegionGeometry.collectSideLine(eList, Alignment.DOWN, expandToClosestAngle);
		bottom.setEnd(-margin);
		bottom.extend(margin, margin, false);

		// Indices 0 to 3 here are left, right, top and bottom, which applyPortMargins relies on.
		edgeExtents.setExtents(new Extent[]{left, right, top, bottom});
	}

	public static final void applyPortMargins(@Nonnull ExtentSet edgeExtents,
											@Nonnull AnchorLocation anchorLocation)
	{
		// Requires at least four extents. The first two take their start from the anchor's Y and
		// their end from its X; the last two take the reverse.
		Extent[] extents = edgeExtents.getExtents();
		Extent l = extents[0];
		l.setStart(anchorLocation.getY());
		l.setEnd(anchorLocation.getX());

		l = extents[1];
		l.setStart(anchorLocation.getY());
		l.setEnd(anchorLocation.getX());

		l = extents[2];
		l.setStart(anchorLocation.getX());
		l.setEnd(anchorLocation.getY());

		l = extents[3];
		l.setStart(anchorLocation.getX());
		l.setEnd(anchorLocation.getY());
	}
}
