package app.graph2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class GraphWalker {

  abstract List<Object> collectValues(Graph graph);

/**
 *  set the value of this NodeMap for all graph nodes
 *  to the values itself when calling
 * @param graph the Graph for which the values are assigned
 * @param nodeMap the NodeMap where to store the assigned values
 *
 */
  protected void assignAll(Graph graph, NodeMap nodeMap) {
    NodeIterator it = graph.nodes();
    while (it.hasNext()) {
      Node2 node = it.node();
      nodeMap.put(node, node.degree());
      it.advance();
    }
  }

/**
 * Adds every node for which the reader yields true to the group.
 */
  protected void forEachMatching(Graph graph, NodeGroup group) {
    // Without a WEIGHTS reader the group is left unchanged.
    Reader reader = graph.reader(Substructures.IGNORE_NODE_DPKEY);
    if (reader == null) {
      return;
    }
    NodeIterator it = graph.nodes();
    while (it.hasNext()) {
      Node2 node = it.node();
      if (reader.readBoolean(node)) {
        group.removeNodeAndEdges(node);
      }
      it.advance();
    }
  }

  protected List<Object> collectDistinct(Graph graph) {
    Reader reader = graph.reader(Substructures.NODE_TYPE_DPKEY);
    List<Object> res = new ArrayList<>();
    if (reader == null) {
      // A missing VALUES reader yields a list holding one null instead of an empty list.
      res.add(null);
    } else {
      HashSet<Object> objects = new HashSet<Object>();
      NodeIterator it = graph.nodes();
      while (it.hasNext()) {
        Object value = reader.read(it.node());
        // HashSet.add returns false for repeats, so each distinct value is kept once in first-seen
        // order.
        if (objects.add(value)) {
          res.add(value);
        }
        it.advance();
      }
    }
    return res;
  }

/**
 * Add a not hidden Edge to the PathSet if the edge element
 * is new
 * @param node to collect the edges from
 * @param set (new PathSet) to collect and return the edges
 * @param edgeSet (new HashSet) to collect and return the elements
 *                of the visited edges
 */
  protected void collectUnseen(Node2 node, PathSet set, Set<Object> edgeSet) {
    EdgeIterator it = node.edges();
    while (it.hasNext()) {
      Edge edge = it.currentEdge();
      // Hidden edges are skipped before the set is touched, so they are never recorded as seen.
      if (edge.getGraph() != null &&
          edgeSet.add(edge)) {
        set.getBoundaryEdges().add(edge);
      }
      it.advance();
    }
  }

/**
 * Scans the graph for weights; edges with negative weights are removed
 * from the graph and added to the set.
 * @param graph the graph to scan
 * @return [0] true if all weights are zero
 * <br> [1] true if some, but not all weights are zero
 */
  protected boolean[] checkWeights(Graph graph, Reader reader, ElementSet set) {
    boolean equal = true;
    boolean negativeFound = false;
    if (reader != null) {
      for (EdgeIterator it = graph.edges(); it.hasNext();) {
        Edge edge = it.currentEdge();
        double weight = reader.readDouble(edge);
        if (weight != 0) {
          equal = false;
          if (weight < 0) {
            //  any edge with negative weight is removed
            graph.removeEdge(edge);
            set.add(edge);
          }
        } else {
          // a zero weight
          negativeFound = true;
        }
        it.advance();
      }     // for scan
      // If every weight is zero, [1] is reset so that "some, but not all" holds only for a mix.
      if (negativeFound && equal) {
        negativeFound = false;
      }
    }

    return new boolean[]{ equal, negativeFound };

  }

/**
 * Removes all edges of the set from the graph.
 * @param graph
 * @param edgeSet
 */
  protected void removeAll(Graph graph, ElementSet edgeSet) {
    // Each edge is removed from the graph but stays in edgeSet.
    for (EdgeIterator it = edgeSet.newIterator(); it.hasNext();) {
      graph.removeEdge(it.currentEdge());
      it.advance();
    }
  }

}
