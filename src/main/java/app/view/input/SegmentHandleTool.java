package app.view.input;

import app.util.Attributes;

import java.util.List;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.view.Anchor;
import app.view.RenderContext;

/**
 * Renders the handles for a candidate whose anchor is Candidate.D: one segment item plus four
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
  public void apply(RenderContext b, PrioritizedOperation config)
  {
    boolean flagsEnabled = FeatureFlags.enabled();
      // Any config that is not a Constraint makes this call do nothing, so earlier handle
      // positions stay as they were.
      Constraint c = ((Constraint)(config instanceof Constraint ? config : null));
      if (c == null) {
        return;
      } 
      Candidate sh = c.getCandidate();
      if (sh == null) {
        return;
      } 
      Anchor mode = sh.getAnchor();
      // The mode is recorded before the D check, so a non-D candidate still updates the mode while
      // leaving the points untouched.
      setMode(mode);
      if (mode != Candidate.D) {
        return;
      } 
      RoutedCandidate dc = ((RoutedCandidate)(sh instanceof RoutedCandidate ? sh : null));
      if (dc != null) {
        Point preferred;
        // A routed candidate prefers its preferred start and end and falls back to the plain start
        // and end only when the preferred point is null.
        setRangeStart(mapToScreen(b, (preferred = dc.getPreferredStart()) != null ? preferred : dc.getStart()));
        setRangeEnd(mapToScreen(b, (preferred = dc.getPreferredEnd()) != null ? preferred : dc.getEnd()));
        // With feature flags off, the preferred points computed just above are overwritten by the
        // plain start and end.
        if (!flagsEnabled) {
          setRangeStart(mapToScreen(b, sh.getStart()));
          setRangeEnd(mapToScreen(b, sh.getEnd()));
        } 
      }
      else {
        setRangeStart(mapToScreen(b, sh.getStart()));
        setRangeEnd(mapToScreen(b, sh.getEnd()));
      } 
      // The segment handle is always built from the candidate's raw start and end, never from the
      // preferred points; only pts[0] and pts[1] are read.
      Point[] pts = PolylineRouter.getSegments(10.0, sh.getStart(), sh.getEnd());
      setAnchorStart(mapToScreen(b, pts[0]));
      setAnchorEnd(mapToScreen(b, pts[1]));
      setHandleStart(mapToScreen(b, sh.getControl()));
      setHandleEnd(mapToScreen(b, c.getOffset()));
      // This must run last because it reads every point set above.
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
  final Point mapToScreen(@Nonnull RenderContext b, @Nonnull Point p)
  {
    return b.toScreen(p);
  }

  protected void buildItems()
  {
    // The list is cleared and refilled, so repeated apply calls do not pile up items. Order:
    // segment, range start, range end, handle start, handle end.
    List<SelectionRange> items = getItems();
      items.clear();
      SelectionRange range = createSegmentItem(getAnchorStart(), getAnchorEnd());
      items.add(range);
      range = createRangeItem(getRangeStart(), getDefaultOffset());
      items.add(range);
      range = createRangeItem(getRangeEnd(), getDefaultOffset());
      items.add(range);
      range = createRangeItem(getHandleStart(), getDefaultOffset());
      items.add(range);
      range = createRangeItem(getHandleEnd(), getDefaultOffset());
      items.add(range);
    
  }

}
