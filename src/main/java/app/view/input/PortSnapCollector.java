/*
 * Gathers snap candidates for a port position. It searches an area around the position for
 * horizontal and vertical segments, first through findItems and then through findOtherItems. Each
 * segment that is close enough becomes a y or an x candidate on the snap host. Afterwards the code
 * may snap to nearest candidates through a move constraint.
 */
package app.view.input;

import app.binding.Endpoint2;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.SizeD;
import app.util.Marker;

import javax.annotation.Nonnull;

@Deprecated @Marker public final class PortSnapCollector implements ResizeListener {

	@Deprecated @Marker public static final ResizeListener instance = new PortSnapCollector();
	
	
	@Override public final void onResize(DrawContext ctx, SnapHost snapConfiguration, @Nonnull Point position, Endpoint2 port) {
		double x = position.x;
		double y = position.y;
		
		Bounds area = Bounds.fromCenter(position, new SizeD(snapConfiguration.getMinExtent(), snapConfiguration.getMinExtent()));
		
		// When the guard flag is set, each search handles at most its first item. The last search
		// returns after its first item, which skips nearest-point snapping.
		boolean legacy = FeatureFlags.isGuardSet();
		
		
		for(BaseItem item : ctx.findItems(Orientation.HORIZONTAL, GuideStyle.DEFAULT, area)) {
			snapSegment(item, false, false, x, y, snapConfiguration, port);
			if(legacy) break;
		}
		
		
		for(BaseItem item : ctx.findItems(Orientation.VERTICAL, GuideStyle.DEFAULT, area)) {
			snapSegment(item, false, false, x, y, snapConfiguration, port);
			if(legacy) break;
		}
		
		
		for(BaseItem item : ctx.findOtherItems(Orientation.HORIZONTAL, GuideStyle.DEFAULT, area)) {
			snapSegment(item, false, false, x, y, snapConfiguration, port);
			if(legacy) break;
		}
		
		
		for(BaseItem item : ctx.findOtherItems(Orientation.VERTICAL, GuideStyle.DEFAULT, area)) {
			snapSegment(item, false, false, x, y, snapConfiguration, port);
			if(legacy) return;
		}
		
		// Nearest-point snapping runs only when the snap type is not NONE and the flags are zero.
		if(!GridLines.NONE.equals(ctx.getSnapType()) && ctx.getFlags() == 0) {
			snapToNearest(ctx, snapConfiguration, position, port);
		}
	}
	
	
	private void snapToNearest(DrawContext ctx, SnapHost config, @Nonnull Point currentPosition, Endpoint2 port) {
		GeoPoint newPosition = new GeoPoint();
		PointUtils.setLocation(newPosition, currentPosition);
		
		MoveConstraint constraint = ctx.getConstraint(); 
		// A constraint from the draw context takes precedence over the one looked up in the snap
		// host's context.
		MoveConstraint locator = constraint != null ? constraint : config.getContext().lookup(ItemListener.class);
		if(locator != null && locator.isSatisfied(config.getContext(), port, newPosition, SnappingPolicy.TO_NEAREST, SnappingPolicy.TO_NEAREST)) {
			SnapBehavior.snapToCandidates(newPosition, currentPosition, ctx, config, locator, port, this);
		}
	}
	
	
	/**
	 * Both fixed flags are false at every call site here. A segment counts only if the position
	 * lies within its start to end span and its anchor is strictly closer than minExtent.
	 */
	private void snapSegment(BaseItem segment, boolean xFixed, boolean yFixed, double x, double y, SnapHost config, Endpoint2 port) {
		double distanceThreshold = config.getMinExtent();

		double start = segment.getStartCoordinate();
		double end = segment.getEndCoordinate();

		if(segment.getOrientation() == Orientation.HORIZONTAL) {
			// horizontal segments outside the x range are skipped entirely
			if(yFixed || !(start <= x) || !(end >= x)) return;
			// Example: anchor y 25, position y 20 and minExtent 8 give yDelta 5. That is under 8,
			// so a candidate at (x, 25) with offset 5 is added.
			double yDelta = segment.getAnchor().y - y;
			if(Math.abs(yDelta) < distanceThreshold) {
				config.addCandidate(new EdgeLabelModelParameter(0.1, yDelta, segment.getUserData(), segment, new Point(x, segment.getAnchor().y), port, SnapType.SNAPPED_Y));
			}
			// Horizontal segments never reach the x check below.
			return;
		}
		
		if(!xFixed && start <= y && end >= y) {
			double xDelta = segment.getAnchor().x - x;
			if(Math.abs(xDelta) < distanceThreshold) {
				config.addCandidate(new EdgeLabelModelParameter(0.1, xDelta, segment.getUserData(), segment, new Point(segment.getAnchor().x, y), port, SnapType.SNAPPED_X));
			}
		}
	}

}
