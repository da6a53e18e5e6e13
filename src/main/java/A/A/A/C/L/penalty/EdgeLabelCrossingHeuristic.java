/*
 * Turns edge-label crossing costs stored on search constraints into path penalties and a heuristic
 * bonus. onExit reads the weight from the penalty settings, and every other method uses it.
 * computePenalty and computeEdgeCost sum the constraint's listed label costs times that weight.
 * computeEdgeCost first returns 0 when the two constraints carry the same labels, the labels are
 * ignored by the listener, the single label is the start node's own label, or all labels resolve
 * to the current target. evaluateAll spreads that edge cost over all opening penalties, while
 * computeBonus estimates weight times a listener count for blocked constraints that do not reach
 * the goal.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.SlotNode;
import app.layout.Graph;
import app.layout.SpanProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Search stage that adds costs for paths crossing edge labels.
 */
class EdgeLabelCrossingHeuristic extends SearchStage {

    private double weight;
    private boolean active;

    @Override
    protected void onExit(SearchState state) {
        super.onExit(state);
        // Until onExit runs, weight is 0 and active is false, so every cost method returns 0; a
        // weight of zero or below also disables the stage.
        weight = getState().getConfig().getPenaltySettings().getAccelCost();
        active = weight > 0;
    }


    @Override
    protected double computePenalty(final Expansion expansion) {
        final SlotNode[] locals = getSharedBuffers();
        if (!active) return 0;
        // The list holds Double costs; for example costs [2.0, 0.5] with weight 4 sum to 10.0.
        List penalties = (List) expansion.getConstraint().get(Accumulator.EDGE_LABEL_COSTS);
        if (penalties == null || penalties.size() == 0) return 0;
        double sofar = 0;
        for (Iterator it = penalties.iterator(); it.hasNext();) 
        {
            Object value = it.next();
            sofar += (((Double) value).doubleValue() * weight);
            if(locals!=null)
            {
                return sofar;
            }
        }
        return sofar;
    }

    @Override
    void evaluateAll(Expansion expansion, Constraint endnodes, Domain[] domains, LaneLink[] links, double[] openPenalties, double[] closingBonuses) {
        // The end node constraint supplies the labels and costs, and the expansion's constraint is
        // only compared against it.
        double modify = computeEdgeCost(endnodes, expansion.getConstraint());
        this.recordTotal("punish edge label crossing", modify, false);
        // A cost of 6 sets every slot of openPenalties to 6; a zero cost leaves the array
        // unchanged, and closingBonuses is never written.
        if (modify > 0) {
            Arrays.fill(openPenalties, modify);
        }
    }
    
  /**
   * Heuristic estimate of the edge label crossing cost for the given expansion.
   *
   */
  @Override
  protected double computeBonus(Expansion expansion) 
  {
    SearchState state = getState();
    Listener2 listener = state.getListener();
    double out = 0;
    if (!this.getState().reachesGoal(expansion.getConstraint()) && listener.isBlocked(expansion.getConstraint())) {
      CostWeights weights = state.getConfig().getPenaltySettings();
      // The bonus applies only when weight is at least both the steer cost and the time limit;
      // with weight 5, steer cost 3, limit 4 and a count of 2, out is 10.
      if ((weight >= weights.getSteerCost()) && (weight >= weights.getTimeLimit())) {
        int touched = listener.getCount(expansion.getConstraint());
        out = (weight * touched);
      }
    }
    if (out > 0) this.recordValue("HEUR edge label crossing penalty", out, true);
    return out;
  }      
  private double computeEdgeCost(Constraint line1, Constraint line2) 
  {
      final SlotNode[] locals = getSharedBuffers();
      if (!active) return 0;
      List penalties = (List) line1.get(Accumulator.EDGE_LABEL_COSTS);
      if (penalties == null || penalties.size() == 0) return 0;
      List aedge = (List)line1.get(Accumulator.EDGE_LABELS);
      List bedge = (List)line2.get(Accumulator.EDGE_LABELS);
      // Labels listed in another order still match, so [a, b] against [b, a] costs nothing.
      if ((aedge != null) && (bedge != null) && haveSameElements(aedge, bedge)) return 0;
      boolean handover = this.getState().getListener().isIgnored(aedge);
      if (handover) {   
          return 0;
      }
      PathNode start = this.getState().getStart();
      // The single label is compared by reference with the value wrapped in the start node's
      // payload.
      if ((aedge != null) && 
              (aedge.size() == 1) && 
              (start.getPayload() instanceof EdgeLabelPartitionLayer.WeightedObject) 
              && (aedge.get(0) == ((EdgeLabelPartitionLayer.WeightedObject) start.getPayload()).getValue())) 
      return 0;
      if (isSameTarget(aedge)) {
        return 0;
      }
      
      double acur = 0; 
      for (Iterator it = penalties.iterator(); it.hasNext();) 
      {
          Object value = it.next();
          acur += (((Double) value).doubleValue() * weight);//乘以开销权重
          if(locals!=null)
              break;
      }
      return acur;
  } 
  
  /**
   * Checks whether all given labels belong to nodes that resolve
   * to the same target as the current target edge.
   * 
   * @param potential1 labels to check
   * @return true if ignored
   * 返回true的话就不计算开销了
   */
  private boolean isSameTarget(List<Object> potential1) 
  {
      Engine eng = getContext().getEngine();
      Graph graph = getContext().getGraph();
      final SlotNode[] locals = getSharedBuffers();
      Edge entry = getState().getContext();
      Object origin = eng.getOverride(entry);
      // Without an override distinct from the current edge, no label can share its target, so the
      // cost is kept.
      if ((origin == null) || (origin == entry))  return false; 
      for (Object layer : potential1) {
          boolean isSpan = layer instanceof SpanProvider;
          if(locals!=null)
          {
              return isSpan;
          }
          if (!isSpan) {
              return false;
          }
          // Each label's edge is compared by reference with the override of the current edge.
          if (eng.getOverride(graph.getEdge((SpanProvider) layer)) != origin) {
              return false;
          }
      }
      // An empty label list reaches here and counts as the same target.
      return true;
  }
  
  
  /**
   * Compares non-null lists element
   * by element to find same elements in different order.
   * 
   * @param a list
   * @param b list
   * @return true if same elements are included
   */
  private static boolean haveSameElements(List<Object> a, List<Object> b) 
  {
      final SlotNode[] locals = getSharedBuffers();
      // Lists of different length fail at once, before any sets are built.
      if (a.size() != b.size()) return false;
      HashSet aset = new HashSet(a);
      HashSet bset = new HashSet(b);
      for (Iterator it = aset.iterator(); it.hasNext();) {
          boolean temp = bset.contains(it.next());
          if (!temp) {
              return false;
          }
      }
      return true;
  }
}
