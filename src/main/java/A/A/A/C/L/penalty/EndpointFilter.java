/*
 * Limits the search to expansions that end inside the goal bounds when the start and goal bounds
 * overlap. onExit computes the flag `applies` and the goal's x and y extents, then registers this
 * object as a penalizer on the state. apply marks expansions terminal, and accepts keeps only
 * expansions that have a link and, while the filter applies, are terminal. isAdmissible tests a
 * non-terminal chain against the cached extents. The filter removes itself as a penalizer when the
 * stage finishes or visits a bucket.
 */
package A.A.A.C.L.penalty;

import app.layout.Alignment;
import app.graph2.Rect;
import javax.annotation.Nonnull;

class EndpointFilter extends SearchStage implements Penalizer {
    private static final double EPSILON = 1e-6;
    /**
     * Set once per state in onExit; when false, apply marks every expansion terminal and accepts
     * ignores the terminal flag.
     */
    private boolean applies;
    // Horizontal extent of the target bounds.
    private Interval startRange;
    // Vertical extent of the target bounds.
    private Interval endRange;

  @Override
  protected void reset() {
    super.reset();
    startRange = null;
    endRange = null;
  }

  @Override
  protected void onExit(SearchState node) {
    SearchState search = node;
    // When start and goal are the same object, isEligible and boundsOverlap both return false, so
    // this yields false.
    applies = !isEligible(search) && boundsOverlap(search);
    if (applies) {
      Rect bounds = node.getGoal().getBounds();
      // The goal's x extent, for example minX 10 and width 20 give [10, 30]; endpointMatches and
      // lengthMatches read these only while `applies` is true.
      startRange = new Interval(bounds.getMinX(), bounds.getMinX() + bounds.getWidth());
      endRange = new Interval(bounds.getMinY(), bounds.getMinY() + bounds.getHeight());
    }
    // Registered even when `applies` is false, so that apply can mark each expansion terminal.
    node.addPenalizer(this);
  }

  @Override
  protected void onFinish(SearchState node) {
    super.onFinish(node);
    getState().removePenalizer(this);
  }

  @Override
  protected void visitNode(Bucket bucket) {
    super.visitNode(bucket);
    getState().removePenalizer(this);
  }

  boolean isAdmissible(Expansion expansion) {
    // True only if every test holds: the filter is active, the parent is absent or not terminal,
    // the constraint contains the target, the expansion stops short of the goal's far side, and
    // its domain spans the goal's crossing extent.
    return applies && (expansion.getPrevious() == null || !expansion.getPrevious().isTerminal())
        && containsTarget(expansion.getConstraint())
        && endpointMatches(expansion)
        && lengthMatches(expansion);
  }

  private boolean endpointMatches(Expansion expansion) {
    Alignment heading = expansion.getAlignment();
    // A horizontal heading is checked against the x extent and a vertical one against the y
    // extent.
    Interval reached = heading.isHorizontal()
        ? startRange
        : endRange;

    // With x extent [10, 30] and heading RIGHT, value 25 passes and 35 fails; for other headings
    // the value must be at least the minimum, so 5 fails.
    if (heading == Alignment.RIGHT || heading == Alignment.DOWN) {
      return expansion.getDomain().getValue() <= reached.getMax();
    }
    return expansion.getDomain().getValue() >= reached.getMin();
  }

  private boolean lengthMatches(Expansion expansion) {
    // This uses the opposite axis: a horizontal expansion's range must enclose the goal's y
    // extent, widened by EPSILON.
    Interval covered = expansion.getAlignment().isHorizontal()
        ? endRange
        : startRange;
    return expansion.getDomain().getRange().encloses(covered, EPSILON);
  }

  @Override
  public void apply(Expansion expansion, SearchState node, @Nonnull ChangeKind type) {
    if (!applies) {
      expansion.setTerminal(true);
      return;
    }
    // Only ADDED and CHANGED are handled here; other kinds leave the terminal flag unchanged while
    // the filter applies.
    if ((byte) type.getCode() == (byte) ChangeKind.ADDED.getCode()
        || (byte) type.getCode() == (byte) ChangeKind.CHANGED.getCode()) {
      Expansion parent = expansion.getPrevious();
      // A terminal parent makes every child terminal, so the flag spreads down the chain.
      if (parent != null && parent.isTerminal()) {
        expansion.setTerminal(true);
        return;
      }

      if (!containsTarget(expansion.getConstraint())) {
        expansion.setTerminal(true);
      }
    }
  }

  @Override
  protected boolean accepts(Expansion expansion) {
    boolean withLane = expansion.getLink() != null;
    // An expansion without a link is always rejected.
    return (!applies || expansion.isTerminal()) && withLane;
  }

  private boolean boundsOverlap(SearchState search) {
    if (search.getStart() == search.getGoal()) {
      return false;
    }
    Rect start = getState().getStart().getBounds();
    Rect goal = getState().getGoal().getBounds();
    // The EPSILON slack counts touching boxes as overlapping: a start spanning x [0, 10] and a
    // goal starting at x 10 give 10 > 10 - 1e-6.
    return start.minX + start.width > goal.minX - EPSILON
        && start.minY + start.height > goal.minY - EPSILON
        && start.minX < goal.minX + goal.width + EPSILON
        && start.minY < goal.minY + goal.height + EPSILON;
  }

  private boolean isEligible(SearchState search) {
    if (search.getStart() == search.getGoal()) {
      return false;
    }
    return search.isFilterDisabled();
  }

  private boolean containsTarget(Constraint x) {
    SearchState search = getState();
    // In the goal region the test asks whether the constraint's nodes include the goal node;
    // otherwise the state decides through reachesGoal.
    if (search.isGoalInGoalRegion()) {
      app.graph2.Node2 target = (app.graph2.Node2) search.getGoal().getNode();
      return Constraint.getNodes(x).contains(target);
    }
    return getState().reachesGoal(x);
  }
}
