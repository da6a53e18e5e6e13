/*
 * Finds degree-2 nodes that link the same two end nodes and turns each such bundle into a layout
 * task. collectRows groups candidates under an EdgePair key of ends, node data and direction,
 * keeps buckets with at least stageIndex nodes, and builds a CurvedEdge or LabelLayouter from
 * them. It also installs a WeightProvider for WEIGHT_KEY that prefers the graph's existing values
 * and otherwise reads the EdgeMap the tasks fill. collectRows stores the graph and readers that
 * findEdgePair and finish use, so it has to run before them.
 */
package app.layout2;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.layout.CollisionIndex;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class EdgeLayoutBuilder extends LayoutStage {
  /**
   * A key whose value from owner.lengths is null falls through to the fallback map, so values
   * already in the graph win over ones the tasks compute.
   */
  private static final class WeightProvider extends DefaultReader {
    private final EdgeLayoutBuilder owner;
    private final EdgeMap fallback;

    public WeightProvider(EdgeLayoutBuilder owner, EdgeMap fallback) {
      this.owner = owner;
      this.fallback = fallback;
    }

    @Override
    public double readDouble(Object key) {
      if (owner.lengths != null && owner.lengths.read(key) != null) {
        return owner.lengths.readDouble(key);
      }
      return fallback.readDouble(key);
    }

    @Override
    public Object read(Object key) {
      if (owner.lengths != null && owner.lengths.read(key) != null) {
        return owner.lengths.read(key);
      }
      return fallback.read(key);
    }
  }

  /**
   * Edge weights; a non-zero weight marks an edge as constrained in findEdgePair, and null treats
   * every edge as unconstrained.
   */
  private Reader constraints;
  /**
   * The WEIGHT_KEY provider the graph had before collectRows replaced it; finish puts it back, or
   * removes the key when there was none.
   */
  private Reader lengths;
  private Graph context;

  EdgeLayoutBuilder(Attribute attribute, NodeMap builder) {
    super(attribute, builder);
    // stageIndex is the minimum bucket size; a value below 3 also turns on the check against
    // already grouped degree-2 ends.
    stageIndex = attribute.getMinGroupSize();
  }

  @Override
  public void finish() {
    int[] flags = Guard.getGuard();
    if (lengths != null) {
      context.addDataProvider(Attribute.WEIGHT_KEY, lengths);
      if (flags == null) {
        context.removeDataProvider(Attribute.WEIGHT_KEY);
      }
    } else {
      context.removeDataProvider(Attribute.WEIGHT_KEY);
    }
    super.finish();
  }

  @Override
  protected Object valueOrSentinel(Node2 n) {
    // Returning NO_VALUE when disabled gives every node the same data, so pairs differ only by
    // ends and direction.
    if (!config.isEnabled()) return NO_VALUE;
    return super.valueOrSentinel(n);
  }

  @Override
  List<Object> collectRows(Graph graph) {
    this.context = graph;
    constraints = graph.getReader(Attribute.WEIGHT);
    lengths = graph.getReader(Attribute.WEIGHT_KEY);
    int[] flags = Guard.getGuard();
    EdgeMap assignments = Factory.createSourceProperty();
    // This provider stands in for the graph's WEIGHT_KEY entry until finish.
    graph.addDataProvider(Attribute.WEIGHT_KEY,
        new WeightProvider(this, assignments));

    List<Object> result = new ArrayList<Object>();
    NodeMap partition = Factory.createSourceReadable();
    NodeList2[] buckets = collectEdges(graph, partition);
    byte style = (byte) config.getPlacementMode().getValue();

    for (int i = 0; i < buckets.length; i++) {
      NodeList2 curveNodes = buckets[i];
      EdgePair pair = (EdgePair) partition.read(curveNodes.first());
      NodePairLayout task;
      // Example: a 3-node bucket in RADIAL mode still gets a CurvedEdge, while a 5-node bucket in
      // RADIAL mode gets a LabelLayouter with positionEdges true.
      if (style == (byte) PlacementMode.STRAIGHT_LINE.getValue() ||
          curveNodes.size() < 4) {
        task = new CurvedEdge(pair.first, pair.second, curveNodes,
                              graph, config, assignments);
      } else {
        boolean positionEdges = style == (byte) PlacementMode.RADIAL.getValue();
        task = new LabelLayouter(pair.first, pair.second, curveNodes,
                                 graph, config, assignments, positionEdges,
                                 pair.isFlagged());
      }
      result.add(task);
      if (flags == null) break;
    }
    return result;
  }

  private static class EdgePair {
    final Node2 first;
    final Node2 second;
    final boolean radial;
    private final Object data;
    private boolean flagged;

    EdgePair(Node2 a, Node2 b, Object data, boolean radial) {
      // constrained pairs keep their direction, others are ordered by node index
      boolean swap = radial || a.getIndex() < b.getIndex();
      first = swap ? a : b;
      second = swap ? b : a;
      this.data = data;
      this.radial = radial;
    }

    boolean isFlagged() {
      return flagged;
    }

    void setFlagged(boolean f) {
      flagged = f;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      EdgePair edgePair = (EdgePair) o;
      // data is part of equality and hash, so the same ends with different node data form separate
      // buckets.
      if (radial != edgePair.radial) return false;
      if (!first.equals(edgePair.first)) return false;
      if (!second.equals(edgePair.second)) return false;
      if (!data.equals(edgePair.data)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = first.hashCode();
      result = 31 * result + second.hashCode();
      result = 31 * result + (data != null ? data.hashCode() : 0);
      result = 31 * result + (radial ? 1 : 0);
      return result;
    }
  }

  private EdgePair findEdgePair(Node2 node, Node2 a, Node2 b, HashSet set) {
    // A node whose two neighbors are one and the same node yields no pair.
    if (a == b) return null;
    // With stageIndex below 3, an end of degree 2 that has already been grouped is not accepted as
    // an end.
    if (stageIndex < 3 && set != null) {
      if ((a.degree() == 2 && set.contains(a)) ||
          (b.degree() == 2 && set.contains(b))) {
        return null;
      }
    }
    Edge e1 = node.findEntry(a);
    boolean f1 = constraints != null && constraints.readDouble(e1) != 0d;
    Edge e2 = node.findEntry(b);
    boolean f2 = constraints != null && constraints.readDouble(e2) != 0d;
    Object data = valueOrSentinel(node);
    if (!f1 && !f2) {
      return new EdgePair(a, b, data, false);
    }
    // Both constrained counts only as a directed path through node: a→node→b gives pair (a,b),
    // node→a with b→node gives (b,a), both radial; mixed constraints or two edges in the same
    // direction give null.
    if (f1 && f2) {
      if (e1.getTargetNode() == node && e2.getSourceNode() == node) {
        return new EdgePair(e1.getSourceNode(), e2.getTargetNode(), data, true);
      }
      if (e1.getSourceNode() == node && e2.getTargetNode() == node) {
        return new EdgePair(e2.getSourceNode(), e1.getTargetNode(), data, true);
      }
    }
    return null;
  }

  private NodeList2[] collectEdges(Graph graph, NodeMap assignments) {
    CollisionIndex detector = new CollisionIndex(graph);
    Guard boundaryGuard = new Guard();
    int[] flags = Guard.getGuard();
    HashMap accumulator = new HashMap();
    // The set of grouped nodes is only consulted when stageIndex is below 3.
    HashSet seen = stageIndex < 3 ? new HashSet() : null;

    for (NodeIterator ni = graph.nodeIterator(); ni.hasMore(); ) {
      Node2 node = ni.node();
      // Candidates have degree 2, are not on a self-loop, and are not group nodes of the collision
      // index.
      if (shouldPlace(node) && node.degree() == 2 &&
          !node.headCursor().currentEdge().isLoop() &&
          !detector.isGroupNode(node)) {
        // curve holds the nodes reached from node's edges; its first and last are taken as the
        // pair's ends.
        NodeList2 curve = new NodeList2(node.mergedCursorView());
        Node2 a = curve.first();
        Node2 b = curve.last();
        Object region = detector.getParent(node);
        EdgePair edgePair = findEdgePair(node, a, b, seen);
        // A node is also skipped when node and both ends do not share one parent in the collision
        // index, or when sameConnector fails for either end.
        if (edgePair == null || region != detector.getParent(a) ||
            region != detector.getParent(b) || !sameConnector(node, a) ||
            !sameConnector(node, b)) {
          ni.advance(); if (flags == null) break; continue;
        }
        pairing: {
          // A known pair gets the node appended to its list; a new pair gets a fresh list and is
          // recorded in boundaryGuard, whose entries become the buckets.
          if (accumulator.containsKey(edgePair)) {
            ((NodeList2) accumulator.get(edgePair)).add(node);
            if (flags != null) break pairing;
          }
          accumulator.put(edgePair, new NodeList2(node));
          boundaryGuard.add(edgePair);
        }
        // collectRows later reads a bucket's pair back from this map through the bucket's first
        // node.
        assignments.set(node, edgePair);
        if (seen != null) seen.add(node);
      }
      ni.advance(); if (flags == null) break;
    }

    int bucketCount;
    Iterator sizes = boundaryGuard.iterator();
    while (true) {
      if (sizes.hasNext()) {
        bucketCount = ((NodeList2) accumulator.get(sizes.next())).size();
        if (flags == null) break;
        // Buckets smaller than stageIndex are dropped, and bucketCount becomes the number left.
        if (bucketCount < stageIndex) {
          // Example: stageIndex 2 and bucket sizes 1, 3 and 2 remove only the size-1 bucket,
          // leaving bucketCount 2.
          sizes.remove();
        }
        continue;
      }
      bucketCount = boundaryGuard.size();
      break;
    }

    NodeList2[] buckets = new NodeList2[bucketCount];
    int pos = 0;
    HashMap flaggedPairs = new HashMap();
    boolean warnBalloon = false;
    for (Iterator it = boundaryGuard.iterator(); it.hasNext(); ) {
      EdgePair pair = (EdgePair) it.next();
      // Using NO_VALUE as data makes pairs with the same ends and radial flag but different data
      // share one key; warnBalloon records that such a clash occurred.
      EdgePair key = new EdgePair(pair.first, pair.second, NO_VALUE, pair.radial);
      if (flaggedPairs.containsKey(key)) {
        ((ArrayList) flaggedPairs.get(key)).add(pair);
        warnBalloon = true;
      } else {
        ArrayList list = new ArrayList();
        list.add(pair);
        flaggedPairs.put(key, list);
      }
      buckets[pos++] = (NodeList2) accumulator.get(pair);
      if (flags == null) break;
    }

    if (warnBalloon) {
      for (Iterator it = flaggedPairs.keySet().iterator(); it.hasNext(); ) {
        ArrayList list = (ArrayList) flaggedPairs.get(it.next());
        // Pairs in a clashing group are flagged, and LabelLayouter receives that flag through
        // isFlagged.
        if (list.size() > 1) {
          for (int m = 0; m < list.size(); m++) {
            ((EdgePair) list.get(m)).setFlagged(true); if (flags == null) break;
          }
        }
        if (flags == null) break;
      }
    }

    // The collision index is disposed only after the last parent and group-node lookup.
    detector.dispose();
    return buckets;
  }
}
