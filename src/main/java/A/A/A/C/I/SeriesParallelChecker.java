/*
 * Tests whether a graph is series parallel by repeatedly reducing degree-two nodes over a
 * topological numbering, and can record the reductions as a decomposition tree.
 * checkSeriesParallel either reduces the whole graph directly or, with a grid calculator, reduces
 * each group of its layout graph in turn. reduceGraph numbers nodes, finds the unique start node
 * and lets labelPaths record each node's predecessor and successor slots. It then drains a
 * priority list and span-indexed buckets of reducible nodes until exactly two nodes remain or no
 * candidate is left. On each reduction, insertVirtualNodes adds decomposition nodes tagged with
 * PortPair data under decompositionKey. A per-call cache lets later reductions over the same node
 * pair attach to earlier decomposition nodes.
 */
package A.A.A.C.I;

import app.layout.CollisionIndex;
import app.graph2.Key;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ForestFactory;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Graphs;
import app.graph2.Sorting;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

class SeriesParallelChecker {

   //~ Static fields/initializers -----------------------------------------------------------

   static final Key<PortPair> decompositionKey;

   //~ Static initializers ------------------------------------------------------------------

   static {
      // Key under which every decomposition node carries its PortPair. OrthogonalRouter.loadRoutes
      // reads it back.
      decompositionKey = new Key<PortPair>(PortPair.class, SeriesParallelChecker.class,
                                                    "SeriesParallelGraph", "DecompositionNodesDpKey");
   }

   //~ Static methods -----------------------------------------------------------------------

   public final static boolean isSeriesParallel(final app.layout.Graph srcGraph) {
      // Runs the check without collecting a decomposition, then lets the grid calculator apply its
      // routing to the graph and disposes it.
      final OrthogonalEdgeRouter2 gridCalculator = new OrthogonalEdgeRouter2(srcGraph, null);
      final boolean result = checkSeriesParallel(srcGraph, null, gridCalculator);
      gridCalculator.applyRouting(srcGraph);
      gridCalculator.dispose();

      return result;
   }

   public final static boolean checkSeriesParallel(final app.layout.Graph srcGraph,
                                                   final Graph decomposition,
                                                   final OrthogonalEdgeRouter2 gridCalculator) {
      // A null decomposition means the caller only wants the yes or no answer, so no decomposition
      // nodes are built.
      final boolean collectData = (decomposition != null);

      // Starts from an empty decomposition with a fresh provider, so nothing from an earlier run
      // survives.
      if (collectData) {
         decomposition.clear();
         decomposition.addDataProvider(SeriesParallelChecker.decompositionKey,
                                    Factory.createSourceReadable());
      }

      final Map<Object, Object> cache = new HashMap<Object, Object>();

      // Without a grid calculator, or when the layout graph is trivial, the whole graph is reduced
      // in one pass.
      if ((gridCalculator == null) || CollisionIndex.isTrivial(srcGraph)) {
         return reduceGraph(srcGraph, decomposition, cache, collectData);
      }

      return checkWithDecomposition(srcGraph, decomposition, collectData, cache, gridCalculator);
   }

   /**
    * Checks each group node of the grid calculator's layout graph, in getGroupNodesInOrder order
    * with the root appended last. The first group that fails to reduce ends the check with false.
    * The cache is shared across groups, so decomposition nodes made for a node pair in one group
    * are reused by later groups.
    */
   private static boolean checkWithDecomposition(final app.layout.Graph srcGraph, final Graph decomposition,
                                                 final boolean collectData,
                                                 final Map<Object, Object> cache,
                                                 final OrthogonalEdgeRouter2 gridCalculator) {
      final CollisionIndex spqrLayout = gridCalculator.getLayoutGraph();

      final NodeList2 stacks = OrthogonalEdgeRouter2.getGroupNodesInOrder(spqrLayout);
      stacks.add(spqrLayout.getRoot());
      final boolean debug = SegmentLengths.needsInitialization();

      gridCalculator.prepareGraph(srcGraph, spqrLayout, stacks);

      NodeGroup dcxGroup = new NodeGroup(srcGraph);
      dcxGroup.removeAllNodes();
      NodeIterator cruiser = stacks.iterator4();

      // each component is checked on its own, with the rest of the graph hidden
      while (cruiser.hasMore()) {
         final Node2 node = cruiser.current2();
         final NodeList2 w = gridCalculator.getContentNodes(node, spqrLayout);
         dcxGroup.removeNodesCascading(w, true);
         final NodeList2 subBranch = gridCalculator.getGroupEdges(node);

         if (debug) {
            return true;
         }

         if (subBranch != null) {
            dcxGroup.removeNodesCascading(subBranch, true);

            // When the group edges hold exactly two nodes, the edge from the first to the last is
            // deleted before reducing.
            if (subBranch.size() == 2) {
               final Node2 n0 = subBranch.first();
               final Node2 n1 = subBranch.last();
               dcxGroup.deleteEdge(n0.findPrimaryEntry(n1));
            }
         }

         // A group whose visible graph Graphs.isTrivial accepts passes without reduction.
         if (!Graphs.isTrivial(srcGraph)) {
            if (!reduceGraph(srcGraph, decomposition, cache, collectData)) {
               // Pending changes are flushed on this failing exit as on the normal exit, and any
               // partial decomposition is discarded.
               dcxGroup.flushPending();

               if (collectData) {
                  decomposition.clear();
               }

               return false;
            }
         }

         dcxGroup.removeNodeList(w);

         if (subBranch != null) {
            dcxGroup.removeNodeList(subBranch);
         }

         cruiser.advance();

         if (debug) {
            break;
         }
      }

      dcxGroup.flushPending();
      return true;
   }

   /**
    * Tries to reduce the graph by series and parallel reductions, recording the decomposition
    * if requested.
    *
    * @return true, if the graph is series parallel
    */
   private static boolean reduceGraph(final app.layout.Graph srcGraph, final Graph decomposition,
                                      final Map<Object, Object> cache, final boolean collectData) {
      final int n = srcGraph.nodeCount();
      final boolean debug = SegmentLengths.isInitialized();
      final int[] topoIndex = new int[n];

      // A graph without a topological order is rejected at once.
      if (!ForestFactory.tryTopoSort(srcGraph, topoIndex)) {
         return false;
      }

      // Numbers nodes by topological index. Every later array is indexed by these numbers, which
      // must therefore lie below n.
      final NodeMap numbering = Factory.createSourceReadable();
      ForestFactory.visitWithIndex(srcGraph, topoIndex, numbering);
      Node2 first = findUniqueSource(srcGraph);
      Node2[] sources = new Node2[n];
      Node2[] targets = new Node2[n];
      int[] incoming = new int[n];

      // Fails when no single start node exists, or when the breadth-first labelling finds a
      // successor order it cannot accept.
      if ((first == null) || !labelPaths(first, sources, targets, incoming, numbering)) {
         if (collectData) {
            decomposition.clear();
         }

         return false;
      }

      // reqs holds nodes to reduce before any bucket, and used keeps each node out of reqs after
      // its first push. cols[k] holds candidates whose recorded target and source are k apart in
      // the numbering. total counts the nodes still unreduced.
      Guard reqs = new Guard();
      HashSet<Node2> used = new HashSet<Node2>();
      Guard[] cols = new Guard[n];
      EdgeIterator ei = srcGraph.edgeIterator();
      int total = n;

      while (ei.hasMore()) {
         final Edge e = ei.currentEdge();
         final Node2 u = e.getSource();
         final Node2 v = e.getTarget();
         int sdex = numberOf(numbering, u);
         int deg = u.getSecondSize();

         if (!debug) {
            total = deg;
            break;
         }

         edgeCheck: {
            // Seeds the work lists with nodes whose getSecondSize and getSize are both 1. Such a
            // node is pushed to reqs, once, when it is the recorded source of its successor. It
            // goes into a bucket when its successor is its recorded target.
            if ((deg == 1) && (u.getSize() == 1)) {
               if (u == sources[numberOf(numbering, v)]) {
                  if (!used.add(u)) {
                     break edgeCheck;
                  }

                  reqs.pushFirst(u);

                  if (debug) {
                     break edgeCheck;
                  }
               }

               if (targets[sdex] == v) {
                  int tdex = numberOf(numbering, targets[sdex]);
                  int sorc = numberOf(numbering, sources[sdex]);

                  // Bucket index is the numbering span. For example, a recorded target numbered 7
                  // and source numbered 3 place the node in cols[4].
                  final int size = tdex - sorc;

                  if (cols[size] == null) {
                     cols[size] = new Guard();
                  }

                  cols[size].pushFirst(u);
               }
            }
         }

         ei.advance();

         if (!debug) {
            break;
         }
      }

      int diff = 0;

      while (true) {
         Node2 nd = null;

         if (!reqs.isEmpty()) {
            nd = (Node2) reqs.pollFirst();
         }
         else {
            // takes the next node from the lowest bucket whose span still matches the bucket
            while ((nd == null) && (diff < n)) {
               if ((cols[diff] != null) && !cols[diff].isEmpty()) {
                  final Node2 occupant = (Node2) cols[diff].pollFirst();

                  // Entries can be stale. A node no longer in a graph is skipped, and a node whose
                  // span changed after it was bucketed is dropped here.
                  if (occupant.getGraph() != null) {
                     int tdex = numberOf(numbering, targets[numberOf(numbering, occupant)]);
                     int sorc = numberOf(numbering, sources[numberOf(numbering, occupant)]);
                     int ndiff = tdex - sorc;

                     if (ndiff == diff) {
                        nd = occupant;
                     }
                  }
               }
               else {
                  diff++;
               }
            }

            // No candidate left: the answer depends only on how far the reductions got.
            if (nd == null) {
               return isCompleteCycle(total, first, sources);
            }
         }

         int mdex = numberOf(numbering, nd);
         Node2 s = sources[mdex];
         Node2 t = targets[mdex];
         int sdex = numberOf(numbering, s);
         int tdex = numberOf(numbering, t);
         // True when s and t are already linked in the recorded slots, meaning t's source is s or
         // s's target is t. Reducing nd then adds a parallel path; otherwise nd is a series link.
         boolean swd = ((s == sources[tdex]) || (t == targets[sdex]));

         reduction: {
            // nd is t's recorded source, so t takes over s as its source and one node fewer
            // remains.
            if (!swd && (nd == sources[tdex])) {
               sources[tdex] = s;
               total--;

               if (!collectData) {
                  break reduction;
               }

               insertVirtualNodes(decomposition, nd, s, t, false, cache);

               if (debug) {
                  break reduction;
               }
            }

            // nd reaches t without being its source. This is allowed only when s is the recorded
            // source of its own target, in which case s's target jumps to t; any other arrangement
            // is not series parallel.
            if (!swd && (nd != sources[tdex])) {
               if (s == sources[numberOf(numbering, targets[sdex])]) {
                  targets[sdex] = t;
                  total--;

                  if (!collectData) {
                     break reduction;
                  }

                  insertVirtualNodes(decomposition, nd, s, t, false, cache);

                  if (debug) {
                     break reduction;
                  }
               }

               if (collectData) {
                  decomposition.clear();
               }

               return false;
            }

            // Parallel reduction: s and t each lose one from their remaining degree count.
            if (swd && (nd != sources[tdex])) {
               incoming[sdex]--;
               incoming[tdex]--;
               total--;

               if (!collectData) {
                  break reduction;
               }

               insertVirtualNodes(decomposition, nd, s, t, true, cache);

               if (debug) {
                  break reduction;
               }
            }

            // A node that is both t's source and parallel to an existing s-t link cannot be
            // reduced.
            if (swd && (nd == sources[tdex])) {
               if (collectData) {
                  decomposition.clear();
               }

               return false;
            }
         }

         // Keeps s's target slot from pointing at the reduced nd.
         if (targets[sdex] == nd) {
            targets[sdex] = t;
         }

         sourceBucket: {
            // A reduction can leave s, and below it t, with a remaining degree of two and both
            // slots filled. Such a node is queued exactly as in the seeding pass.
            if ((incoming[sdex] == 2) && (sources[sdex] != null) && (targets[sdex] != null)) {
               if (s == sources[numberOf(numbering, targets[sdex])]) {
                  if (!used.add(s)) {
                     break sourceBucket;
                  }

                  reqs.pushFirst(s);

                  if (debug) {
                     break sourceBucket;
                  }
               }

               final int size = numberOf(numbering, targets[sdex]) - numberOf(numbering, sources[sdex]);

               if (cols[size] == null) {
                  cols[size] = new Guard();
               }

               cols[size].pushFirst(s);
            }
         }

         targetBucket: {
            if ((incoming[tdex] == 2) && (sources[tdex] != null) && (targets[tdex] != null)) {
               if (t == sources[numberOf(numbering, targets[tdex])]) {
                  if (!used.add(t)) {
                     break targetBucket;
                  }

                  reqs.pushFirst(t);

                  if (debug) {
                     break targetBucket;
                  }
               }

               final int size = numberOf(numbering, targets[tdex]) - numberOf(numbering, sources[tdex]);

               if (cols[size] == null) {
                  cols[size] = new Guard();
               }

               cols[size].pushFirst(t);
            }
         }

         if (!debug) {
            return isCompleteCycle(total, first, sources);
         }
      }
   }

   /**
    * Walks the graph breadth first from the given node, recording for every node its first
    * predecessor and its last successor.
    *
    * @return true, if all nodes can be traversed legally
    */
   private static boolean labelPaths(final Node2 first, final Node2[] sources,
                                     final Node2[] targets, final int[] incoming,
                                     final NodeMap numbering) {
      // A node is queued only when its source slot is first filled, so its successors are scanned
      // once. incoming starts as each node's getTotalSize and is later decremented by parallel
      // reductions.
      Guard dag = new Guard();
      boolean debug = SegmentLengths.isInitialized();

      dag.add(first);

      while (!dag.isEmpty()) {
         Node2 occurence = (Node2) dag.pollFirst();
         int sndex = numberOf(numbering, occurence);

         if (!debug) {
            return (sndex & 1) != 0;
         }

         final int exdex = sndex;
         incoming[exdex] = occurence.getTotalSize();

         // Successors are visited in ascending numbering, which the target check below relies on.
         occurence.sortPrimary(new SeriesParallelChecker.NumberingComparator(numbering));

         // for each successor: mark it if unvisited, check it otherwise
         NodeIterator ni = occurence.primaryCursorView();

         while (ni.hasMore()) {
            final Node2 sub = ni.current2();
            final int ndex = numberOf(numbering, sub);

            incoming[ndex] = sub.getTotalSize();

            // First visit: occurence becomes sub's source, and also occurence's target if it has
            // none yet.
            if (sources[ndex] == null) {
               sources[ndex] = occurence;
               dag.add(sub);

               if (targets[exdex] == null) {
                  targets[exdex] = sub;
               }
            }
            else if (targets[exdex] == null) {
               targets[exdex] = sub;
            }
            else {
               // occurence already has a target. Moving the target on to sub is accepted only when
               // occurence is the recorded source of its current target; otherwise labelling
               // fails.
               if (occurence != sources[numberOf(numbering, targets[exdex])]) {
                  return false;
               }

               targets[exdex] = sub;
            }

            ni.advance();
         }
      }

      return true;
   }

   private static int numberOf(final NodeMap nm, final Node2 node) {
      return nm.readInt(node);
   }

   /**
    * Returns the only node whose getSecondSize() is zero, or null if there is none or more
    * than one.
    */
   public final static Node2 findUniqueSource(final app.layout.Graph srcGraph) {
      // Example: if two nodes have getSecondSize 0, the loop stops at the second and returns null.
      Node2 first = null;
      boolean debug = SegmentLengths.isInitialized();
      NodeIterator ni2 = srcGraph.nodeIterator();

      while (ni2.hasMore()) {
         final Node2 iv = ni2.current2();

         if (!debug) {
            return iv;
         }

         if (iv.getSecondSize() == 0) {
            if (first != null) {
               first = null;

               break;
            }

            first = iv;

            if (!debug) {
               first = null;

               break;
            }
         }

         ni2.advance();

         if (!debug) {
            break;
         }
      }

      return first;
   }

   private static boolean isCompleteCycle(int step, Node2 first, Node2[] src) {
      // True when exactly two nodes remain and the node numbered n - 1 has first as its recorded
      // source. For a chain a to b to c numbered 0, 1, 2, reducing b leaves total 2 and sources[2]
      // equal to a.
      return (step == 2) && src[src.length - 1].equals(first);
   }

   /**
    * Adds the decomposition nodes for reducing node between u and v to the decomposition
    * graph.
    */
   private static void insertVirtualNodes(final Graph graph, final Node2 node, final Node2 u,
                                          final Node2 v, final boolean swd,
                                          final Map<Object, Object> cache) {
      // Records one reduction using the PortPair side codes set here. Side 0 marks a leaf for a
      // pair. Side 1 marks the node whose children are the (u, node) and (node, v) entries. Side 2
      // marks a node holding an earlier (u, v) entry and a new side-1 node as children. cache maps
      // each ordered NodePair to the decomposition node currently standing for that pair.
      final AttributeMap ownerMap = (AttributeMap) graph.getDataProvider(decompositionKey);
      final boolean debug = SegmentLengths.needsInitialization();

      final NodePair nodes = new NodePair(u, v);
      Node2 fresh;

      existing: {
         if (cache.containsKey(nodes)) {
            fresh = (Node2) cache.get(nodes);

            if (!debug) {
               break existing;
            }
         }

         // With no cached entry, a leaf is made for (u, v) only when u has a direct entry to v.
         if (u.findPrimaryEntry(v) != null) {
            fresh = graph.createNode();
            ownerMap.set(fresh, new PortPair((byte) 0, u, v));

            if (debug) {
               fresh = null;
            }
         }
         else {
            fresh = null;
         }
      }

      // The new side-1 node becomes the cached entry for (u, v). The earlier entry survives only
      // in fresh.
      final Node2 join = graph.createNode();
      ownerMap.set(join, new PortPair((byte) 1, u, v));
      cache.put(nodes, join);
      final NodePair upper = new NodePair(u, node);

      Node2 topNode;

      // Existing entries for the two halves are reused, so a pair reduced before becomes a subtree
      // of this join.
      if (!cache.containsKey(upper)) {
         topNode = graph.createNode();
         ownerMap.set(topNode, new PortPair((byte) 0, u, node));

         if (debug) {
            topNode = (Node2) cache.get(upper);
         }
      }
      else {
         topNode = (Node2) cache.get(upper);
      }

      final NodePair lower = new NodePair(node, v);

      Node2 lastNode;

      if (!cache.containsKey(lower)) {
         lastNode = graph.createNode();
         ownerMap.set(lastNode, new PortPair((byte) 0, node, v));

         if (debug) {
            lastNode = (Node2) cache.get(lower);
         }
      }
      else {
         lastNode = (Node2) cache.get(lower);
      }

      graph.addEdge(join, topNode);
      graph.addEdge(join, lastNode);

      // For a parallel reduction, fresh and the new join must share a side-2 parent. The cache
      // already holds join at this point, so the test turns on fresh's side. A new parent is made
      // unless fresh is already side 2; in that case join is attached under fresh, which goes back
      // into the cache.
      if (swd) {
         if (!cache.containsKey(nodes)
                || (((PortPair) ownerMap.read(fresh)).getSide() != 2)) {
            final Node2 dex = graph.createNode();
            ownerMap.set(dex, new PortPair((byte) 2, u, v));
            cache.put(nodes, dex);
            graph.addEdge(dex, join);
            graph.addEdge(dex, fresh);

            if (!debug) {
               return;
            }
         }

         final Node2 sdex = (Node2) cache.get(nodes);
         cache.put(nodes, fresh);
         graph.addEdge(fresh, sdex);
      }
   }

   //~ Inner Classes ------------------------------------------------------------------------

   private static class NodePair {

      //~ Instance fields ------------------------------------------------------------------

      private final Node2 first;
      private final Node2 second;

      //~ Constructors ---------------------------------------------------------------------

      public NodePair(final Node2 first, final Node2 second) {
         this.first = first;
         this.second = second;
      }

      //~ Methods --------------------------------------------------------------------------

      @Override
      public boolean equals(final Object o) {
         // Ordered and null-tolerant equality, so the pairs (u, v) and (v, u) are different cache
         // keys.
         if (this == o) {
            return true;
         }

         if ((o == null) || (getClass() != o.getClass())) {
            return false;
         }

         final NodePair nodePair = (NodePair) o;

         if ((first != null) ? !first.equals(nodePair.first) : (nodePair.first != null)) {
            return false;
         }

         if ((second != null) ? !second.equals(nodePair.second) : (nodePair.second != null)) {
            return false;
         }

         return true;
      }

      @Override
      public int hashCode() {
         // Computed as 31 * h(first) + h(second). For example, hashes 1 and 2 give 33 for (first,
         // second) but 63 when swapped.
         return (31 * ((first != null) ? first.hashCode() : 0))
                   + ((second != null) ? second.hashCode() : 0);
      }
   }

   private final static class NumberingComparator implements Comparator<Object> {

      //~ Instance fields ----------------------------------------------------------------------

      private final NodeMap numbering;

      //~ Constructors -------------------------------------------------------------------------

      public NumberingComparator(final NodeMap numbering) {
         this.numbering = numbering;
      }

      //~ Methods ------------------------------------------------------------------------------

      @Override
      public final int compare(final Object a, final Object b) {
         // Compares two edges by their target numbers. Both arguments must be Edge instances.
         final Node2 va = ((Edge) a).getTarget();
         final Node2 vb = ((Edge) b).getTarget();

         return Sorting
                  .compareInts(numbering.readInt(va), numbering.readInt(vb));
      }
   }
}
