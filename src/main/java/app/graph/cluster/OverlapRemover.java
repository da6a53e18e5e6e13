/*
 * Prepares per-edge and per-node data from a DistanceMatrix and runs CostCalculator.measure on it.
 * For each edge it stores the distance as a delta and the separation as a cost, then optionally
 * relaxes the matrix. Node weights are copied from their primary vertices, penalty costs are set,
 * and after measure the weights are written back to the vertices. Temporary maps are released at
 * the end.
 */
package app.graph.cluster;

import app.graph2.CostCalculator;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;

class OverlapRemover implements LayoutStep {

 /**
  * When true, processGraph skips the Relaxer pass after edge costs and deltas are filled in.
  */
 private boolean suppressFallback = false;

 @Override
 public void apply(LayoutContext graph, DistanceMatrix distMatrix, DistanceMatrix distMatrixCopy) {
  // Both matrices are processed independently, the original first.
  processGraph(distMatrix);
  processGraph(distMatrixCopy);
 }

 public void setSuppressFallback(boolean value) {
  suppressFallback = value;
 }

 public void processGraph(DistanceMatrix adapter) {
  Graph graph = adapter.getGraph();
  int[] flags = Diagram.flags();
  EdgeMap costs = graph.createEdgeMap();
  EdgeMap deltas = graph.createEdgeMap();
  NodeMap weights = graph.createNodeMap();
  NodeMap clusters = graph.createNodeMap();
  NodeIterator dni = graph.nodes();
  while (true) {
   if (dni.hasCurrent()) {
    clusters.set(dni.current2(), new ElementSet());
    dni.next();
    if (flags == null) {
     break;
    }
    if (flags != null) {
     continue;
    }
   }
   EdgeIterator mei = graph.edges();
   while (true) {
    if (mei.hasCurrent()) {
     // The distance is stored through an int cast.
     deltas.set(mei.currentEdge(), (int) adapter
       .distanceOf(mei.currentEdge()));
     costs.set(mei.currentEdge(), adapter.getSeparation(mei
       .currentEdge()));
     mei.next();
     if (flags == null) {
      break;
     }
     if (flags != null) {
      continue;
     }
    }
    if (!suppressFallback) {
     // Relaxation runs after edge data is captured, so deltas and costs hold the values from
     // before it.
     new Relaxer().relaxEdges(adapter);
    }
    break;
   }
   break;
  }

  dni = graph.nodes();
  while (true) {
   if (dni.hasCurrent()) {
    weights.set(dni.current2(), adapter
      .primaryVertexOf(dni.current2()).getWeight());
    dni.next();
    if (flags == null) {
     break;
    }
    if (flags != null) {
     continue;
    }
   }
   dni = graph.nodes();
   break;
  }
  while (true) {
   if (dni.hasCurrent()) {
    Node2 candidate = dni.current2();
    Cluster cluster = adapter.primaryVertexOf(candidate);
    ConnectorPair pair = adapter.edgeOfVertex(cluster);
    if (flags == null) {
     break;
    }
    if (pair != null) {
     if (pair.second == cluster) {
      // When the node's cluster is the pair's second end, the edge found from the first end's
      // start is given a cost of 20000.
      costs.set(candidate.findPrimaryEntry(pair.first.getStart()), 20000);
     }
    }
    dni.next();
    if (flags != null) {
     continue;
    }
   }
   // The largest long value is passed as measure's final argument.
   CostCalculator.measure(graph, weights, costs, deltas,
     9223372036854775807L);
   break;
  }
  dni = graph.nodes();
  while (dni.hasCurrent()) {
   // Weights are read back as ints onto each node's primary vertex, so changes measure made to
   // them reach the clusters.
   adapter.primaryVertexOf(dni.current2())
     .setWeight(weights.readInt(dni.current2()));
   dni.next();
   if (flags == null) {
    return;
   }
   if (flags == null) {
    break;
   }
  }

  graph.disposeNodeMap(weights);
  graph.disposeNodeMap(clusters);
  graph.disposeEdgeMap(costs);
  graph.disposeEdgeMap(deltas);
 }

}
