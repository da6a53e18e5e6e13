/*
 * Adds snap candidates for a moved or resized node to a SnapHost. Segment snapping queries the
 * draw context for horizontal and vertical guide segments near the bounds and scores each one in
 * snapAgainstItem. Grid snapping lets a MoveConstraint move a copy of the bounds' floored point
 * and offers the resulting offset on the axes where it is small enough. Segment candidates are
 * weighted (host min extent minus distance) times the segment threshold; grid candidates are
 * weighted 1000.
 */
package app.view.input;

import java.util.Iterator;

import javax.annotation.Nonnull;

import app.binding.EditableItem;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;

public class SnapLineProvider implements RenderCallback {
    /**
     * One shared instance; the class has no fields of its own.
     */
    @Nonnull
    public static final RenderCallback INSTANCE = new SnapLineProvider();

    @Override
    public void render(DrawContext context, SnapHost host, @Nonnull Bounds bounds, Node2 item) {
        // The two kinds are independent: segment snapping depends on isSnapEnabled, and grid
        // snapping depends on the snap type being anything other than NONE.
        if (context.isSnapEnabled()) {
            this.snapToGridLines(context, host, bounds, item);
        }

        if (!GridLines.NONE.equals(context.getSnapType())) {
            this.snapToPoint(context, host, bounds, item);
        }

    }

    protected void snapToGridLines(@Nonnull DrawContext context, @Nonnull SnapHost host, @Nonnull Bounds bounds, @Nonnull Node2 item) {
        // Segments are searched in the bounds grown by the host's min extent, so segments up to
        // that distance outside the bounds are still found.
        Bounds seg = bounds.inflate(host.getMinExtent());
        boolean cont = FeatureFlags.isCompatible();
        Iterable segments = context.findItems(Orientation.HORIZONTAL, GuideStyle.FULL, seg);
        boolean cont2 = cont;
        Iterator it = segments.iterator();
        BaseItem item2;

        // When cont is false, each loop drains the current iterator and then loads the next
        // query's results. The passes cover, in order: horizontal FULL segments, vertical ENDS
        // segments, and then the same two queries through findOtherItems.
        while(true) {
            if (it.hasNext()) {
                item2 = (BaseItem)it.next();
                this.snapSegment(host, item2, bounds, item);
                if (cont) {
                    break;
                }

                if (!cont) {
                    continue;
                }
            }

            segments = context.findItems(Orientation.VERTICAL, GuideStyle.ENDS, seg);
            it = segments.iterator();
            break;
        }

        while(true) {
            if (it.hasNext()) {
                item2 = (BaseItem)it.next();
                this.snapSegment(host, item2, bounds, item);
                if (cont2) {
                    break;
                }

                if (!cont2) {
                    continue;
                }
            }

            segments = context.findOtherItems(Orientation.HORIZONTAL, GuideStyle.FULL, seg);
            it = segments.iterator();
            break;
        }

        while(true) {
            if (it.hasNext()) {
                item2 = (BaseItem)it.next();
                this.snapSegment(host, item2, bounds, item);
                if (cont) {
                    break;
                }

                if (!cont) {
                    continue;
                }
            }

            segments = context.findOtherItems(Orientation.VERTICAL, GuideStyle.ENDS, seg);
            it = segments.iterator();
            break;
        }

        while(it.hasNext()) {
            item2 = (BaseItem)it.next();
            this.snapSegment(host, item2, bounds, item);
            if (cont2) {
                break;
            }
        }

    }

    protected void snapToPoint(@Nonnull DrawContext context, @Nonnull SnapHost host, @Nonnull Bounds bounds, @Nonnull Node2 item) {
        // Grid snapping works on the single point that getFloored returns for the bounds.
        Point coordinates = bounds.getFloored();
        this.snapToLocation(context, host, coordinates, item);
    }

    protected void snapToLocation(@Nonnull DrawContext context, @Nonnull SnapHost host, @Nonnull Point location, @Nonnull Node2 item) {
    	// Both axes are rounded to the nearest grid position, using the grid kinds from the
    	// context's snap type.
    	this.applySnapping(context, host, location, item, context.getSnapType(), SnappingPolicy.TO_NEAREST, SnappingPolicy.TO_NEAREST);
    }

	protected void applySnapping( @Nonnull DrawContext drawContext, 
			@Nonnull SnapHost host, 
			@Nonnull Point location, 
			@Nonnull Node2 modelItem, 
			@Nonnull GridLines gridLines, 
			@Nonnull SnappingPolicy biasX, 
			@Nonnull SnappingPolicy biasY) {
            // This is a mutable copy of location that constraint.isSatisfied moves to the snapped point.
            GeoPoint prevLayout = new GeoPoint();
            // When strict, at most one grid candidate is added: the method returns after the XY
            // candidate or after the X candidate.
            boolean cont = FeatureFlags.isStrict();
            PointUtils.setLocation(prevLayout, location);
            
            boolean cont2 = cont;
            MoveConstraint configured;
            // falls back to the constraint found in the host's context
            MoveConstraint constraint = (configured = drawContext.getConstraint()) != null ? configured : host.getContext().lookup(MoveConstraint.class);
           
            // Nothing is added unless a constraint is found and isSatisfied returns true after
            // updating prevLayout.
            if (constraint != null && constraint.isSatisfied(host.getContext(), modelItem, prevLayout, biasX, biasY)) {
                Point previous = PointUtils.toPoint(prevLayout);
                // The offset is the snapped point minus the original; for example, location (103,
                // 47) snapped to (100, 50) gives (-3, 3).
                Point offset  = Point.subtract(previous, location);
                // An axis snaps only when its shift is smaller than the host's max extent; with a
                // max extent of 5, the offset (-3, 3) shifts both axes.
                boolean shiftX = (Math.abs(offset.x) < host.getMaxExtent());
                boolean shiftY = (Math.abs(offset.y) < host.getMaxExtent());
                // The candidate is host.getEnd() moved only on the shifting axes; for example, end
                // (200, 80) with offset (-3, 3) becomes (197, 83).
                Point candidate = new Point(shiftX ? host.getEnd().x + offset.x : host.getEnd().x, shiftY ? host.getEnd().y + offset.y : host.getEnd().y);
                // The combined candidate needs both axes to shift and the grid kinds to include
                // all GRID_POINTS bits or all LINES bits; its region builder receives the snapped
                // point, location plus offset.
                if (shiftX && shiftY && (GridLines.GRID_POINTS.equals(gridLines.and(GridLines.GRID_POINTS)) || GridLines.LINES.equals(gridLines.and(GridLines.LINES)))) {
                	host.addCandidate(PrioritizedOperation.createSimple(candidate, 1000.0, modelItem, new SnapRegionBuilder(constraint, Point.add(location, offset)), SnapType.SNAPPED_XY));
                    if (cont) {
                    	return;
                    }
                }

                if (shiftX && GridLines.VERTICAL_LINES.equals(gridLines.and(GridLines.VERTICAL_LINES))) {
                    // The item's y range is widened outward to the nearest multiples of getMaximum
                    // measured from the offset. For example, y 23, height 40, offset 0 and step 10
                    // give 20 to 70, so the vertical guide covers that span.
                    double resolution = Math.floor((modelItem.getPointView().getY() - constraint.getOffset().y) / constraint.getMaximum()) * constraint.getMaximum() + constraint.getOffset().y;
                    double maxExtent = Math.ceil((modelItem.getPointView().getY() + modelItem.getPointView().getHeight() - constraint.getOffset().y) / constraint.getMaximum()) * constraint.getMaximum() + constraint.getOffset().y;
                    
                    // The vertical guide runs through the snapped x and the original y and has
                    // weight 500; the candidate carrying it has weight 1000.
                    ResizableItem item = new ResizableItem(candidate, Orientation.VERTICAL, GuideStyle.CENTERED, Candidate.gridFixedLineKey, new Point(prevLayout.getX(), location.y), resolution, maxExtent, this, 500.0);
                    host.addCandidate(new EdgeLabelModelParameter(1000.0, offset, modelItem, item, candidate, modelItem, SnapType.SNAPPED_X));
                    
                    if (cont2) {
                    	return;
                    }
                }

                if (shiftY && GridLines.HORIZONTAL_LINES.equals(gridLines.and(GridLines.HORIZONTAL_LINES))) {
                    // Like the vertical case, but on x, using getMinimum as the step, for a
                    // horizontal guide at the snapped y.
                    double resolution = Math.floor((modelItem.getPointView().getX() - constraint.getOffset().x) / constraint.getMinimum()) * constraint.getMinimum() + constraint.getOffset().x;
                    double maxExtent = Math.ceil((modelItem.getPointView().getX() + modelItem.getPointView().getWidth() - constraint.getOffset().x) / constraint.getMinimum()) * constraint.getMinimum() + constraint.getOffset().x;
                    ResizableItem item = new ResizableItem(candidate, Orientation.HORIZONTAL, GuideStyle.CENTERED, Candidate.gridFixedLineKey, new Point(location.x, prevLayout.getY()), resolution, maxExtent, this, 500.0);
                    host.addCandidate(new EdgeLabelModelParameter(1000.0, offset, modelItem, item, candidate, modelItem, SnapType.SNAPPED_Y));
                }
            }

	}
  
	/**
	 * The Node2 is cast to EditableItem before being passed to the static check.
	 */
	protected void snapSegment( @Nonnull SnapHost host, @Nonnull BaseItem item, @Nonnull Bounds bounds, @Nonnull Node2 modelItem) {
            SnapLineProvider.snapAgainstItem(host, item, bounds, (EditableItem)modelItem);
    }

	  /**
	   * Checks one segment against the bounds. Here length holds bounds.minX, angle holds
	   * bounds.minY, magnitude holds bounds.getLength() and orientation holds bounds.getAngle().
	   * start is the segment's end coordinate and end is its start coordinate. A candidate is
	   * added when the anchor lies within the host's min extent of the compared value. For
	   * example, a min extent of 10, distance 4 and threshold 2 give weight 12. A failed overlap
	   * test returns from the whole method, which skips the cases below it.
	   */
	  static final void snapAgainstItem(@Nonnull SnapHost host, @Nonnull BaseItem segment, @Nonnull Bounds minExtent, @Nonnull EditableItem modelItem) {
        double maxExtent = host.getMinExtent();
        boolean cont = FeatureFlags.isCompatible();
        double length = minExtent.minX;
        double angle = minExtent.minY;
        double magnitude = minExtent.getLength();
        double orientation = minExtent.getAngle();
        Point layout = segment.getAnchor();
        double start = segment.getEndCoordinate();
        double end = segment.getStartCoordinate();
        
        boolean cont2 = cont;
        double delta;
        double distance;

        // each case continues with the cases below it only while cont2 is set
        switch(segment.getView().getValue()) {
            // When the segment is vertical, its anchor x is compared with the midpoint of length
            // and magnitude; otherwise, or when falling through, its anchor y is compared with the
            // midpoint of angle and orientation.
            case 16:
                if (segment.getOrientation() == Orientation.VERTICAL) {
                    if (!(angle < start) || !(orientation > end)) {
                        return;
                    }

                    delta = layout.x - (length + magnitude) * 0.5D;
                    distance = Math.abs(delta);
                    if (distance < maxExtent) {
                        double potential = (maxExtent - distance) * segment.getThreshold();
                        host.addCandidate(new EdgeLabelModelParameter(potential, delta, segment.getUserData(), segment, new Point(segment.getAnchor().x, (angle + orientation) / 2.0D), modelItem, SnapType.SNAPPED_X));
                    }

                    if (!cont2) {
                        return;
                    }
                }

                if (!(length < start) || !(magnitude > end)) {
                    return;
                }

                delta = layout.y - (angle + orientation) * 0.5D;
                distance = Math.abs(delta);
                if (distance < maxExtent) {
                    double potential = (maxExtent - distance) * segment.getThreshold();
                    host.addCandidate(new EdgeLabelModelParameter(potential, delta, segment.getUserData(), segment, new Point((length + magnitude) / 2.0D, segment.getAnchor().y), modelItem, SnapType.SNAPPED_Y));
                }

                if (!cont2) {
                    return;
                }
            // The anchor y is compared with angle, provided the range from length to magnitude
            // overlaps the segment's range.
            case 1:
                if (!(length < start) || !(magnitude > end)) {
                    return;
                }

                delta = layout.y - angle;
                distance = Math.abs(delta);
                if (distance < maxExtent) {
                    double potential = (maxExtent - distance) * segment.getThreshold();
                    host.addCandidate(new EdgeLabelModelParameter(potential, delta, segment.getUserData(), segment, new Point((length + magnitude) / 2.0D, segment.getAnchor().y), modelItem, SnapType.SNAPPED_Y));
                }

                if (!cont2) {
                    return;
                }
            // The anchor x is compared with magnitude, provided the range from angle to
            // orientation overlaps the segment's range.
            case 8:
                if (!(angle < start) || !(orientation > end)) {
                    return;
                }

                delta = layout.x - magnitude;
                distance = Math.abs(delta);
                if (distance < maxExtent) {
                    double potential = (maxExtent - distance) * segment.getThreshold();
                    host.addCandidate(new EdgeLabelModelParameter(potential, delta, segment.getUserData(), segment, new Point(segment.getAnchor().x, (angle + orientation) / 2.0D), modelItem, SnapType.SNAPPED_X));
                }

                if (!cont2) {
                    return;
                }
            // The anchor y is compared with orientation.
            case 2:
                if (!(length < start) || !(magnitude > end)) {
                    return;
                }

                delta = layout.y - orientation;
                distance = Math.abs(delta);
                if (distance < maxExtent) {
                    double potential = (maxExtent - distance) * segment.getThreshold();
                    host.addCandidate(new EdgeLabelModelParameter(potential, delta, segment.getUserData(), segment, new Point((length + magnitude) / 2.0D, segment.getAnchor().y), modelItem, SnapType.SNAPPED_Y));
                }

                if (!cont2) {
                    return;
                }
            // The anchor x is compared with length. This is the last case, and a failed overlap
            // here adds nothing without returning early.
            case 4:
                if (angle < start && orientation > end) {
                    delta = layout.x - length;
                    distance = Math.abs(delta);
                    if (distance < maxExtent) {
                        double potential = (maxExtent - distance) * segment.getThreshold();
                        host.addCandidate(new EdgeLabelModelParameter(potential, delta, segment.getUserData(), segment, new Point(segment.getAnchor().x, (angle + orientation) / 2.0D), modelItem, SnapType.SNAPPED_X));
                    }
                }
                break;
            // Any other view value adds no candidate.
            default:
                return;
        }

    }
}
