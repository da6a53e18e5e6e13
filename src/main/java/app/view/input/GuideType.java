package app.view.input;

import app.view.Anchor;

/**
 * The kinds of distance guides between two nodes that ConnectorRouter draws, named by where the
 * moved node lies and what is measured; each is the key of the snap line that makes the guide.
 */
final class GuideType {
  /** The moved node lies between the two nodes with equal gaps to their bounds. */
  static final Anchor GAPS_INSIDE = Candidate.centerBetweenBoundsKey;
  /** The moved node's center lies midway between the two nodes' centers. */
  static final Anchor CENTERS_INSIDE = Candidate.centerBetweenCentersKey;
  /** The moved node lies beside the two nodes at the gap between their bounds. */
  static final Anchor GAPS_OUTSIDE = Candidate.equalDistanceBetweenBoundsKey;
  /** The moved node's center lies beside the two nodes at the distance between their centers. */
  static final Anchor CENTERS_OUTSIDE = Candidate.equalDistanceBetweenCentersKey;

  /**
   * Never instantiated. Each constant is the same key object as its Candidate field, so a snap
   * line's key matches either one by identity.
   */
  private GuideType() {
  }
}
