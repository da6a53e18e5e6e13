/*
 * Turns pointer drags on one edge or corner handle into new bounds for a DragHandler. attach
 * captures the target's rectangle as both the drag-start bounds and the last applied bounds.
 * updateBounds then builds per-edge coefficients, limits the pointer delta through clampDelta, and
 * hands any changed result to onMove. attachBounds and transformBounds forward those two stored
 * rectangles to onPress and onDrag, so they are current only after attach has run.
 */
package app.view.input;

import java.awt.Cursor;

import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Dimension2;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.Errors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ResizeController implements Handle {

  @Nonnull
  public final DragHandler getTarget() {
    return target;
  }

  /**
   * Edge code read through getValue. Codes 1, 2 and 4 form the top row, 8, 16 and 32 the middle
   * row, and 64, 128 and 256 the bottom row, each running left to right; 16 is the centre.
   */
  private final Alignment edges;

  @Nonnull
  private final DragHandler target;

  @Nonnull
  public final Alignment getEdges() {
    return edges;
  }

  /**
   * Smallest allowed width and height. A null passed to the constructor becomes SizeD.ZERO, and
   * clampDelta lifts each dimension to at least 1.0E-6 before using it.
   */
  @Nonnull
  private Dimension2 startLimit;

  @Nonnull
  public Dimension2 getStartLimit() {
    return startLimit;
  }

  public void setStartLimit(@Nonnull Dimension2 startLimit) {
    if (startLimit == null) {
      throw Errors.nullArgument();
    }
    this.startLimit = startLimit;
  }

  /**
   * Rectangle the resized bounds must keep enclosing: clampDelta stops each moving edge at the
   * matching side of it. An axis whose width or height is negative is skipped.
   */
  @Nonnull
  private PointView minSize = Bounds.EMPTY;

  @Nonnull
  public PointView getMinSize() {
    return minSize;
  }

  public void setMinSize(@Nonnull PointView minSize) {
    if (minSize == null) {
      throw Errors.nullArgument();
    }
    this.minSize = minSize;
  }

  /**
   * Rectangle the resized bounds must stay within; an axis with an infinite width or height is not
   * enforced.
   */
  @Nonnull
  private PointView maxSize = Bounds.INFINITE;

  @Nonnull
  public final PointView getMaxSize() {
    return maxSize;
  }

  public final void setMaxSize(@Nonnull PointView maxSize) {
    if (maxSize == null) {
      throw Errors.nullArgument();
    }
    this.maxSize = maxSize;
  }

  /**
   * Largest allowed width and height. A null passed to the constructor becomes SizeD.INFINITE, and
   * a dimension at or above Double.MAX_VALUE is not enforced.
   */
  @Nonnull
  private Dimension2 endLimit;

  @Nonnull
  public Dimension2 getEndLimit() {
    return endLimit;
  }

  public void setEndLimit(@Nonnull Dimension2 endLimit) {
    if (endLimit == null) {
      throw Errors.nullArgument();
    }
    this.endLimit = endLimit;
  }

  /**
   * When this state matches the canvas's last event and the resize mode is not NONE, updateBounds
   * keeps the aspect ratio of the drag-start bounds.
   */
  @Nonnull
  private InputState2 horizontalAlignment = InputState2.keyUp;

  @Nonnull
  public final InputState2 getHorizontalAlignment() {
    return horizontalAlignment;
  }

  public final void setHorizontalAlignment(@Nonnull InputState2 horizontalAlignment) {
    if (horizontalAlignment == null) {
      throw Errors.nullArgument();
    }
    this.horizontalAlignment = horizontalAlignment;
  }

  /**
   * When this state matches the last event, the resize becomes symmetric: the opposite edge moves
   * the other way, so each unit of drag changes the size by two.
   */
  @Nonnull
  private InputState2 verticalAlignment = InputState2.keyTyped;

  @Nonnull
  public final InputState2 getVerticalAlignment() {
    return verticalAlignment;
  }

  public final void setVerticalAlignment(@Nonnull InputState2 verticalAlignment) {
    if (verticalAlignment == null) {
      throw Errors.nullArgument();
    }
    this.verticalAlignment = verticalAlignment;
  }

  /**
   * Chooses how a constrained drag keeps the ratio. HORIZONTAL drives both sizes from dx and
   * VERTICAL from dy. MINIMUM and MAXIMUM tie dx to dy through a slope, and PROJECTION projects
   * the drag onto the diagonal.
   */
  private ExtremeMode resizeMode = ExtremeMode.PROJECTION;

  @Nonnull
  public final ExtremeMode getResizeMode() {
    return resizeMode;
  }

  public final void setResizeMode(@Nonnull ExtremeMode resizeMode) {
    this.resizeMode = resizeMode;
  }

  public ResizeController(@Nonnull Alignment edges, @Nonnull DragHandler target,
      @Nullable Dimension2 startLimit) {
    // With no end limit given, the end limit falls back to SizeD.INFINITE.
    this(edges, target, startLimit, (Dimension2) null);
  }

  public ResizeController(@Nonnull Alignment edges, @Nonnull DragHandler target) {
    this(edges, target, (Dimension2) null, (Dimension2) null);
  }

  /**
   * Cursor directions start from Constraint.ALL and are merged with the edge's extra directions by
   * DirectionFilter; the cursor is then picked from the edge code.
   */
  public ResizeController(@Nonnull Alignment edges, @Nonnull DragHandler target,
      @Nullable Dimension2 startLimit, @Nullable Dimension2 endLimit) {
    final boolean fastPath = FeatureFlags.isFastPathEnabled();
    this.edges = edges;
    this.target = target;
    this.startLimit = null != startLimit ? startLimit : SizeD.ZERO;
    this.endLimit = null != endLimit ? endLimit : SizeD.INFINITE;
    setCursorDirections(DirectionFilter.filterDirections(this.edges, Constraint.ALL));
    // Without the fast path each case falls through to the next cursor.
    switch (this.edges.getValue()) {
      case 256: // bottomRight:
        setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        if (fastPath) {
          break;
        }
      case 1: // topLeft:
        setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        if (fastPath) {
          break;
        }
      case 128: // bottom:
        setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        if (fastPath) {
          break;
        }
      case 2: // top:
        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        if (fastPath) {
          break;
        }
      case 64: // bottomLeft:
        setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        if (fastPath) {
          break;
        }
      case 4: // topRight:
        setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        if (fastPath) {
          break;
        }
      case 32: // right:
        setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        if (fastPath) {
          break;
        }
      case 8: // left:
        setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        if (fastPath) {
          break;
        }
      // Codes not listed above, such as the centre code 16, start here and get the move cursor.
      default:
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }
  }

  /**
   * Created on the first getLayout call and reused afterwards. It reads the target's tool
   * rectangle on every query, so the anchor follows the target.
   */
  private AnchorLocation boundsProvider;

  @Override
  public final AnchorLocation getLayout() {
    if (null == boundsProvider) {
      boundsProvider = new BoundsProvider(this);
    }
    return boundsProvider;
  }

  private Constraint cursorDirections = Constraint.NONE;

  @Override
  @Nonnull
  public final Constraint getCursorItem() {
    return cursorDirections;
  }

  public final void setCursorDirections(@Nonnull Constraint constraint) {
    cursorDirections = constraint;
  }

  private Cursor cursor;

  @Override
  public final Cursor getCursor() {
    return cursor;
  }

  public final void setCursor(Cursor cursor) {
    this.cursor = cursor;
  }

  /**
   * Bounds most recently applied to the target during the current drag.
   */
  private Bounds lastBounds = new Bounds();

  @Override
  public void attach(ToolContext context) {
    target.onAttach(context);
    // Both fields take the target's current rectangle, so a new drag measures from it and its
    // first changed result passes the equality check before onMove.
    this.bounds = this.lastBounds = Geometry.toRect(target.getTool());
  }

  /**
   * Bounds at the start of the drag; deltas and the aspect ratio are based on them.
   */
  private Bounds bounds = new Bounds();

  @Override
  public void updateBounds(ToolContext context, @Nonnull Point start, @Nonnull Point end) {
    final boolean fastPath = FeatureFlags.isFastPathEnabled();
    if (null == target) {
      return;
    }
    final boolean symmetric = getVerticalAlignment().matches(this, context.getCanvas().getLastEventArgs());
    final boolean constrained = ExtremeMode.NONE != getResizeMode() &&
        getHorizontalAlignment().matches(this, context.getCanvas().getLastEventArgs());
    double a00 = 0;
    double a01 = 0;
    double a10 = 0;
    double a11 = 0;
    double b00 = 0;
    double b01 = 0;
    double b10 = 0;
    double b11 = 0;
    final double aspectRatio = bounds.width / bounds.height;
    double wProj = 1;
    double hProj = 1;
    // These weights project the drag onto the diagonal (ratio, 1): the corner cases change x by
    // dx*wProj + dy*hProj*ratio and y by dy*hProj + dx*wProj/ratio. A 200 by 100 rectangle has
    // ratio 2, which gives wProj 4/5 = 0.8 and hProj 1/5 = 0.2. Outside projection mode both
    // weights stay 1.
    if (constrained && ExtremeMode.PROJECTION == getResizeMode()) {
      wProj = aspectRatio * aspectRatio / (aspectRatio * aspectRatio + 1.0);
      hProj = 1.0 / (aspectRatio * aspectRatio + 1.0);
    }
    switch (edges.getValue()) {
      case 1: // topLeft
        a00 = wProj;
        a01 = hProj;
        a10 = wProj * (symmetric ? -2 : -1);
        a11 = hProj * (symmetric ? -2 : -1);
        b00 = hProj * (1.0 * aspectRatio);
        b01 = wProj * (1.0 / aspectRatio);
        b10 = hProj * ((symmetric ? -2 : -1) * aspectRatio);
        b11 = wProj * ((symmetric ? -2 : -1) / aspectRatio);
        if (fastPath) {
          break;
        }
      case 2: // top
        a00 = 0;
        a01 = 1.0;
        a10 = 0;
        a11 = symmetric ? -2.0 : -1.0;
        // Edge handles keep the ratio by shifting x by half the width change, so the rectangle
        // widens about its centre. With ratio 2, a plain top drag of dy = -10 adds 10 to the
        // height and 20 to the width, and moves x by -10.
        b00 = (symmetric ? 1.0 : 0.5) * aspectRatio;
        b10 = (symmetric ? -2 : -1) * aspectRatio;
        if (fastPath) {
          break;
        }
      case 4: // topRight
        a00 = wProj * (symmetric ? -1 : 0);
        a01 = hProj * 1.0;
        a10 = wProj * (symmetric ? 2 : 1);
        a11 = hProj * (symmetric ? -2 : -1);
        b00 = hProj * ((symmetric ? 1 : 0) * aspectRatio);
        b01 = wProj * (-1.0 / aspectRatio);
        b10 = hProj * ((symmetric ? -2 : -1) * aspectRatio);
        b11 = wProj * ((symmetric ? 2 : 1) / aspectRatio);
        if (fastPath) {
          break;
        }
      case 8: // left
        a00 = 1.0;
        a01 = 0;
        a10 = symmetric ? -2.0 : -1.0;
        a11 = 0;
        b01 = (symmetric ? 1.0 : 0.5) / aspectRatio;
        b11 = (symmetric ? -2 : -1) / aspectRatio;
        if (!fastPath) {
          return;
        }
        break;
      case 32: // right
        a00 = symmetric ? -1.0 : 0.0;
        a01 = 0;
        a10 = symmetric ? 2.0 : 1.0;
        a11 = 0;
        b01 = (symmetric ? -1.0 : -0.5) / aspectRatio;
        b11 = (symmetric ? 2 : 1) / aspectRatio;
        if (fastPath) {
          break;
        }
      case 64: // bottomLeft
        a00 = wProj * 1.0;
        a01 = hProj * (symmetric ? -1 : 0);
        a10 = wProj * (symmetric ? -2 : -1);
        a11 = hProj * (symmetric ? 2 : 1);
        b00 = hProj * (-1.0 * aspectRatio);
        b01 = wProj * ((symmetric ? 1 : 0) / aspectRatio);
        b10 = hProj * ((symmetric ? 2 : 1) * aspectRatio);
        b11 = wProj * ((symmetric ? -2 : -1) / aspectRatio);
        if (fastPath) {
          break;
        }
      case 128: // bottom
        a00 = 0;
        a01 = symmetric ? -1.0 : 0.0;
        a10 = 0;
        a11 = symmetric ? 2.0 : 1.0;
        b00 = (symmetric ? -1.0 : -0.5) * aspectRatio;
        b10 = (symmetric ? 2 : 1) * aspectRatio;
        if (fastPath) {
          break;
        }
      // Without symmetry the bottom-right corner keeps the origin fixed. Unconstrained, a drag of
      // (10, 5) adds 10 to the width and 5 to the height.
      case 256: // bottomRight
        a00 = wProj * (symmetric ? -1 : 0);
        a01 = hProj * (symmetric ? -1 : 0);
        a10 = wProj * (symmetric ? 2 : 1);
        a11 = hProj * (symmetric ? 2 : 1);
        b00 = hProj * (symmetric ? -1 : 0) * aspectRatio;
        b01 = wProj * (symmetric ? -1 : 0) / aspectRatio;
        b10 = hProj * (symmetric ? 2 : 1) * aspectRatio;
        b11 = wProj * (symmetric ? 2 : 1) / aspectRatio;
        break;
      case 16: // center
        return;
      default:
        break;
    }
    double dx = end.x - start.x;
    double dy = end.y - start.y;
    double adjustX = 0;
    double adjustY = 0;
    double wDelta = 0;
    double hDelta = 0;
    // Each constrained mode leaves this block through break clamp. The per-axis clamp at its end
    // ignores the b terms; it runs when no ratio is kept or when a mode branch does not break.
    clamp:
    {
      if (constrained) {
        if (ExtremeMode.HORIZONTAL == getResizeMode()) {
          // An edge whose width does not follow dx cannot be driven horizontally, so all deltas
          // stay zero and the bounds stay as they were at drag start.
          if (0 == a10) {
            break clamp;
          }
          // dx is clamped first as a move of x and width, then again as the y move and height
          // change it induces through b01 and b11.
          dx = clampDelta(clampDelta(dx, a00, a10, 0, 0, true), b01, b11, 0, 0, false);
          adjustX = dx * a00;
          adjustY = dx * b01;
          wDelta = dx * a10;
          hDelta = dx * b11;
          if (fastPath) {
            break clamp;
          }
        }
        if (ExtremeMode.VERTICAL == getResizeMode()) {
          if (0 == a11) {
            break clamp;
          }
          dy = clampDelta(clampDelta(dy, b00, b10, 0, 0, true), a01, a11, 0, 0, false);
          adjustX = dy * b00;
          adjustY = dy * a01;
          wDelta = dy * b10;
          hDelta = dy * a11;
          if (fastPath) {
            break clamp;
          }
        }
        if (ExtremeMode.MINIMUM == getResizeMode() || ExtremeMode.MAXIMUM == getResizeMode()) {
          if (0 == a10 || 0 == a11) {
            break clamp;
          }
          // The slope turns dy into the dx that keeps the ratio. For bottom-right in this mode,
          // the weights stay 1 and a11/a10 is 1, so ratio 2 gives slope 2. That pairs dy = 5 with
          // dx = 10, turning 200 by 100 into 210 by 105.
          final double slope = (a11 / a10) * aspectRatio;
          if (ExtremeMode.MINIMUM == getResizeMode()) {
            dx = 0 < a10 ? Math.min(dx, dy * slope) : Math.max(dx, dy * slope);
            if (!fastPath) {
              dx = 0 < a10 ? Math.max(dx, dy * slope) : Math.min(dx, dy * slope);
            }
          } else {
            dx = 0 < a10 ? Math.max(dx, dy * slope) : Math.min(dx, dy * slope);
          }
          // dx is clamped, converted to dy and clamped on the height axis, then rebuilt from that
          // dy so both deltas stay on the slope.
          dx = clampDelta(dx, a00, a10, 0, 0, true);
          dy = clampDelta(dx / slope, a01, a11, 0, 0, false);
          dx = dy * slope;
          adjustX = dx * a00;
          adjustY = dy * a01;
          wDelta = dx * a10;
          hDelta = dy * a11;
          if (fastPath) {
            break clamp;
          }
        }
        if (ExtremeMode.PROJECTION != getResizeMode()) {
          break clamp;
        }
        // dx is clamped with dy's coupled contribution as offsets, then dy is clamped using the
        // already clamped dx.
        dx = clampDelta(dx, a00, a10, dy * b00, dy * b10, true);
        dy = clampDelta(dy, a01, a11, dx * b01, dx * b11, false);
        adjustX = dx * a00 + dy * b00;
        adjustY = dy * a01 + dx * b01;
        wDelta = dx * a10 + dy * b10;
        hDelta = dy * a11 + dx * b11;
        if (fastPath) {
          break clamp;
        }
      }
      dx = clampDelta(dx, a00, a10, 0, 0, true);
      dy = clampDelta(dy, a01, a11, 0, 0, false);
      adjustX = dx * a00;
      adjustY = dy * a01;
      wDelta = dx * a10;
      hDelta = dy * a11;
    }
    final Bounds newBounds = new Bounds(bounds.minX + adjustX,
        bounds.minY + adjustY,
        bounds.width + wDelta,
        bounds.height + hDelta);
    // The start bounds and the new bounds go to onMove, and the new ones are kept as lastBounds
    // for the equality check and for transformBounds.
    if (!newBounds.equals(lastBounds)) {
      getTarget().onMove(context, bounds, lastBounds = newBounds);
    }
  }

  /**
   * Limits a drag delta so that position and size stay within the min/max size and the
   * start/end limits.
   */
  private double clampDelta(final double delta, final double positionFactor,
      final double sizeFactor, final double positionOffset, final double sizeOffset,
      final boolean aFactor) {
    // aFactor true selects x and width, false selects y and height. positionFactor and sizeFactor
    // say how far the origin moves and how much the size changes per unit of delta. The offsets
    // hold what the other axis already contributes.
    final boolean legacy = FeatureFlags.isLegacyPathEnabled();
    double result = delta;
    double minConstraint = (aFactor ? getMinSize().getWidth() : getMinSize().getHeight());
    if (0 <= minConstraint && (0 != positionFactor)) {
      final double minA = ((aFactor ? (getMinSize().getX() - (bounds.minX + positionOffset)) :
          (getMinSize().getY() - (bounds.minY + positionOffset))) / positionFactor);
      // With minSize.x at 50, minX at 40 and positionFactor 1, minA is 10, so the delta is capped
      // at 10 and the left edge stops at 50. A negative factor turns that cap into a floor.
      result = 0 < positionFactor ? Math.min(minA, result) : Math.max(minA, result);
    }
    if (0 <= minConstraint && (0 != positionFactor || 0 != sizeFactor)) {
      final double minB = ((aFactor
          ? ((Geometry.maxX(getMinSize()) - (bounds.minX + bounds.getWidth() + positionOffset + sizeOffset)))
          : ((Geometry.maxY(getMinSize()) - (bounds.minY + bounds.getHeight() + positionOffset + sizeOffset)))));
      if (0 == positionFactor) {
        result = 0 < sizeFactor ? Math.max(minB / sizeFactor, result)
            : Math.min(minB / sizeFactor, result);
      }
      if (0 != positionFactor || legacy) {
        // The far edge moves by the sum of both factors, so that sum divides the gap to the far
        // side of the rectangle.
        final double newB = sizeFactor + positionFactor;
        if (0 != newB) {
          result = 0 < newB ? Math.max(minB / newB, result) : Math.min(minB / newB, result);
        }
      }
    }
    double maxConstraint = (aFactor ? getMaxSize().getWidth() : getMaxSize().getHeight());
    // These are the same tests as above but against maxSize, with min and max swapped so the edges
    // stay inside it.
    if ((maxConstraint < Double.POSITIVE_INFINITY) && (0 != positionFactor)) {
      final double maxA = ((aFactor ? (getMaxSize().getX() - (bounds.minX + positionOffset)) :
          (getMaxSize().getY() - (bounds.minY + positionOffset))) / positionFactor);
      result = 0 < positionFactor ? Math.max(maxA, result) : Math.min(maxA, result);
    }
    if ((maxConstraint < Double.POSITIVE_INFINITY) && (0 != positionFactor || 0 != sizeFactor)) {
      final double maxB = ((aFactor
          ? ((Geometry.maxX(getMaxSize()) - (bounds.minX + bounds.getWidth() + positionOffset + sizeOffset)))
          : ((Geometry.maxY(getMaxSize()) - (bounds.minY + bounds.getHeight() + positionOffset + sizeOffset)))));
      if (0 == positionFactor) {
        result = 0 < sizeFactor ? Math.min(maxB / sizeFactor, result)
            : Math.max(maxB / sizeFactor, result);
      }
      if (0 != positionFactor || legacy) {
        final double newB = sizeFactor + positionFactor;
        if (0 != newB) {
          result = 0 < newB ? Math.min(maxB / newB, result) : Math.max(maxB / newB, result);
        }
      }
    }
    // With width 100, start limit 20 and sizeFactor -1, the bound is (20 - 100) / -1 = 80. A
    // left-edge drag therefore stops after 80 and leaves width 20. A zero limit still leaves a
    // floor of 1.0E-6.
    minConstraint = Math.max((aFactor ? getStartLimit().getWidth() : getStartLimit().getHeight()),
        1.0E-6);
    if (0 <= minConstraint && 0 != sizeFactor) {
      final double newBounds = ((aFactor ? bounds.width : bounds.height) + sizeOffset);
      result = 0 < sizeFactor ? Math.max((minConstraint - newBounds) / sizeFactor, result)
          : Math.min((minConstraint - newBounds) / sizeFactor, result);
    }
    maxConstraint = (aFactor ? getEndLimit().getWidth() : getEndLimit().getHeight());
    if (maxConstraint < Double.MAX_VALUE && 0 != sizeFactor) {
      final double newBounds = ((aFactor ? bounds.width : bounds.height) + sizeOffset);
      result = 0 < sizeFactor ? Math.min((maxConstraint - newBounds) / sizeFactor, result)
          : Math.max((maxConstraint - newBounds) / sizeFactor, result);
    }
    // The limits apply in sequence, so when two of them conflict, the one applied later decides
    // the result.
    return result;
  }

  @Override
  public void attachBounds(ToolContext context, @Nonnull Point start) {
    // Reports the drag-start bounds. These are only fresh once attach has run.
    target.onPress(context, this.bounds);
  }

  /**
   * The points are ignored. onDrag gets the start bounds and the bounds last passed to onMove, so
   * it reflects the latest updateBounds call.
   */
  @Override
  public void transformBounds(ToolContext context, @Nonnull Point start, @Nonnull Point end) {
    target.onDrag(context, this.bounds, this.lastBounds);
  }

  @Override
  public void handleHit(HitEvent e) {

  }

  /**
   * Places the anchor on the target's live tool rectangle. Codes 1, 8 and 64 use its left side, 4,
   * 32 and 256 its right side, and all others its horizontal centre; the rows pick top, bottom or
   * middle in the same way. For code 32 on a rectangle at x 10 with width 40, x is 50 and y is the
   * vertical centre.
   */
  private static class BoundsProvider implements AnchorLocation {

    private final ResizeController resizeController;

    public BoundsProvider(ResizeController resizeController) {
      this.resizeController = resizeController;
    }

    @Override
    public final double getX() {
      final PointView point = resizeController.target.getTool();
      switch (resizeController.edges.getValue()) {
        case 1:
        case 8:
        case 64:
          return point.getX();
        case 4:
        case 32:
        case 256:
          return point.getX() + point.getWidth();
        default:
          return point.getX() + point.getWidth() * 0.5;
      }
    }

    @Override
    public final double getY() {
      final PointView point = resizeController.target.getTool();
      switch (resizeController.edges.getValue()) {
        case 1:
        case 2:
        case 4:
          return point.getY();
        case 64:
        case 128:
        case 256:
          return point.getY() + point.getHeight();
        default:
          return point.getY() + point.getHeight() * 0.5;
      }
    }
  }
}
