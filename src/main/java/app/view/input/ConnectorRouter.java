/*
 * Works out where the tick marks and span lines of a distance guide go, then turns them into
 * drawable lines. paint accepts only an EdgeLabelModelParameter whose label is a SnapEdgeSegment.
 * It measures the segment's two reference nodes and the optional moved node along one axis, picks
 * the guide's level across that axis, and stores twelve view-space points in the segment fields
 * through makePoint. rebuildRoutes then replaces the inherited shape list with four tick lines and
 * two span connectors built from those fields, so the fields must be written before it runs.
 */
package app.view.input;

import java.util.List;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.binding.Node2;
import app.util.Attributes;
import app.view.Anchor;
import app.view.RenderContext;

/** Computes the marker points of a distance guide between nodes and rebuilds its lines. */
@Attributes(
  required = true,
  nullable = false,
  deprecated = false
)
final class ConnectorRouter extends LegacyPainter {
  /**
   * Twelve guide points, written by paint and read by rebuildRoutes. 01/02, 05/06, 07/08 and 03/04
   * are the ends of the four ticks; 09/10 and 11/12 are the ends of the two span lines. Each
   * starts as a default Point, so the fields hold a value before the first paint.
   */
  private Point segment01 = new Point();
  private Point segment02 = new Point();
  private Point segment03 = new Point();
  private Point segment04 = new Point();
  private Point segment05 = new Point();
  private Point segment06 = new Point();
  private Point segment07 = new Point();
  private Point segment08 = new Point();
  private Point segment09 = new Point();
  private Point segment10 = new Point();
  private Point segment11 = new Point();
  private Point segment12 = new Point();
  /**
   * Anchor kind taken from the segment key on the most recent paint that got past both type
   * checks; null until then.
   */
  private Anchor lastSide;

  @Nonnull
  private Point getSegment01() {
    return this.segment01;
  }

  private void setSegment01(@Nonnull Point value) {
    this.segment01 = value;
  }

  @Nonnull
  private Point getSegment02() {
    return this.segment02;
  }

  private void setSegment02(@Nonnull Point value) {
    this.segment02 = value;
  }

  @Nonnull
  private Point getSegment03() {
    return this.segment03;
  }

  private void setSegment03(@Nonnull Point value) {
    this.segment03 = value;
  }

  @Nonnull
  private Point getSegment04() {
    return this.segment04;
  }

  private void setSegment04(@Nonnull Point value) {
    this.segment04 = value;
  }

  @Nonnull
  private Point getSegment05() {
    return this.segment05;
  }

  private void setSegment05(@Nonnull Point value) {
    this.segment05 = value;
  }

  @Nonnull
  private Point getSegment06() {
    return this.segment06;
  }

  private void setSegment06(@Nonnull Point value) {
    this.segment06 = value;
  }

  @Nonnull
  private Point getSegment07() {
    return this.segment07;
  }

  private void setSegment07(@Nonnull Point value) {
    this.segment07 = value;
  }

  @Nonnull
  private Point getSegment08() {
    return this.segment08;
  }

  private void setSegment08(@Nonnull Point value) {
    this.segment08 = value;
  }

  @Nonnull
  private Point getSegment09() {
    return this.segment09;
  }

  private void setSegment09(@Nonnull Point value) {
    this.segment09 = value;
  }

  @Nonnull
  private Point getSegment10() {
    return this.segment10;
  }

  private void setSegment10(@Nonnull Point value) {
    this.segment10 = value;
  }

  @Nonnull
  private Point getSegment11() {
    return this.segment11;
  }

  private void setSegment11(@Nonnull Point value) {
    this.segment11 = value;
  }

  @Nonnull
  private Point getSegment12() {
    return this.segment12;
  }

  private void setSegment12(@Nonnull Point value) {
    this.segment12 = value;
  }

  private Anchor getLastSide() {
    return this.lastSide;
  }

  private void setLastSide(Anchor value) {
    this.lastSide = value;
  }

  /**
   * Returns without changing anything unless c is an EdgeLabelModelParameter whose label is a
   * SnapEdgeSegment. The segment's orientation picks the measured axis. For VERTICAL, positions
   * along the guide are x values and levels across it are y values; otherwise the roles swap. The
   * segment key then chooses which spans get marked, and the final step rebuilds the shape list.
   */
  @Override
  public void paint(RenderContext state, PrioritizedOperation c) {
    // Read once per call; it decides whether the labeled breaks below end a block early.
    boolean compact = FeatureFlags.isCompact();
    EdgeLabelModelParameter constr = c instanceof EdgeLabelModelParameter ? (EdgeLabelModelParameter)c : null;
    if (constr == null) {
      return;
    }
    Candidate cell = constr.getLabel();
    SnapEdgeSegment c2 = cell instanceof SnapEdgeSegment ? (SnapEdgeSegment)cell : null;
    if (c2 == null) {
      return;
    }
    Anchor side = c2.getKey();
    this.setLastSide(side);
    // The user data is the moved node when it is a Node2. Otherwise po stays null and the label
    // offset supplies the moved position.
    Object target = constr.getUserData();
    Node2 po = target instanceof Node2 ? (Node2)target : null;
    Node2 so1 = c2.getStartPoint();
    Node2 so2 = c2.getEndPoint();
    Orientation orientation = c2.getOrientation();

    double firstStart;
    double firstCenter;
    double firstEnd;
    double secondStart;
    double secondCenter;
    double secondEnd;
    double middle;
    double tickEnd;
    double spanLine;
    double movedStart;
    double movedCenter;
    double movedEnd;

    positions: {
      if (orientation == Orientation.VERTICAL) {
        // The node with the smaller x becomes the first one, so the first* values lie at or left
        // of the second* values; on equal x, so2 is taken as first.
        Node2 lso = so1.getPointView().getX() < so2.getPointView().getX() ? so1 : so2;
        Node2 rso = lso == so1 ? so2 : so1;
        firstStart = lso.getPointView().getX();
        firstCenter = lso.getPointView().getX() + lso.getPointView().getWidth() / 2.0D;
        firstEnd = lso.getPointView().getX() + lso.getPointView().getWidth();
        secondStart = rso.getPointView().getX();
        secondCenter = rso.getPointView().getX() + rso.getPointView().getWidth() / 2.0D;
        secondEnd = rso.getPointView().getX() + rso.getPointView().getWidth();
        // middle is the midpoint of the overlap of the two nodes' y ranges. For ranges 0..40 and
        // 10..60 it is (10 + 40) / 2 = 25.
        middle = (Math.max(so1.getPointView().getY(), so2.getPointView().getY())
            + Math.min(so1.getPointView().getY() + so1.getPointView().getHeight(), so2.getPointView().getY() + so2.getPointView().getHeight())) / 2.0D;
        // The guide goes above when the offset y is at or before middle. Then tickEnd lies at
        // least 8 units before both the segment start coordinate and the moved node's top (or the
        // offset y when there is no node). Example: start 100 and reference 90 give tickEnd
        // min(92, 82) = 82 and spanLine 86, 4 units back toward the nodes.
        boolean above = constr.getOffset().y <= middle;
        double reference = po != null ? (above ? po.getPointView().getY() : po.getPointView().getY() + po.getPointView().getHeight()) : constr.getOffset().y;
        tickEnd = above ? Math.min(c2.getStartCoordinate() - 8.0D, reference - 8.0D) : Math.max(c2.getEndCoordinate() + 8.0D, reference + 8.0D);
        spanLine = above ? tickEnd + 4.0D : tickEnd - 4.0D;
        if (po == null) {
          // Without a moved node, all three moved positions start at the single offset x.
          movedStart = constr.getOffset().x;
          movedCenter = constr.getOffset().x;
          movedEnd = constr.getOffset().x;
          if (!compact) {
            movedStart = po.getPointView().getX();
            movedCenter = po.getPointView().getX() + po.getPointView().getWidth() / 2.0D;
            movedEnd = po.getPointView().getX() + po.getPointView().getWidth();
          }
        } else {
          // With a moved node, its start, center and end along x are measured the same way as the
          // reference nodes.
          movedStart = po.getPointView().getX();
          movedCenter = po.getPointView().getX() + po.getPointView().getWidth() / 2.0D;
          movedEnd = po.getPointView().getX() + po.getPointView().getWidth();
        }
        // In compact mode the vertical values are final here. Otherwise the block continues into
        // the horizontal computation below, which reassigns every value.
        if (compact) {
          break positions;
        }
      }

      // Horizontal case, with the same steps on swapped axes: node order, extents and moved
      // positions use y, while middle, the side test and tickEnd use x, with the left side taking
      // the role of above.
      Node2 lso = so1.getPointView().getY() < so2.getPointView().getY() ? so1 : so2;
      Node2 rso = lso == so1 ? so2 : so1;
      firstStart = lso.getPointView().getY();
      firstCenter = lso.getPointView().getY() + lso.getPointView().getHeight() / 2.0D;
      firstEnd = lso.getPointView().getY() + lso.getPointView().getHeight();
      secondStart = rso.getPointView().getY();
      secondCenter = rso.getPointView().getY() + rso.getPointView().getHeight() / 2.0D;
      secondEnd = rso.getPointView().getY() + rso.getPointView().getHeight();
      middle = (Math.max(so1.getPointView().getX(), so2.getPointView().getX())
          + Math.min(so1.getPointView().getX() + so1.getPointView().getWidth(), so2.getPointView().getX() + so2.getPointView().getWidth())) / 2.0D;
      boolean left = constr.getOffset().x <= middle;
      double reference = po != null ? (left ? po.getPointView().getX() : po.getPointView().getX() + po.getPointView().getWidth()) : constr.getOffset().x;
      tickEnd = left ? Math.min(c2.getStartCoordinate() - 8.0D, reference - 8.0D) : Math.max(c2.getEndCoordinate() + 8.0D, reference + 8.0D);
      spanLine = left ? tickEnd + 4.0D : tickEnd - 4.0D;
      if (po == null) {
        movedStart = constr.getOffset().y;
        movedCenter = constr.getOffset().y;
        movedEnd = constr.getOffset().y;
        if (!compact) {
          movedStart = po.getPointView().getY();
          movedCenter = po.getPointView().getY() + po.getPointView().getHeight() / 2.0D;
          movedEnd = po.getPointView().getY() + po.getPointView().getHeight();
        }
      } else {
        movedStart = po.getPointView().getY();
        movedCenter = po.getPointView().getY() + po.getPointView().getHeight() / 2.0D;
        movedEnd = po.getPointView().getY() + po.getPointView().getHeight();
      }
    }

    // Each anchor kind fills all twelve points. The first coordinate passed to makePoint is a
    // position along the measured axis. The second is a level across it: middle for the inner tick
    // end, tickEnd for the outer tick end, and spanLine for both span lines.
    assign: {
      // Moved node between the two reference nodes: one span runs from the first node's end to the
      // moved start, the other from the moved end to the second node's start.
      if (side == GuideType.GAPS_INSIDE) {
        this.setSegment01(this.makePoint(state, firstEnd, middle, orientation));
        this.setSegment02(this.makePoint(state, firstEnd, tickEnd, orientation));
        this.setSegment09(this.makePoint(state, firstEnd, spanLine, orientation));
        this.setSegment10(this.makePoint(state, movedStart, spanLine, orientation));
        this.setSegment05(this.makePoint(state, movedStart, middle, orientation));
        this.setSegment06(this.makePoint(state, movedStart, tickEnd, orientation));
        this.setSegment07(this.makePoint(state, movedEnd, middle, orientation));
        this.setSegment08(this.makePoint(state, movedEnd, tickEnd, orientation));
        this.setSegment11(this.makePoint(state, movedEnd, spanLine, orientation));
        this.setSegment12(this.makePoint(state, secondStart, spanLine, orientation));
        this.setSegment03(this.makePoint(state, secondStart, middle, orientation));
        this.setSegment04(this.makePoint(state, secondStart, tickEnd, orientation));
        if (compact) {
          break assign;
        }
      }

      // Same layout as the gap case, but on centers, so ticks 05/06 and 07/08 land on the same
      // moved center.
      if (side == GuideType.CENTERS_INSIDE) {
        this.setSegment01(this.makePoint(state, firstCenter, middle, orientation));
        this.setSegment02(this.makePoint(state, firstCenter, tickEnd, orientation));
        this.setSegment09(this.makePoint(state, firstCenter, spanLine, orientation));
        this.setSegment10(this.makePoint(state, movedCenter, spanLine, orientation));
        this.setSegment05(this.makePoint(state, movedCenter, middle, orientation));
        this.setSegment06(this.makePoint(state, movedCenter, tickEnd, orientation));
        this.setSegment07(this.makePoint(state, movedCenter, middle, orientation));
        this.setSegment08(this.makePoint(state, movedCenter, tickEnd, orientation));
        this.setSegment11(this.makePoint(state, movedCenter, spanLine, orientation));
        this.setSegment12(this.makePoint(state, secondCenter, spanLine, orientation));
        this.setSegment03(this.makePoint(state, secondCenter, middle, orientation));
        this.setSegment04(this.makePoint(state, secondCenter, tickEnd, orientation));
        if (compact) {
          break assign;
        }
      }

      // Moved node outside the pair. The two spans measure the gap between the reference nodes and
      // the gap between the moved node and its nearer reference node.
      if (side == GuideType.GAPS_OUTSIDE) {
        // Moved node starts before the first node: spans run from moved end to first start and
        // from first end to second start.
        if (movedStart < firstStart) {
          this.setSegment01(this.makePoint(state, movedEnd, middle, orientation));
          this.setSegment02(this.makePoint(state, movedEnd, tickEnd, orientation));
          this.setSegment09(this.makePoint(state, movedEnd, spanLine, orientation));
          this.setSegment10(this.makePoint(state, firstStart, spanLine, orientation));
          this.setSegment05(this.makePoint(state, firstStart, middle, orientation));
          this.setSegment06(this.makePoint(state, firstStart, tickEnd, orientation));
          this.setSegment07(this.makePoint(state, firstEnd, middle, orientation));
          this.setSegment08(this.makePoint(state, firstEnd, tickEnd, orientation));
          this.setSegment11(this.makePoint(state, firstEnd, spanLine, orientation));
          this.setSegment12(this.makePoint(state, secondStart, spanLine, orientation));
          this.setSegment03(this.makePoint(state, secondStart, middle, orientation));
          this.setSegment04(this.makePoint(state, secondStart, tickEnd, orientation));
          if (compact) {
            break assign;
          }
        }

        // Moved node taken as lying after the second node: spans run from first end to second
        // start and from second end to moved start.
        this.setSegment01(this.makePoint(state, firstEnd, middle, orientation));
        this.setSegment02(this.makePoint(state, firstEnd, tickEnd, orientation));
        this.setSegment09(this.makePoint(state, firstEnd, spanLine, orientation));
        this.setSegment10(this.makePoint(state, secondStart, spanLine, orientation));
        this.setSegment05(this.makePoint(state, secondStart, middle, orientation));
        this.setSegment06(this.makePoint(state, secondStart, tickEnd, orientation));
        this.setSegment07(this.makePoint(state, secondEnd, middle, orientation));
        this.setSegment08(this.makePoint(state, secondEnd, tickEnd, orientation));
        this.setSegment11(this.makePoint(state, secondEnd, spanLine, orientation));
        this.setSegment12(this.makePoint(state, movedStart, spanLine, orientation));
        this.setSegment03(this.makePoint(state, movedStart, middle, orientation));
        this.setSegment04(this.makePoint(state, movedStart, tickEnd, orientation));
        if (compact) {
          break assign;
        }
      }

      // Outside layout again, measured between centers instead of edges.
      if (side == GuideType.CENTERS_OUTSIDE) {
        if (movedStart < firstStart) {
          this.setSegment01(this.makePoint(state, movedCenter, middle, orientation));
          this.setSegment02(this.makePoint(state, movedCenter, tickEnd, orientation));
          this.setSegment09(this.makePoint(state, movedCenter, spanLine, orientation));
          this.setSegment10(this.makePoint(state, firstCenter, spanLine, orientation));
          this.setSegment05(this.makePoint(state, firstCenter, middle, orientation));
          this.setSegment06(this.makePoint(state, firstCenter, tickEnd, orientation));
          this.setSegment07(this.makePoint(state, firstCenter, middle, orientation));
          this.setSegment08(this.makePoint(state, firstCenter, tickEnd, orientation));
          this.setSegment11(this.makePoint(state, firstCenter, spanLine, orientation));
          this.setSegment12(this.makePoint(state, secondCenter, spanLine, orientation));
          this.setSegment03(this.makePoint(state, secondCenter, middle, orientation));
          this.setSegment04(this.makePoint(state, secondCenter, tickEnd, orientation));
          if (compact) {
            break assign;
          }
        }

        this.setSegment01(this.makePoint(state, firstCenter, middle, orientation));
        this.setSegment02(this.makePoint(state, firstCenter, tickEnd, orientation));
        this.setSegment09(this.makePoint(state, firstCenter, spanLine, orientation));
        this.setSegment10(this.makePoint(state, secondCenter, spanLine, orientation));
        this.setSegment05(this.makePoint(state, secondCenter, middle, orientation));
        this.setSegment06(this.makePoint(state, secondCenter, tickEnd, orientation));
        this.setSegment07(this.makePoint(state, secondCenter, middle, orientation));
        this.setSegment08(this.makePoint(state, secondCenter, tickEnd, orientation));
        this.setSegment11(this.makePoint(state, secondCenter, spanLine, orientation));
        this.setSegment12(this.makePoint(state, movedCenter, spanLine, orientation));
        this.setSegment03(this.makePoint(state, movedCenter, middle, orientation));
        this.setSegment04(this.makePoint(state, movedCenter, tickEnd, orientation));
      }
    }

    // Runs after every segment field is set, so the lines use this call's points.
    this.rebuildRoutes();
  }

  /**
   * Builds a point from a position along the guide and a level across it, then maps it through
   * state.toViewPoint. VERTICAL keeps (x, y) only when the compact flag is set; in every other
   * case the pair is swapped to (y, x). For example, 30 and 82 become (82, 30) before mapping.
   */
  @Nonnull
  private Point makePoint(RenderContext state, double x, double y, @Nonnull Orientation o) {
    boolean compact = FeatureFlags.isCompact();
    Point pt;
    if (o == Orientation.VERTICAL) {
      pt = new Point(x, y);
      if (compact) {
        return state.toViewPoint(pt);
      }
    }

    pt = new Point(y, x);
    return state.toViewPoint(pt);
  }

  /**
   * Clears the list from getShapes and adds six entries in a fixed order. The ticks 01-02, 05-06,
   * 07-08 and 03-04 go in as plain lines, then spans 09-10 and 11-12 as connectors drawn at the
   * current stroke width. Anything already in the list is discarded.
   */
  protected void rebuildRoutes() {
    List routes = this.getShapes();
    routes.clear();
    routes.add(line(this.getSegment01(), this.getSegment02()));
    routes.add(line(this.getSegment05(), this.getSegment06()));
    routes.add(line(this.getSegment07(), this.getSegment08()));
    routes.add(line(this.getSegment03(), this.getSegment04()));
    routes.add(connector(this.getSegment09(), this.getSegment10(), this.getStrokeWidth()));
    routes.add(connector(this.getSegment11(), this.getSegment12(), this.getStrokeWidth()));
  }

}
