package app.graph.labels;

/**
 * Declares only getters, so this interface offers no way to change the values.
 */
public interface MarkerStyle {

  boolean getExternalCandidate();

  double getEdgeOverlapPenalty();

  double getNodeOverlapPenalty();

  double getProfit();
}
