/*
 * Adds a fixed cost when an expansion crosses a node between the previous constraint's node list
 * and the next one. onExit reads the cost from the state's penalty settings and enables the stage
 * only when that cost is positive, caching the goal bounds. computePenalty and evaluateAll both
 * use isCrossing, and evaluateAll writes the cost into every output slot. computeBonus adds a
 * heuristic term, cost times a count, for blocked constraints that do not reach the goal. Group
 * nodes, as reported by the collision index from the context, are never counted as crossed.
 */
package A.A.A.C.L.penalty;

import app.layout.Attribute;
import app.layout.CollisionIndex;
import app.graph2.Node2;
import app.graph2.Rect;
import java.util.Arrays;
import java.util.List;

/**
 * Penalizes expansions that cross nodes.
 */
class NodeCrossingPenalty extends SearchStage {
  private static final double EPSILON = 1e-6;
  private double penalty;
  private Rect bounds;
  private CollisionIndex exclusion;
  private boolean enabled;

  @Override
  protected void reset() {
    super.reset();
    bounds = null;
    exclusion = null;
  }

  @Override
  protected void setContext(SearchContext context) {
    super.setContext(context);
    // The collision index is bound here and is used by findCrossing and findNonCrossing to skip
    // group nodes.
    exclusion = context.getModel();
  }

  @Override
  protected void onExit(SearchState node) {
    super.onExit(node);
    penalty = node.getConfig().getPenaltySettings().getTimeLimit();
    // A zero or negative cost disables both penalty methods for this state.
    enabled = penalty > 0;
    if (enabled) {
      bounds = node.getGoal().getBounds();
    }
  }

  @Override
  protected double computePenalty(Expansion expansion) {
    if (!enabled) {
      return 0;
    }

    double cost = 0;

    // Crossings cannot be detected in first expansions.
    if (expansion.getPrevious() != null) {
      Constraint to = expansion.getConstraint();
      List<Object> sa = Constraint.getNodes(expansion.getPrevious().getConstraint());
      List<Object> sb = Constraint.getNodes(to);
      if (isCrossing(expansion.getPrevious(), sa, sb)) {
        // At most one penalty is added per expansion, however many nodes change.
        cost += penalty;
      }
    }

    return cost;
  }

  @Override
  void evaluateAll(Expansion expansion, Constraint end, Domain[] domains,
      LaneLink[] links, double[] penaltyOut, double[] timeOut) {
    if (!enabled) {
      recordTotal("punish node crossing", 0, false);
      return;
    }

    double cost = 0;
    if (crossesNode(expansion, end)) {
      cost = penalty;
    }

    if (cost > 0) {
      // Every slot gets the same cost because the test depends only on the expansion and the end
      // constraint, not on the individual domains or links.
      Arrays.fill(penaltyOut, cost);
    }
    recordTotal("punish node crossing", cost, false);
  }

  @Override
  protected double computeBonus(Expansion expansion) {
    SearchState state = getState();
    Listener2 model = state.getListener();

    double bias = 0;
    if (!state.reachesGoal(expansion.getConstraint())) {
      if (model.isBlocked(expansion.getConstraint())) {
        CostWeights settings = state.getConfig().getPenaltySettings();
        // The bias is applied only when the crossing cost is at least both the steering and
        // acceleration costs; for example, a cost of 5 and a count of 3 give a bias of 15.
        if (penalty >= settings.getSteerCost()
            && penalty >= settings.getAccelCost()) {
          int count = model.getCount(expansion.getConstraint());
          bias = penalty * count;
        }
      }
    }

    if (bias > 0) {
      recordValue("HEUR node crossing penalty", bias, true);
    }
    return bias;
  }

  private boolean crossesNode(Expansion expansion, Constraint to) {
    return isCrossing(expansion, Constraint.getNodes(expansion.getConstraint()), Constraint.getNodes(to));
  }

  private boolean isCrossing(Expansion expansion, List<Object> sA, List<Object> sB) {
    // Constraints the listener ignores never count as crossings.
    if (getState().getListener().isIgnored(sB)) {
      return false;
    }

    // Excludes the goal and nodes whose bounds contain a visible anchor.
    Node2 inward = findCrossing(sA, sB);
    // A node that is entered counts for a non-terminal expansion. For a terminal expansion it
    // counts only if it is neither the goal node nor contains a visible anchor.
    if (inward != null
        && (!expansion.isTerminal()
            || (!inward.equals(getState().getGoal().getNode())
                && !isInsideAnyBox(inward)))) {
      return true;
    }

    // Reached only when no counted node was entered; the first non-group node that is left is
    // checked next.
    Node2 outward = findNonCrossing(sA, sB);
    if (outward != null) {
      // A node that is left counts only for a terminal expansion and only when it covers the goal
      // bounds or holds a visible anchor.
      if (!(expansion.isTerminal() && (touchesBounds(outward) || isInsideAnyBox(outward)))) {
        return false;
      }

      if (!isFullyOutside(expansion)) {
        return false;
      }
      return true;
    }
    return false;
  }

  // Checks that the path neither stays at the start nor at the goal throughout.
  private boolean isFullyOutside(Expansion expansion) {
    boolean firstOutside = true;
    boolean firstInside = true;

    Expansion current = expansion;
    // The walk stops as soon as both flags are false. For a chain, newest first, of a
    // goal-reaching constraint, then one reaching neither endpoint, the flags clear on the first
    // and second steps and the result is true.
    while ((firstOutside || firstInside) && current != null) {
      firstOutside &= getState().reachesStart(current.getConstraint());
      firstInside &= getState().reachesGoal(current.getConstraint());
      current = current.getPrevious();
    }
    return !firstOutside && !firstInside;
  }

  private boolean touchesBounds(Node2 outward) {
    return intersectsBounds(bounds, outward);
  }

  private boolean intersectsBounds(Rect bounds, Node2 outward) {
    Rect r = getContext().getGraph().getBounds(outward);
    // The node rectangle is widened by EPSILON on every side, and the result is true only when
    // that rectangle contains the whole goal bounds box.
    Rect exRect = new Rect(r.getMinX() - EPSILON, r.getMinY() - EPSILON,
        r.getWidth() + 2 * EPSILON, r.getHeight() + 2 * EPSILON);
    return exRect.containsBox(bounds);
  }

  private boolean isInsideAnyBox(Node2 outward) {
    ClosedSet visited = getState().getTracker();
    // Returns false without reading bounds when no anchors are visible.
    List<Attribute> classes = (List) visited.getVisible(false);
    if (!classes.isEmpty()) {
      Rect r = getContext().getGraph().getBounds(outward);
      for (Attribute type : classes) {
        if (r.containsPointOf(visited.getAnchor(type, false))) {
          return true;
        }
      }
    }
    return false;
  }

  private Node2 findCrossing(List<Object> sA, List<Object> sB) {
    for (int i = 0; i < sB.size(); i++) {
      Node2 candidate = (Node2) sB.get(i);
      if (!exclusion.isGroupNode(candidate)) {
        if (!sA.contains(candidate)) {
          return candidate;
        } else {
          Object from = getState().getStart().getNode();
          // A node already in the old list still counts if it is not the start node while the
          // start node is in the old list.
          if (candidate != from && sA.contains(from)) {
            return candidate;
          }
        }
      }
    }
    return null;
  }

  private Node2 findNonCrossing(List<Object> sa, List<Object> sb) {
    for (int i = 0; i < sa.size(); i++) {
      Node2 candidate = (Node2) sa.get(i);
      // The first non-group node that is in the old list but not in the new one is returned.
      if (exclusion.isGroupNode(candidate) || sb.contains(candidate)) {
        continue;
      }
      return candidate;
    }
    return null;
  }
}
