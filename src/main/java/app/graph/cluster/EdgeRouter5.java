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

  /**
   * Both flag sets are read before any write, so edge may sit in siblings without changing
   * mid-loop. With no opposite, the opposite's flags count as false. An empty siblings array
   * changes nothing.
   */
  @Override
  public void applyFlags(Edge edge, Edge[] siblings) {
    boolean sourceFlag = sourceFlags.getFlag(edge);
    boolean targetFlag = targetFlags.getFlag(edge);
    boolean bendFlag = bendFlags.getFlag(edge);
    boolean markFlag = markFlags.getFlag(edge);
    boolean reverseFlag = reverseFlags.getFlag(edge);
    Edge opposite = util.oppositeOf(edge);
    boolean os = opposite != null && sourceFlags.getFlag(opposite);
    boolean ot = opposite != null && targetFlags.getFlag(opposite);
    boolean om = opposite != null && markFlags.getFlag(opposite);
    boolean or = opposite != null && reverseFlags.getFlag(opposite);
    for (int i = 0; i < siblings.length; i++) {
      Edge e = siblings[i];
      Edge eOpp = util.oppositeOf(e);
      sourceFlags.setFlag(e, sourceFlag);
      sourceFlags.setFlag(eOpp, os);
      markFlags.setFlag(e, markFlag);
      markFlags.setFlag(eOpp, om);
      targetFlags.setFlag(e, targetFlag);
      targetFlags.setFlag(eOpp, ot);
      reverseFlags.setFlag(e, reverseFlag);
      reverseFlags.setFlag(eOpp, or);
      // The bend flag is shared by both directions: the opposite gets edge's own value, not its
      // opposite's.
      bendFlags.setFlag(e, bendFlag);
      bendFlags.setFlag(eOpp, bendFlag);
    }
  }

  /**
   * Mirror of applyFlags. siblings must hold at least one edge, and only siblings[0] and its
   * opposite are read. Their values go to edge and to edge's opposite.
   */
  @Override
  public void applyFlagsReversed(Edge[] siblings, Edge edge) {
    boolean sourceFlag = sourceFlags.getFlag(siblings[0]);
    boolean bendFlag = bendFlags.getFlag(siblings[0]);
    boolean markFlag = markFlags.getFlag(siblings[0]);
    boolean targetMark = targetFlags.getFlag(siblings[0]);
    boolean reverseMark = reverseFlags.getFlag(siblings[0]);
    Edge opposite = util.oppositeOf(siblings[0]);
    boolean os = sourceFlags.getFlag(opposite);
    boolean om = markFlags.getFlag(opposite);
    boolean ot = targetFlags.getFlag(opposite);
    boolean or = reverseFlags.getFlag(opposite);
    Edge eOpp = util.oppositeOf(edge);
    sourceFlags.setFlag(edge, sourceFlag);
    sourceFlags.setFlag(eOpp, os);
    targetFlags.setFlag(edge, targetMark);
    targetFlags.setFlag(eOpp, ot);
    markFlags.setFlag(edge, markFlag);
    markFlags.setFlag(eOpp, om);
    bendFlags.setFlag(edge, bendFlag);
    bendFlags.setFlag(eOpp, bendFlag);
    reverseFlags.setFlag(edge, reverseMark);
    reverseFlags.setFlag(eOpp, or);
  }

  @Override
  public void placeLabels(Edge e, PathCandidate[] primary,
      PathCandidate[] secondary) {
  }

  @Override
  public void placeLabelsAt(Edge e, PathCandidate[] primary,
      PathCandidate[] secondary) {
  }
}
