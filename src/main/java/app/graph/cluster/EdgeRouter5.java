/*
 * Copies five boolean edge flags from one edge to others, each time also handling the reverse edge
 * given by the diagram. applyFlags spreads one edge's flags to every sibling, and
 * applyFlagsReversed copies the first sibling's flags onto one edge. Both write the source's
 * reverse flags to the target's reverse, except the bend flag, which is shared by both directions.
 * The two label placement methods do nothing.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeMap;

/**
 * Copies the edge flags of a reference edge and its opposite to other edges
 * and their opposites.
 */
class EdgeRouter5 implements EdgeRouting {

  private EdgeMap sourceFlags;
  private EdgeMap targetFlags;
  private EdgeMap bendFlags;
  private EdgeMap markFlags;
  private EdgeMap reverseFlags;
  private Diagram util;

  public EdgeRouter5(Diagram util, EdgeMap sourceFlags, EdgeMap targetFlags,
      EdgeMap bendFlags, EdgeMap markFlags, EdgeMap reverseFlags) {
    this.sourceFlags = sourceFlags;
    this.targetFlags = targetFlags;
    this.bendFlags = bendFlags;
    this.markFlags = markFlags;
    this.reverseFlags = reverseFlags;
    this.util = util;
  }

  @Override
  public void applyFlags(Edge edge, Edge[] siblings) {
    boolean sourceFlag = sourceFlags.readBoolean(edge);
    boolean targetFlag = targetFlags.readBoolean(edge);
    boolean bendFlag = bendFlags.readBoolean(edge);
    boolean markFlag = markFlags.readBoolean(edge);
    boolean reverseFlag = reverseFlags.readBoolean(edge);
    Edge opposite = util.getReverse(edge);
    // With no reverse edge, the flags written to each sibling's reverse are false.
    boolean os = opposite != null && sourceFlags.readBoolean(opposite);
    boolean ot = opposite != null && targetFlags.readBoolean(opposite);
    boolean om = opposite != null && markFlags.readBoolean(opposite);
    boolean or = opposite != null && reverseFlags.readBoolean(opposite);
    for (int i = 0; i < siblings.length; i++) {
      Edge e = siblings[i];
      Edge eOpp = util.getReverse(e);
      sourceFlags.set(e, sourceFlag);
      sourceFlags.set(eOpp, os);
      markFlags.set(e, markFlag);
      markFlags.set(eOpp, om);
      targetFlags.set(e, targetFlag);
      targetFlags.set(eOpp, ot);
      reverseFlags.set(e, reverseFlag);
      reverseFlags.set(eOpp, or);
      // The bend flag comes only from the reference edge and goes to both the sibling and its
      // reverse.
      bendFlags.set(e, bendFlag);
      bendFlags.set(eOpp, bendFlag);
    }
  }

  @Override
  public void applyFlagsReversed(Edge[] siblings, Edge edge) {
    // Only siblings[0] is read, so the array must hold at least one edge; any further siblings are
    // ignored.
    boolean sourceFlag = sourceFlags.readBoolean(siblings[0]);
    boolean bendFlag = bendFlags.readBoolean(siblings[0]);
    boolean markFlag = markFlags.readBoolean(siblings[0]);
    boolean targetMark = targetFlags.readBoolean(siblings[0]);
    boolean reverseMark = reverseFlags.readBoolean(siblings[0]);
    Edge opposite = util.getReverse(siblings[0]);
    boolean os = sourceFlags.readBoolean(opposite);
    boolean om = markFlags.readBoolean(opposite);
    boolean ot = targetFlags.readBoolean(opposite);
    boolean or = reverseFlags.readBoolean(opposite);
    Edge eOpp = util.getReverse(edge);
    sourceFlags.set(edge, sourceFlag);
    sourceFlags.set(eOpp, os);
    targetFlags.set(edge, targetMark);
    targetFlags.set(eOpp, ot);
    markFlags.set(edge, markFlag);
    markFlags.set(eOpp, om);
    bendFlags.set(edge, bendFlag);
    bendFlags.set(eOpp, bendFlag);
    reverseFlags.set(edge, reverseMark);
    reverseFlags.set(eOpp, or);
  }

  /**
   * Both label methods have empty bodies, so this routing changes no labels.
   */
  @Override
  public void placeLabels(Edge e, PathCandidate[] primary,
      PathCandidate[] secondary) {
  }

  @Override
  public void placeLabelsAt(Edge e, PathCandidate[] primary,
      PathCandidate[] secondary) {
  }
}
