package app.geometry.solver;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Component2;
import app.binding.EditableItem;
import app.binding.NodeItem;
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
		applyEdgeMarginsWithFlag(edgeExtents, itemsList, margin, true);
	}

	public static final void applyEdgeMarginsWithFlag(@Nonnull ExtentSet edgeExtents,
					@Nonnull Iterable<EditableItem> itemsList,
					double margin,
					boolean expandToClosestAngle)
	{
		// Nodes add their rectangle, components add one segment per pair of consecutive points,
		// and bindings add a rotated shape; other items are skipped.
		List<RegionGeometry.Element2> eList = new ArrayList<RegionGeometry.Element2>();
		String marker = FieldNames.nullMarker();
		for (EditableItem item : itemsList)
		{
			NodeItem node = item instanceof NodeItem ? (NodeItem) item : null;
			if (node != null)
			{
				eList.add(RegionGeometry.Element2.fromRect(Mercator.wrap(Geometry.toRect(node.getRect()))));
				
				if (marker != null)
					break;
	
				continue;				
			}
			
			Component2 comp2d = item instanceof Component2 ? (Component2) item : null;

			if (comp2d != null)
			{
				ListEnumerable pts = ControlFlags.pointsOf(comp2d);
				// A component with fewer than two points contributes no segment.
				for (int i = 0; i < pts.size() - 1; ++i)
				{
					Point p1 = Mercator.project(PointUtils.toPoint((AnchorLocation) pts.getAt(i)));
					Point p2 = Mercator.project(PointUtils.toPoint((AnchorLocation) pts.getAt(i + 1)));
	                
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
				OrientedRect bounds = ControlFlags.boundsOf(bb);
				eList.add(RegionGeometry.Element2.fromRotated(new Shape2(bounds.getX(), 
													bounds.getY(), 
													bounds.getWidth(), 
													bounds.getHeight(), 
													bounds.getCos(), 
													bounds.getSin())));
			}
			
			if (marker != null)
				break;
		}
		Extent left = RegionGeometry.collectSideLine(eList, Alignment.LEFT, expandToClosestAngle);
		// Left and bottom are shifted and extended toward the negative side, right and top toward
		// the positive side, each by the margin.
		left.setY(-margin);
		left.extend(margin, margin, false);

		Extent right = RegionGeometry.collectSideLine(eList, Alignment.RIGHT, expandToClosestAngle);
		right.setY(margin);
		right.extend(margin, margin, true);

		Extent top = RegionGeometry.collectSideLine(eList, Alignment.TOP, expandToClosestAngle);
		top.setY(margin);
		top.extend(margin, margin, true);

		Extent bottom = RegionGeometry.collectSideLine(eList, Alignment.BOTTOM, expandToClosestAngle);
		bottom.setY(-margin);
		bottom.extend(margin, margin, false);

		// The order left, right, top, bottom is the index order applyPortMargins relies on.
		edgeExtents.setExtents(new Extent[]{left, right, top, bottom});
	}

	public static final void applyPortMargins(@Nonnull ExtentSet edgeExtents,
											@Nonnull AnchorLocation anchorLocation)
	{
		// Requires an extent set already filled with at least four extents; the horizontal sides
		// take the offsets as (x, y) and the vertical sides take them swapped.
		Extent[] extents = edgeExtents.getExtents();
		Extent l = extents[0];
		l.setX(anchorLocation.getOffsetX());
		l.setY(anchorLocation.getOffsetY());

		l = extents[1];
		l.setX(anchorLocation.getOffsetY());
		l.setY(anchorLocation.getOffsetX());

		l = extents[2];
		l.setX(anchorLocation.getOffsetX());
		l.setY(anchorLocation.getOffsetY());

		l = extents[3];
		l.setX(anchorLocation.getOffsetY());
		l.setY(anchorLocation.getOffsetX());
	}
}
