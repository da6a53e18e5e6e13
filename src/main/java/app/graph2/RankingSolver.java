/*
 * Groups nodes by label propagation: each node starts in its own state, or in one state shared per
 * non-negative group id, and rounds of moves hand each node one of the states most heavily
 * supported among its allowed neighbours. Rounds stop at the limit, once every node already holds
 * a best-supported state, or when the CachedState reports stopped; the seeded SafeRandom fixes
 * shuffles and tie-breaks for a given input. assignComponents then numbers the distinct states,
 * optionally writes each node's result, and returns the count. Node and edge arrays are indexed by
 * getIndex, so indices must run from 0 below the counts.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class RankingSolver {
  /**
   * Round limit used by both rank overloads.
   */
  static final int DEFAULT_LIMIT = 100;

  private static final long DEFAULT_SEED = 42;

  private RankingSolver() {
  }

  public static final int rank(final Graph graph) {
    // Every node starts alone with unit weights; the return value is the number of groups found.
    return rankWithIterations(graph, null, null, null, null, null, DEFAULT_LIMIT);
  }

  public static final int rank(final Graph graph, final Reader groups, final NodeMap getResult) {
    return rankWithIterations(graph, groups, null, null, null, getResult, DEFAULT_LIMIT);
  }

  public static final int rankWithIterations(final Graph graph,
      final Reader groups,
      final Reader nodeWeight,
      final Reader edgeBase,
      final Reader edgeWeight,
      final NodeMap getResult,
      final int limit) {
    final NodeState[] states = new NodeState[graph.nodeCount()];
    HashMap<Object, NodeState> statesMap = new HashMap<Object, NodeState>();
    final Node2[] source = graph.getNodeArray();
    final double[] nodeWeights = new double[source.length];
    for (int i = 0; i < source.length; i ++) {
      final Node2 next = source[i];
      nodeWeights[next.getIndex()] = nodeWeight == null ? 1.0 : nodeWeight.readDouble(next);
      if (groups == null) {
        states[next.getIndex()] = new NodeState(next.getIndex());
      } else {
        final int group = groups.readInt(next);
        // Nodes with a negative group id start with no state, but they can still take one from a
        // neighbour during rounds.
        if (group >= 0) {
          states[next.getIndex()] = getOrCreateState(group, statesMap);
        }
      }
    }
    // Without edge weights, labels pass along every edge in both directions; see isEdgeAllowed.
    double[] edgeWeights = edgeWeight == null ? null : new double[graph.edgeCount()];
    final double[] edgeBases = new double[graph.edgeCount()];
    EdgeIterator next = graph.edges();
    while (next.hasMore()) {
      final Edge current = next.currentEdge();
      final int index = current.getIndex();
      edgeBases[index] = edgeBase == null ? 1.0 : edgeBase.readDouble(current);
      if (edgeWeights != null) {
        edgeWeights[index] = edgeWeight.readDouble(current);
      }
      next.advance();
    }
    int iteration = 0;
    final SafeRandom random = new SafeRandom(DEFAULT_SEED);
    final CachedState state = CachedState.of(graph);
    // Each round moves every node, in random order, to one of the best supported states of its neighbours.
    while (iteration < limit && !hasConsistentSupport(graph, states, nodeWeights, edgeBases,
        edgeWeights) && !state.isStopped()) {
      random.shuffle(source);
      // States change in place, so nodes later in the shuffled order already see this round's
      // moves.
      for (int i = 0; i < source.length; i ++) {
        final Node2 node = source[i];
        final NodeState newState = pickCandidate(node, states, nodeWeights, edgeBases, edgeWeights,
            random);
        // null means no allowed neighbour has a state, and the node keeps what it had.
        if (newState != null) {
          states[node.getIndex()] = newState;
        }
      }
      iteration ++;
    }
    final boolean useIndex = groups == null;
    return assignComponents(graph, states, getResult, useIndex);
  }

  private static NodeState getOrCreateState(final int group,
      final Map<Object, NodeState> statesMap) {
    // Group ids are boxed into the map key, so nodes with equal ids share one NodeState.
    NodeState state = statesMap.get(group);
    if (state == null) {
      statesMap.put(group, state = new NodeState(group));
    }
    return state;
  }

  private static int assignComponents(final Graph graph,
      final NodeState[] states,
      final NodeMap getResult,
      final boolean useIndex) {
    HashSet<Integer> groups = new HashSet<Integer>();
    int index = 0;
    NodeIterator next = graph.nodes();
    while (next.hasMore()) {
      final Node2 node = next.current2();
      final NodeState current = states[node.getIndex()];
      // Components are numbered by first appearance in node iteration order: states 7, 7, 3 give
      // 0, 0, 1 and a return of 2.
      if (current != null && groups.add(current.index)) {
        current.component = index ++;
      }
      // Without groups the component number is written, otherwise the group id; nodes without a
      // state get -1.
      if (getResult != null)
        if (current == null)
          getResult.set(node, -1);
        else
          getResult.set(node, useIndex ? current.component : current.index);
      next.advance();
    }
    return groups.size();
  }

  private static boolean hasConsistentSupport(final Graph graph, final NodeState[] states,
      final double[] nodeWeights, final double[] edgeBases, final double[] edgeWeights) {
    NodeIterator next = graph.nodes();
    while (next.hasMore()) {
      if (! isSupported(next.current2(), states, nodeWeights, edgeBases, edgeWeights))
        return false;
      next.advance();
    }
    return true;
  }

  private static boolean isSupported(final Node2 node, final NodeState[] states,
      final double[] nodeWeights, final double[] edgeBases, final double[] edgeWeights) {
    // A node with no edges counts as settled.
    if (node.getTotalSize() == 0)
      return true;
    final List<Object> candidates = collectCandidates(node, states, nodeWeights, edgeBases,
        edgeWeights);
    final NodeState current = states[node.getIndex()];
    // A node without a state is settled only while no neighbour offers a state.
    if (current == null)
      return isNullOrEmpty(candidates);
    return isNullOrEmpty(candidates) || candidates.contains(current);
  }

  private static boolean isEdgeAllowed(final Edge edge, final Node2 node,
      final double[] edgeWeights) {
    if (edgeWeights == null)
      return true;
    final double weight = edgeWeights[edge.getIndex()];
    if (weight == 0)
      return true;
    // Zero weight lets a label pass both ways; a positive weight lets the target read the source,
    // and a negative one lets the source read the target.
    return weight < 0 && edge.getSource() == node || weight > 0 && edge.getTarget() == node;
  }

  private static List<Object> collectCandidates(final Node2 node, final NodeState[] states,
      final double[] nodeWeights, final double[] edgeBases, final double[] edgeWeights) {
    double best = 0.0;
    @SuppressWarnings({
        "unchecked", "rawtypes" })
    final ArrayList candidates = new ArrayList();
    EdgeIterator next = node.headCursor();
    while (next.hasMore()) {
      final Edge edge = next.currentEdge();
      if (isEdgeAllowed(edge, node, edgeWeights)) {
        final Node2 other = edge.opposite(node);
        final NodeState state = states[other.getIndex()];
        if (state != null) {
          // Scores live on shared NodeState objects and are zero between calls, so a zero score
          // marks the first sighting of a state in this call.
          if (state.score == 0) {
            candidates.add(state);
          }
          // Each neighbour adds its node weight times the edge base to its state: neighbours A
          // (1), A (1) and B (2) tie at 2, and both states are returned.
          final double tmp = nodeWeights[other.getIndex()] * edgeBases[edge.getIndex()];
          state.score += tmp;
          best = Math.max(best, state.score);
        }
      }
      next.advance();
    }
    if (best > 0 || ! candidates.isEmpty()) {
      final ArrayList<Object> selected = new ArrayList<Object>();
      for (final Iterator<NodeState> states2 = candidates.iterator(); states2.hasNext();) {
        final NodeState state = states2.next();
        if (best == state.score) {
          selected.add(state);
        }
        // Resetting every score here keeps the zero-between-calls rule that the first-sighting
        // test depends on.
        state.score = 0.0;
      }
      return selected;
    }
    // Reached only when no allowed neighbour has a state.
    return null;
  }

  private static boolean isNullOrEmpty(final List<Object> collected) {
    return collected == null || collected.isEmpty();
  }

  private static NodeState pickCandidate(final Node2 node, final NodeState[] states,
      final double[] nodeWeights, final double[] edgeBases, final double[] edgeWeights,
      final SafeRandom random) {
    final List<Object> collected = collectCandidates(node, states, nodeWeights, edgeBases,
        edgeWeights);
    // Ties among the best states are broken uniformly with the seeded random.
    return isNullOrEmpty(collected) ? null
        : (NodeState) collected.get(random.nextInt(collected.size()));
  }

  private static class NodeState {
    final int index;

    /**
     * Stays -1 until assignComponents numbers this state.
     */
    int component = -1;

    /**
     * Scratch sum used only inside collectCandidates.
     */
    double score;

    NodeState(final int index) {
      this.index = index;
    }
  }
}
