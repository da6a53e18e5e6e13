/*
 * Rebuilds five shapes on each paint from the snap result's candidate, in view coordinates: one
 * line between two offset anchor points and crosses at the two range ends and the two handle
 * points. The six point fields only carry values from paint to buildItems, so buildItems relies on
 * paint having set them; before that they are default Points.
 */
package app.view.input;

import app.util.Attributes;

import java.util.List;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.view.Anchor;
import app.view.RenderContext;

/**
 * Renders the handles for a candidate whose anchor is Candidate.edgeSegmentKey: one segment item plus four
 * range items, all in screen coordinates.
 */
@Attributes(required = true, nullable = false, deprecated = false)
final class SegmentHandleTool extends LegacyPainter {

  private Point anchorStart = new Point();
  @Nonnull
  @Attributes(nullable = false, required = true)
  private Point getAnchorStart()
  {
    return anchorStart;
  }

  @Attributes(nullable = false, required = true)
  private void setAnchorStart(@Nonnull Point anchorStart)
  {
    this.anchorStart = anchorStart;
  }

  private Point anchorEnd = new Point();
  @Nonnull
  @Attributes(nullable = false, required = true)
  private Point getAnchorEnd()
  {
    return anchorEnd;
  }

  @Attributes(nullable = false, required = true)
  private void setAnchorEnd(@Nonnull Point anchorEnd)
  {
    this.anchorEnd = anchorEnd;
  }

  private Point handleStart = new Point();;
  @Nonnull
  @Attributes(nullable = false, required = true)
  private Point getHandleStart()
  {
    return handleStart;
  }

  @Attributes(nullable = false, required = true)
  private void setHandleStart(@Nonnull Point handleStart)
  {
    this.handleStart = handleStart;
  }

  private Point handleEnd = new Point();;
  @Nonnull
  @Attributes(nullable = false, required = true)
  private Point getHandleEnd()
  {
    return handleEnd;
  }

  @Attributes(nullable = false, required = true)
  private void setHandleEnd(@Nonnull Point handleEnd)
  {
    this.handleEnd = handleEnd;
  }

  private Point rangeStart = new Point();;
	@Nonnull
	@Attributes(nullable = false, required = true)
	private Point getRangeStart() {
		return rangeStart;
	}

	@Attributes(nullable = false, required = true)
	private void setRangeStart(@Nonnull Point rangeStart) {
		this.rangeStart = rangeStart;
	}

	private Point rangeEnd = new Point();;
	@Nonnull
	@Attributes(required = true, nullable = false)
	private Point getRangeEnd() {
		return rangeEnd;
	}

	@Attributes(required = true, nullable = false)
	private void setRangeEnd(@Nonnull Point value) {
		rangeEnd = value;
	}

  @Override
  public void paint(RenderContext context, PrioritizedOperation config)
  {
    boolean flagsEnabled = FeatureFlags.enabled();
      // A config that is not an EdgeLabelModelParameter, or one without a candidate, leaves the
      // previous shapes untouched.
      EdgeLabelModelParameter c = ((EdgeLabelModelParameter)(config instanceof EdgeLabelModelParameter ? config : null));
      if (c == null) {
        return;
      } 
      Candidate sh = c.getLabel();
      if (sh == null) {
        return;
      } 
      Anchor mode = sh.getKey();
      // The mode is recorded before the anchor check, so it changes even when painting stops here
      // for another anchor.
      setMode(mode);
      if (mode != Candidate.edgeSegmentKey) {
        return;
      } 
      DragGesture dc = ((DragGesture)(sh instanceof DragGesture ? sh : null));
      // A drag gesture supplies the range ends from its snap and last points, each falling back to
      // the candidate's lines and extra lines when null.
      if (dc != null) {
        Point preferred;
        setRangeStart(mapToScreen(context, (preferred = dc.getSnapPoint()) != null ? preferred : dc.getLines()));
        setRangeEnd(mapToScreen(context, (preferred = dc.getLastPoint()) != null ? preferred : dc.getExtraLines()));
        // With FeatureFlags.enabled() false the gesture points are overwritten with the
        // candidate's lines and extra lines, as in the non-drag branch.
        if (!flagsEnabled) {
          setRangeStart(mapToScreen(context, sh.getLines()));
          setRangeEnd(mapToScreen(context, sh.getExtraLines()));
        } 
      }
      else {
        setRangeStart(mapToScreen(context, sh.getLines()));
        setRangeEnd(mapToScreen(context, sh.getExtraLines()));
      } 
      // The offset of 10.0 is applied before mapToScreen, so it is in the candidate's coordinates,
      // not screen pixels.
      Point[] pts = EdgeSegmentHandler.computeOffsetPoints(10.0, sh.getLines(), sh.getExtraLines());
      setAnchorStart(mapToScreen(context, pts[0]));
      setAnchorEnd(mapToScreen(context, pts[1]));
      setHandleStart(mapToScreen(context, sh.getAnchor()));
      setHandleEnd(mapToScreen(context, c.getOffset()));
      buildItems();
    
  }

  private Anchor mode;
  private Anchor getMode()
  {
    return mode;
  }

  private void setMode(Anchor mode)
  {
    this.mode = mode;
  }

  @Nonnull
  final Point mapToScreen(@Nonnull RenderContext context, @Nonnull Point p)
  {
    return context.toViewPoint(p);
  }

  protected void buildItems()
  {
    // The list is cleared and refilled in a fixed order: index 0 the anchor line, 1 and 2 the
    // range crosses, 3 and 4 the handle crosses, each cross sized by the stroke width.
    List<java.awt.Shape> items = getShapes();
      items.clear();
      java.awt.Shape range = line(getAnchorStart(), getAnchorEnd());
      items.add(range);
      range = cross(getRangeStart(), getStrokeWidth());
      items.add(range);
      range = cross(getRangeEnd(), getStrokeWidth());
      items.add(range);
      range = cross(getHandleStart(), getStrokeWidth());
      items.add(range);
      range = cross(getHandleEnd(), getStrokeWidth());
      items.add(range);
    
  }

}
