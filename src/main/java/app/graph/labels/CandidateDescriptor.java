package app.graph.labels;

/**
 * Describes how good a label candidate is for automatic label placement: whether it lies outside
 * its owner, the penalties for overlapping edges and nodes, and its profit. Label models hand it
 * out through their lookup ({@link LabelModel#getVisibility}).
 *
 * @see LabelCandidateDescriptor
 */
public interface CandidateDescriptor {

  /**
   * True when the candidate lies outside its owner; the getters below weigh it against other
   * candidates.
   */
  boolean getExternalCandidate();

  double getEdgeOverlapPenalty();

  double getNodeOverlapPenalty();

  double getProfit();
}
