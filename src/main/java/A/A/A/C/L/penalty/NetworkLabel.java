/*
 * Holds the data gathered for one node and one target value inside an element set during path
 * search. The constructor scans each edge of the set once. It flags an edge as a forward label
 * when it leaves the node and its value at that end equals the target, and as a backward label
 * when it enters the node with that value at its end. It then sets the matched engine value to
 * null. Beside these flags, it holds a parent node, an edge, an expansion path and a map of
 * buckets per edge that is created on first use.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.Factory;

/**
 * Stores the labels, parent, edge and path for a node and target within
 * an edge set.
 */
class NetworkLabel {
  private final Node2 node;
  private final ElementSet network;
  private final Object target;
  private Node2 parent;
  private Edge edge;
  /**
   * Stored as given; it is exposed through isForward and not read by the constructor.
   */
  private boolean forward;
  /**
   * Chooses which engine value the scan compares: the secondary one when true, the primary one
   * when false.
   */
  private boolean reverse;
  private EdgeMap forwardLabels;
  private EdgeMap backwardLabels;

  private EdgeMap labelMap;

  private Expansion path;

  NetworkLabel(Node2 node, ElementSet network, boolean forward,
      boolean reverse, Object target, Engine engine) {
    this.node = node;
    this.target = target;
    this.network = network;
    this.forward = forward;
    this.reverse = reverse;

    forwardLabels = Factory.createSourceProperty();
    backwardLabels = Factory.createSourceProperty();

    // Collect edges with targets.
    EdgeIterator edgeIt = network.newIterator();
    // The target must be non-null if any edge is examined, because target.equals is called on it.
    while (edgeIt.ok()) {
      Edge edge = edgeIt.currentEdge();
      // Edges leaving the node are compared with the value read with flag true.
      if (edge.getSource() == node && ((reverse && target.equals(engine.getSecondaryValue(edge, true)))
          || (!reverse && target.equals(engine.getValue(edge, true))))) {
        forwardLabels.setBool(edge, true);
        if (reverse) {
          // Matched values are set to null through the engine, so a later scan against the same
          // target reads null at this end instead.
          engine.setSecondaryValue(edge, null, true);
        } else {
          engine.setValue(edge, null, true);
        }
      }

      // This test is independent of the one above, so a self-loop on the node can get both a
      // forward and a backward label.
      if (edge.getTarget() == node && ((reverse && target.equals(engine.getSecondaryValue(edge, false)))
          || (!reverse && target.equals(engine.getValue(edge, false))))) {
        backwardLabels.setBool(edge, true);
        if (reverse) {
          engine.setSecondaryValue(edge, null, false);
        } else {
          engine.setValue(edge, null, false);
        }
      }
      edgeIt.next();
    }
  }

  Object getTarget() {
    return target;
  }

  boolean isReverse() {
    return reverse;
  }

  /**
   * Labeled node.
   */
  Node2 getNode() {
    return node;
  }

  ElementSet getNetwork() {
    return network;
  }

  boolean hasForwardLabel(Edge e) {
    return forwardLabels.getBool(e);
  }

  boolean hasBackwardLabel(Edge e) {
    return backwardLabels.getBool(e);
  }

  /**
   * Exchanges the two flags of one edge: forward true and backward false become forward false and
   * backward true.
   */
  void swapLabels(Edge e) {
    boolean fwd = forwardLabels.getBool(e);
    boolean back = backwardLabels.getBool(e);
    backwardLabels.setBool(e, fwd);
    forwardLabels.setBool(e, back);
  }

  /**
   * Getter for the parent node of the labeled node.
   */
  Node2 getParent() {
    return parent;
  }

  boolean hasParent() {
    return parent != null;
  }

  void setParent(Node2 u) {
    parent = u;
  }

  Edge getEdge() {
    return edge;
  }

  void setEdge(Edge e) {
    edge = e;
  }

  boolean isForward() {
    return forward;
  }

  /**
   * Stores a label for the edge, creating the map on first use.
   */
  void putLabel(Edge e, Bucket label) {
    if (labelMap == null) {
      labelMap = Factory.createSourceProperty();
    }
    labelMap.set(e, label);
  }

  /**
   * Retrieves the label.
   */
  Bucket getLabel(Edge e) {
    // Returns null for every edge until putLabel has created the map.
    if (labelMap != null) {
      return (Bucket) labelMap.get(e);
    }
    return null;
  }

  void setPath(Expansion path) {
    this.path = path;
  }

  Expansion getPath() {
    return path;
  }
}
