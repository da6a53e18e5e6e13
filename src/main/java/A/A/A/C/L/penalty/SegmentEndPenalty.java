/*
 * Penalizes first and last segments that stay close to the start or goal bounds. onExit reads the
 * offset cost, a margin and a length limit from the config, together with edge-type offsets for
 * start and goal nodes that lie inside their regions. The stage is active only when the cost is
 * positive and at least one of the others is set. When the start is in its region and a margin or
 * start offset exists, onExit builds x and y ranges around the start bounds, widened by these
 * values, plus a box spanning both ranges, and registers this object as a route visitor.
 * evaluateAll decides per expansion whether the start-side test runs before delegating.
 * computeValue can then add the cost once for the start side and once for the goal side. process
 * contributes split domains, and apply maintains the extension flag that the other methods use to
 * skip expansions.
 */
package A.A.A.C.L.penalty;

import app.layout.Alignment;
import app.layout.EdgeType;
import app.layout.Graph;
import app.graph2.Node2;
import app.graph2.Rect;
import java.util.List;
import javax.annotation.Nonnull;

class SegmentEndPenalty extends SearchStage implements RouteVisitor, Penalizer {
  private static final double EPSILON = 1e-6;

  // Computed per-node.
  private double penalty;
  private double margin;
  private double lengthLimit;
  /**
   * Set per expansion in evaluateAll before the base evaluation runs, and read by computeValue.
   */
  private boolean checkRange;
  private Interval horizontalRange;
  private Interval verticalRange;
  private Rect checkBox;
  private boolean penaltyApplies;
  private EdgeType startOffset;
  private EdgeType endOffset;

  @Override
  protected void reset() {
    super.reset();
    checkBox = null;
    horizontalRange = null;
    verticalRange = null;
    startOffset = null;
    endOffset = null;
  }

  @Override
  protected void onEnter(SearchState node) {
    super.onEnter(node);
    // The penalizer is added on entry and taken off again in onPrepare and onVisit.
    node.addPenalizer(this);
  }

  @Override
  protected void onExit(SearchState node) {
    super.onExit(node);

    Graph graph = getContext().getGraph();
    SearchState search = node;

    startOffset = search.isStartInStartRegion()
        ? EdgeType.forNode(graph, (Node2) search.getStart().getNode())
        : EdgeType.NONE;
    endOffset = search.isGoalInGoalRegion()
        ? EdgeType.forNode(graph, (Node2) search.getGoal().getNode())
        : EdgeType.NONE;

    NodeState state = node.getConfig();
    penalty = state.getPenaltySettings().getOffsetCost();
    margin = state.getBendPenalty();
    lengthLimit = state.getCrossingPenalty();
    // For example, a positive cost with margin 0, length limit 0 and both offsets NONE leaves the
    // stage inactive.
    penaltyApplies = penalty > 0 && (lengthLimit > 0 || margin > 0
        || !EdgeType.NONE.equals(startOffset)
        || !EdgeType.NONE.equals(endOffset));

    // The visitor is registered only under this condition; onFinish and visitNode test the same
    // condition before removing it.
    if (!penaltyApplies || !search.isStartInStartRegion()) {
      return;
    }

    // With no margin and no start offset the ranges stay null. process and the start-side part of
    // computeValue both return or skip before they read them.
    if (margin > 0 || !EdgeType.NONE.equals(startOffset)) {
      // Start bounds widened by the margin and the start offsets.
      Rect bounds = search.getStart().getBounds();

      // With bounds minX 10, width 20, margin 5, left offset 2 and right offset 3, the range is
      // [3, 38].
      horizontalRange = new Interval(
          bounds.getMinX() - margin - startOffset.left,
          bounds.getMinX() + bounds.getWidth() + margin + startOffset.right);

      verticalRange = new Interval(
          bounds.getMinY() - margin - startOffset.top,
          bounds.getMinY() + bounds.getHeight() + margin + startOffset.bottom);

      checkBox = new Rect(horizontalRange.getMin(), verticalRange.getMin(),
          horizontalRange.getLength(), verticalRange.getLength());
    }

    node.getVisitors().add(this);
  }

  @Override
  protected void onFinish(SearchState node) {
    super.onFinish(node);
    if (penaltyApplies && node.isStartInStartRegion()) {
      node.getVisitors().remove(this);
    }
  }

  @Override
  protected void onPrepare(SearchState node) {
    super.onPrepare(node);
    node.removePenalizer(this);
  }

  @Override
  protected void visitNode(Bucket bucket) {
    super.visitNode(bucket);
    if (penaltyApplies && getState().isStartInStartRegion()) {
      getState().getVisitors().remove(this);
    }
  }

  @Override
  protected void onVisit(SearchState node) {
    super.onVisit(node);
    node.removePenalizer(this);
  }

  @Override
  void evaluateAll(Expansion expansion, Constraint end, Domain[] domains,
      LaneLink[] links, double[] penaltyOut, double[] timeOut) {
    if (!penaltyApplies) {
      recordTotal("minimal first/last segment length penalty", 0, false);
      return;
    }

    // Indicates whether this expansion should evaluate the penalty.
    checkRange = getState().isStartInStartRegion()
        && (margin > 0 || !EdgeType.NONE.equals(startOffset))
        && expansion.getDomain() != null && !hasEndpoint(true) && !expansion.isExtension()
        && Domain.intersects(checkBox, expansion.getDomain());

    super.evaluateAll(expansion, end, domains, links, penaltyOut, timeOut);
  }

  @Override
  protected double computeValue(Expansion expansion, Constraint end, Domain domain, LaneLink link,
      double index) {
    double penalty = 0;

    // Check for end-segment offset penalty.
    check: {
      if (checkRange) {
        // For a STRAIGHT_BENDING link the domain's coordinate must fall in the crossing range: the
        // x range for a vertical domain and the y range for a horizontal one.
        if ((byte) link.linkKind().getValue() == (byte) EdgeShape.STRAIGHT_BENDING.getValue()) {
          if (!(domain.isVertical()
              ? horizontalRange
              : verticalRange).contains(domain.getValue())) {
            // Leaving the block skips the rest of the start-side tests; the goal-side test below
            // still runs.
            break check;
          }
          penalty = this.penalty;
        }

        if ((byte) link.linkKind().getValue() == (byte) EdgeShape.BENDING.getValue()) {
          // For a BENDING link the domain's own span must overlap the range on its own axis,
          // widened by EPSILON.
          if (!domain.getRange().overlapsWithin(domain.isVertical()
              ? verticalRange
              : horizontalRange, EPSILON)) {
            break check;
          }
          penalty = this.penalty;
        }

        if ((byte) link.linkKind().getValue() == (byte) EdgeShape.U_TURN.getValue()) {
          if (expansion.getDomain() != null) {
            boolean overlap = false;
            Constraint src = expansion.getConstraint();
            if (expansion.getDomain().isVertical()) {
              // For a U_TURN, the source constraint's extent across the previous heading must lie
              // wholly inside the range.
              overlap = horizontalRange.contains(src.getMinX())
                  && horizontalRange.contains(src.getMaxX());
            } else {
              overlap = verticalRange.contains(src.getMinY())
                  && verticalRange.contains(src.getMaxY());
            }

            if (overlap) {
              penalty = this.penalty;
            }
          }
        }
      }
    }

    // Check for final destination offset penalty.
    if (getState().isGoalInGoalRegion()
        && (lengthLimit > 0 || !EdgeType.NONE.equals(endOffset))
        && getState().reachesGoal(end) && !hasEndpoint(false)
        && reachesRange(expansion, link, domain)) {
      penalty += this.penalty;
    }

    recordTotal("minimal first/last segment length penalty", penalty, false);
    return penalty;
  }

  // Indicates whether the remaining movement stays below the length limit.
  private boolean reachesRange(Expansion expansion, LaneLink link, Domain domain) {
    Alignment a = link.toNode();

    // The limit grows by the goal offset on the side facing the arrival: a limit of 10 arriving
    // LEFT with a right offset of 4 gives 14.
    double length = lengthLimit;
    if (Alignment.UP.equals(a)) {
      length += endOffset.bottom;
    } else if (Alignment.LEFT.equals(a)) {
      length += endOffset.right;
    } else if (Alignment.DOWN.equals(a)) {
      length += endOffset.top;
    } else {
      length += endOffset.left;
    }

    // Skip back over straight links.
    Expansion prev = expansion;
    LaneLink action = link;
    // Walks back over consecutive STRAIGHT links, so that the distance is measured from the last
    // turn or from the root.
    while (prev != null && action != null
        && (byte) action.linkKind().getValue() == (byte) EdgeShape.STRAIGHT.getValue()) {
      action = prev.getLink();
      prev = prev.getPrevious();
    }

    Constraint x;
    // a way that starts in the cell (an END link) is measured from that cell, as at the root
    if (prev != null && action != null && action.linkKind() != EdgeShape.END) {
      switch (action.linkKind()) {
        case BENDING:
          Domain before = prev.getDomain();
          // After a bend, the previous domain's length is added to its distance from the new
          // coordinate before the sum is compared with the limit.
          double movement = before.getRange().distanceTo(domain.getValue()) + before.getRange().getLength();
          return movement < length;
        case STRAIGHT_BENDING:
        case U_TURN:
          x = prev.getConstraint();
          Interval range = domain.isVertical()
              ? new Interval(x.getMinX(), x.getMaxX())
              : new Interval(x.getMinY(), x.getMaxY());
          movement = range.distanceTo(domain.getValue()) + range.getLength();
          return movement < length;
        default:
          // For any other link kind the approach counts as short and the cost is applied.
          return true;
      }
    }

    if (prev != null) {
      x = prev.getConstraint();
    } else {
      // At the root the distance is measured from the search's source constraint.
      x = getState().getSourceConstraint();
    }

    Interval range = domain.isVertical()
        ? new Interval(x.getMinX(), x.getMaxX())
        : new Interval(x.getMinY(), x.getMaxY());
    // In this branch only the distance counts; the span's own length is not added.
    double movement = range.distanceTo(domain.getValue());
    return movement < length;
  }

  // Indicates whether the endpoint was reached.
  private boolean hasEndpoint(boolean start) {
    SearchState search = getState();
    if ((start && search.isStartCurrent())
        || (!start && search.isGoalCurrent())) {
      return true;
    }
    return false;
  }

  @Override
  public void process(Expansion expansion, Constraint end, Domain union,
      List<Object> out, SearchState target) {
    if (!penaltyApplies) {
      return;
    }

    // A horizontal union is tested against the y range, and a vertical one against the x range.
    boolean penalize = !union.isVertical();
    Domain previous = expansion.getDomain();
    if (expansion.isExtension() || previous == null
        || (margin <= 0 && EdgeType.NONE.equals(startOffset))) {
      return;
    }

    // Continuing in the same direction with the coordinate inside the range and a union that does
    // not enclose the previous span adds the overlap of the previous and new domains.
    if (AttributeKeys.alignmentBetween(expansion, end) == expansion.getAlignment()
        && (penalize ? verticalRange : horizontalRange)
        .contains(union.getValue())
        && !union.getRange().encloses(previous.getRange(), EPSILON)) {
      Domain mid = Domain.intersect(previous, union);
      if (mid == null) {
        return;
      }
      out.add(mid);
    }

    // A perpendicular turn adds the part of the union that lies outside the check range on its own
    // axis, keeping the union's coordinate and orientation.
    if (previous.isVertical() == penalize) {
      Interval filter = penalize
          ? horizontalRange
          : verticalRange;
      Interval overlap = overlapRange(union.getRange(), filter);
      if (overlap != null) {
        out.add(new Domain(overlap.getMin(), overlap.getMax(),
            union.getValue(), union.isVertical()));
      }
    }
  }

  // Computes the part of the range that lies outside the check range.
  private Interval overlapRange(Interval ranged, Interval checkRange) {
    // Only one side is returned: the range [0, 10] against [5, 15] gives [0, 5], the range [10,
    // 20] gives [15, 20], and [0, 20] encloses the check range and gives null.
    if (ranged.overlapsWithin(checkRange, EPSILON)
        && !ranged.encloses(checkRange, EPSILON)) {
      if (ranged.getMin() < checkRange.getMin()) {
        return new Interval(ranged.getMin(), checkRange.getMin());
      } else {
        return new Interval(checkRange.getMax(), ranged.getMax());
      }
    }
    return null;
  }

  @Override
  public void apply(Expansion expansion, SearchState node, @Nonnull ChangeKind type) {
    if ((byte) type.getCode() == (byte) ChangeKind.REMOVED.getCode()) {
      return;
    }

    Expansion parent = expansion.getPrevious();
    // Root expansions and expansions whose parent has no domain always start a new, non-extension
    // segment.
    if (parent == null || parent.getDomain() == null) {
      expansion.setExtension(false);
      return;
    }

    // Once set, the extension flag passes to every descendant.
    if (parent.isExtension()) {
      expansion.setExtension(true);
      return;
    }

    // A change of heading, a domain that differs, or a parent link with segments marks the
    // expansion as an extension.
    if (parent.getAlignment() != expansion.getAlignment()
        || !parent.getDomain().approxEquals(expansion.getDomain())
        || parent.getLink() != null && parent.getLink().segmentCount() > 0) {
      expansion.setExtension(true);
      return;
    }

    expansion.setExtension(false);
  }
}
