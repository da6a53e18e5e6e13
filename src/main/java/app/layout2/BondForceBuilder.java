/*
 * Finds rings of nodes in a graph and wraps each one in a force object whose class depends on the
 * configured layout style. splitRings first trims the graph: it drops collision-group nodes,
 * deletes edges that cross collision parents or fail sameConnector, snapshots each node's degree,
 * and removes nodes that shouldPlace rejects. Then, for each distinct node type, it takes out
 * negative-weight bonds, collects candidate rings, and puts those bonds back. Outer and bridged
 * rings are discarded before the result is returned, and the helper maps and groups are released
 * at the end.
 */
package app.layout2;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graphs;
import app.graph2.Bucket;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.SlotNode;
import app.layout.CollisionIndex;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class BondForceBuilder extends LayoutStage
{
   private final int minLength;

   BondForceBuilder(Attribute config, NodeMap nodeEntries)
   {
      super(config, nodeEntries);
      minLength = config.getMinLength();
   }

   @Override
   List<Object> collectRows(Graph G)
   {
      // Each ring receives its own minimum size and a spacing computed from that ring's nodes.
      NodeList2[] rings = splitRings(G);
      List<Object> forces = new ArrayList<Object>();
      int[] marks = Guard.getGuard();

      for (int i = 0; i < rings.length; i++)
      {
         double minsize = GeometryUtil.getMinimumSize(config);
         double radius = GeometryUtil.computeSpacing(config, G, rings[i], true);
         BaseForce force;
         select:
         {
            // BALLOON style selects CompactLayouter and ORIENTED selects DiagonalLayouter. Any
            // other style falls through to RadialTreeLayout.
            if ((byte) config.getStyle().getValue() == (byte) LayoutStyle.BALLOON.getValue())
            {
               force = new CompactLayouter(rings[i], G, minsize, radius, true);
               if (marks != null)
                  break select;
            }
            if ((byte) config.getStyle().getValue() == (byte) LayoutStyle.ORIENTED.getValue())
            {
               force = new DiagonalLayouter(rings[i], G, minsize, radius, true);
               if (marks != null)
                  break select;
            }
            force = new RadialTreeLayout(rings[i], G, minsize, radius, true);
         }
         forces.add(force);
         if (marks == null)
            break;
      }
      return forces;
   }

   private NodeList2[] splitRings(Graph G)
   {
      int[] marks = Guard.getGuard();

      Guard rings = new Guard();

      // Too small a graph yields no rings; for example, with minLength 5 the graph needs at least
      // 5 nodes and 4 edges.
      if (G.nodeCount() < minLength || G.edgeCount() < minLength - 1)
         return new NodeList2[0];

      CollisionIndex collisions = new CollisionIndex(G);
      NodeGroup group = new NodeGroup(G);
      NodeList2 collisionNodes = new NodeList2();
      boolean complete = true;
      for (NodeIterator N = G.nodeIterator(); N.hasNext(); N.advance())
      {
         Node2 n = N.current2();

         if (marks == null)
         {
            complete = false;
            break;
         }

         // Collision-group nodes are gathered during the scan and taken out of the group only
         // after the scan has finished.
         if (collisions.isGroupNode(n))
            collisionNodes.add(n);
      }

      if (complete)
         group.removeNodeList(collisionNodes);

      for (EdgeIterator E = G.edgeIterator(); E.hasNext(); E.advance())
      {
         Edge edge = E.currentEdge();

         // An edge survives only when both ends share a collision parent and sameConnector accepts
         // them.
         if (collisions.getParent(edge.source()) != collisions.getParent(edge.target())
               || !sameConnector(edge.source(), edge.target()))
            group.deleteEdge(edge);
         if (marks == null)
            break;
      }

      // sizeMap records each node's total size after the edge deletions but before the shouldPlace
      // removals. Comparing it later with getTotalSize shows which nodes lost neighbours.
      NodeMap sizeMap = G.createNodeMap();

      assignTypes(G, sizeMap);

      for (NodeIterator N = G.nodeIterator(); N.hasNext(); N.advance())
      {
         Node2 n = N.current2();
         if (!shouldPlace(n))
            group.removeNodeAndEdges(n);
         if (marks == null)
            break;
      }

      Reader bonds = G.getReader(Attribute.WEIGHT);

      // distinctGroups returns one key per node type, or a single null when there is no
      // typeReader. A Bucket filter is built only when there are two or more keys, and
      // removeUnmatched is called with each key before that key is processed.
      List<Object> groups = distinctGroups((app.graph2.Graph) G);

      Bucket filter = null;
      if (groups.size() > 1)
         filter = new Bucket(G, typeReader);

      keys:
      for (Object key : groups)
      {
         if (filter != null)
            filter.removeUnmatched(key);

         ElementSet removedBonds = new ElementSet();

         // result[0] is true when every weight is zero or there is no weight reader. result[1] is
         // true when some weights are zero but not all of them. Negative-weight edges end up in
         // removedBonds.
         boolean[] result = pruneBonds(G, bonds, removedBonds);
         boolean zeros = result[0];
         boolean nulls = result[1];

         boolean irregular = false;
         int m = 0, n = 0;

         NodeIterator nodes = G.nodeIterator();

         // The regular case treats the whole graph as one ring. It requires that no node changed
         // degree and that the graph has the required ring or chain shape. m becomes the node
         // count and n becomes minLength, so a graph of 6 nodes with minLength 3 passes the m >= n
         // test below.
         if (allBondsMatch(nodes, sizeMap) && isOutsideAllowed(G, result))
         {
            m = G.nodeCount();
            n = minLength;
         }
         else
            irregular = true;

         retry:
         while (true)
         {
            restore:
            {
               if (irregular)
               {
                  // Every node whose degree differs from the snapshot is joined to the same two
                  // helper nodes, and those two are joined to each other. The helpers are created
                  // on the first such node only.
                  NodeList2 xNodes = new NodeList2();

                  Node2 x_odd = null;
                  Node2 x_even = null;

                  // link every node whose degree changed to a pair of helper nodes
                  nodes = G.nodeIterator();
                  while (nodes.hasNext())
                  {
                     Node2 y = nodes.current2();
                     m = y.getTotalSize();
                     n = sizeMap.readInt(y);

                     if (marks == null)
                     {
                        irregular = false;
                        continue retry;
                     }

                     if (m != n)
                     {
                        if (x_odd == null)
                        {
                           x_odd = G.createNode();
                           xNodes.add(x_odd);
                           x_even = G.createNode();
                           xNodes.add(x_even);
                           G.addEdge(x_odd, x_even);
                        }
                        G.addEdge(y, x_odd);
                        G.addEdge(y, x_even);
                     }
                     nodes.advance();
                  }

                  // Rings are collected while the helpers are present, and the helpers are removed
                  // afterwards.
                  rings.addAll(collectSized(G, bonds, zeros, nulls, minLength));

                  nodes = xNodes.iterator4();
                  while (nodes.hasNext())
                  {
                     G.removeNode(nodes.current2());
                     nodes.advance();
                     if (marks == null)
                        break restore;
                  }
               }
               else if (m >= n)
               {
                  rings.add(new NodeList2(G.nodeIterator()));
                  if (marks == null)
                  {
                     irregular = true;
                     continue;
                  }
               }

               // The negative-weight bonds removed by pruneBonds are reinserted before the next
               // type key is processed.
               restoreBonds(G, removedBonds);
            }
            if (marks == null)
               break keys;
            break;
         }
      }
      // drop outer and bridged rings
      for (Cursor2 C = rings.cursor(); C.hasMore(); C.advance())
      {
         NodeList2 ring = (NodeList2) C.current();

         if (marks == null)
            return (NodeList2[]) ring.toArray(new NodeList2[0]);

         if (isOuterRing(ring) || isBridgedRing(ring))
            rings.unlinkCursor(C);
      }

      // Releases the filter, the size map, the collision index and the pending group changes.
      if (filter != null)
         filter.clear();

      G.disposeNodeMap(sizeMap);

      collisions.dispose();
      group.flushPending();

      return (NodeList2[]) rings.toArray(new NodeList2[0]);
   }

   /**
    * Starts from the first bond at the ring's first node and picks the end that has more than one
    * bond inside the ring. It returns true when that node is bonded to every other member; for
    * example, in a 5-node ring it needs 4 shared bonds.
    */
   private static boolean isOuterRing(NodeList2 ring)
   {
      Edge link = ring.first().headCursor().currentEdge();

      if (link == null)
         return false;

      Set<Object> nodes = new HashSet<Object>(ring);
      Node2 n = countSharedBonds(link.source(), nodes) > 1 ? link.source() : link.target();

      return (countSharedBonds(n, nodes) == ring.size() - 1);
   }

   /**
    * Counts the bonds at n whose other end is in nodes. While SlotNode.isDisabled() reports true,
    * no bond is counted.
    */
   private static int countSharedBonds(Node2 n, Set<Object> nodes)
   {
      int count = 0;
      int[] marks = Guard.getGuard();
      for (EdgeIterator C = n.headCursor(); C.hasNext(); C.advance())
      {
         Edge link = C.currentEdge();
         int disabled = SlotNode.isDisabled() ? 1 : 0;
         if (marks == null)
            return disabled;
         if (disabled == 0 && nodes.contains(link.otherEnd(n)))
            count++;
      }
      return count;
   }

   /**
    * True only when exactly two members have one shared bond and every other member has exactly
    * two, which is a simple path. For a-b-c-d, a and d count 1 and b and c count 2, giving true. A
    * member with 0 or 3 or more shared bonds gives false.
    */
   private static boolean isBridgedRing(NodeList2 ring)
   {
      Set<Object> nodes = new HashSet<Object>(ring);
      int[] marks = Guard.getGuard();
      int cross = 0;

      for (NodeIterator N = ring.iterator4(); N.hasNext(); N.advance())
      {
         int n = countSharedBonds(N.current2(), nodes);
         if (marks == null)
            return (n == 1);
         if (n == 1)
         {
            cross++;
            continue;
         }
         if (n != 2)
            return false;
      }

      return (cross == 2);
   }

   /**
    * Stores each node's current total size in sizeMap, keyed by node.
    */
   private void assignTypes(app.graph2.Graph G, NodeMap sizeMap)
   {
      int[] marks = Guard.getGuard();
      NodeIterator N = G.nodeIterator();

      while (N.hasNext())
      {
         Node2 n = N.current2();

         int size = n.getTotalSize();

         sizeMap.set(n, size);

         N.advance();
         if (marks == null)
            break;
      }
   }

   /**
    * Keys are listed in the order they are first seen, and duplicate keys are skipped.
    */
   private List<Object> distinctGroups(app.graph2.Graph G)
   {
      int[] marks = Guard.getGuard();
      List<Object> list = new ArrayList<Object>();

      if (typeReader == null)
         list.add(null);
      else
      {
         Set<Object> set = new HashSet<Object>();

         for (NodeIterator N = G.nodeIterator(); N.hasNext(); N.advance())
         {
            Node2 n = N.current2();

            Object key = typeReader.read(n);

            if (set.add(key))
               list.add(key);
            if (marks == null)
               break;
         }
      }
      return list;
   }

   /**
    * For weights {2, 0, -1}: zeros becomes false, hasZero becomes true, so nulls is true, and the
    * -1 edge is removed and added to bonds. With no reader the result is {true, false}.
    */
   private boolean[] pruneBonds(app.graph2.Graph G, Reader info, ElementSet bonds)
   {
      boolean zeros = true;
      int[] marks = Guard.getGuard();
      boolean nulls = false;

      if (info != null)
      {
         boolean hasZero = false;
         for (EdgeIterator E = G.edgeIterator(); E.hasNext(); E.advance())
         {
            Edge link = E.currentEdge();
            double v = info.readDouble(link);
            if (marks == null)
               break;
            if (v != 0.0)
            {
               zeros = false;
               // bonds with a negative weight are taken out until restoreBonds
               if (v < 0.0)
               {
                  G.removeEdge(link);
                  bonds.add(link);
               }
            }
            else
               hasZero = true;
         }

         nulls = hasZero && !zeros;
      }

      return new boolean[] { zeros, nulls };
   }

   /**
    * An empty iterator counts as a match. The first node whose size differs from the snapshot
    * makes the result false.
    */
   private static boolean allBondsMatch(NodeIterator N, Reader sizeMap)
   {
      int[] marks = Guard.getGuard();
      while (N.hasNext())
      {
         Node2 n = N.current2();
         int size = sizeMap.readInt(n);

         if (marks == null)
            return ((size & 0x1) != 0);
         if (size != n.getTotalSize())
            return false;
         N.advance();
      }

      return true;
   }

   /**
    * When all weights are zero the graph must pass the ring-graph test. When some weights are zero
    * the result is false. Otherwise the graph must pass the chain test.
    */
   private static boolean isOutsideAllowed(app.graph2.Graph G, boolean[] result)
   {
      boolean zeros = result[0];
      int[] marks = Guard.getGuard();
      boolean nulls = result[1];

      boolean flag = false;

      if (zeros)
      {
         flag = Graphs.isRingGraph(G);
         if (marks != null)
            return flag;
      }
      if (!nulls)
         flag = Graphs.isChain(G);
      return flag;
   }

   private static List<Object> collectSized(app.graph2.Graph G, Reader dataMap, boolean zeros, boolean nulls,
         int n)
   {
      int[] marks = Guard.getGuard();

      Guard rings = new Guard();

      // Only the case of mixed zero and nonzero weights (nulls without zeros) goes to
      // collectRingPaths. All-zero weights use closed rings and all-nonzero weights use open
      // rings.
      boolean outsideAllowed = !zeros && !nulls;

      if (!zeros && !outsideAllowed)
         rings.addAll(collectRingPaths(G, dataMap, n));
      else
      {
         NodeList2[] found = (zeros) ? Graphs.closedRings(G) : Graphs.openRings(G);

         for (int i = 0; i < found.length; i++)
         {
            NodeList2 ring = found[i];

            if (marks == null)
               return ring;

            // Rings shorter than n are dropped; with n = 3, a 2-node ring is discarded.
            if (ring.size() >= n)
               rings.add(ring);
         }
         if ((marks == null))
            rings.addAll(collectRingPaths(G, dataMap, n));
      }

      return rings;
   }

   /**
    * Grows branches inward from leaf nodes in two passes: first from leaves with weighted bonds,
    * then from leaves with zero-weight bonds. Each branch becomes a ring list headed by the node
    * where it stopped. bonds is non-null here, because the caller passes this path only when zeros
    * is false, and zeros is false only when a reader exists.
    */
   private static List<Object> collectRingPaths(app.graph2.Graph G, Reader bonds, int minSize)
   {
      List<Object> rings = new ArrayList<Object>();

      NodeList2[] branchHeads = new NodeList2[G.nodeCount()], branchTails = new NodeList2[G
            .nodeCount()];

      int[] search = Guard.getGuard();

      int[] headHits = new int[G.nodeCount()];
      int[] tailHits = new int[G.nodeCount()];

      NodeList2 pendingHeads = new NodeList2();
      NodeList2 pendingTails = new NodeList2();

      Set<Object> nodesScanned = new HashSet<Object>();
      NodeMap finds = G.createNodeMap();

      // leaves whose single bond carries a weight start a branch
      int size = 0;
      boolean cut = false;
      for (NodeIterator N = G.nodeIterator(); N.hasNext(); N.advance())
      {
         Node2 n = N.current2();
         size = n.getTotalSize();
         if (search == null)
         {
            cut = true;
            break;
         }

         // A weighted leaf seeds a branch only when it is the target of its single edge.
         if (size == 1)
         {
            Edge link = n.headCursor().currentEdge();

            if (!isZeroWeight(link, bonds) && link.target() == n)
            {
               pendingHeads.add(n);
               branchHeads[n.getIndex()] = new NodeList2();
            }
         }
      }

      // grow the weighted branches towards the inner nodes
      boolean headsDone = cut ? size != 0 : pendingHeads.isEmpty();
      while (!headsDone)
      {
         Node2 n = pendingHeads.head2();
         Node2 r = n.getSecondHead().source();

         int index = r.getIndex();

         if (branchHeads[index] == null)
            branchHeads[index] = new NodeList2();

         NodeList2 list = branchHeads[index];

         list.add(n);
         list.appendList(branchHeads[n.getIndex()]);

         // headHits counts the branches merged into r. When the count reaches r's total size minus
         // one and r's remaining bond is weighted, r itself is queued as a new leaf; for example,
         // a node of total size 3 is queued after 2 merges.
         headHits[index]++;

         int val = r.getTotalSize() - 1;

         if (headHits[index] == val && r.getSecondSize() == 1
               && !isZeroWeight(r.getSecondHead(), bonds))
            pendingHeads.addLast(r);

         if (search == null)
            break;
         headsDone = pendingHeads.isEmpty();
      }

      Set<Object> nodeSet = new HashSet<Object>();
      NodeList2 pending = pendingTails;
      for (NodeIterator V = G.nodeIterator(); V.hasNext(); V.advance())
      {
         Node2 x = V.current2();
         NodeList2 ring = branchHeads[x.getIndex()];
         if (search == null)
         {
            pending = ring;
            break;
         }

         if (ring != null)
         {
            // A branch plus its root must reach minSize, and nodeSet keeps a root from being
            // emitted twice across the two passes.
            if (ring.size() + 1 >= minSize && !nodeSet.contains(x))
            {
               nodeSet.add(x);
               ring.addFirst(x);

               rings.add(ring);
            }
         }
         else if (x.getTotalSize() == 1)
         {
            Edge link = x.headCursor().currentEdge();
            // A zero-weight leaf seeds a tail branch only when its neighbour carries no weighted
            // branch. finds records the edge that the branch will follow next.
            if (isZeroWeight(link, bonds) && branchHeads[link.otherEnd(x).getIndex()] == null)
            {
               pendingTails.add(x);
               branchTails[x.getIndex()] = new NodeList2();
               nodesScanned.add(x);
               finds.set(x, link);
            }
         }
      }

      // grow the unweighted branches
      while (!pending.isEmpty())
      {
         Node2 n = pendingTails.head2();

         Node2 r = ((Edge) finds.read(n)).otherEnd(n);

         int index = r.getIndex();

         if (branchTails[index] == null)
            branchTails[index] = new NodeList2();
         NodeList2 list = branchTails[index];

         list.add(n);
         list.appendList(branchTails[n.getIndex()]);

         tailHits[index]++;

         // Once all but one of r's bonds have been absorbed, r's edges are scanned for one that is
         // unscanned, carries no weighted branch and has zero weight. If several edges qualify,
         // finds keeps the last one.
         if (tailHits[index] == r.getTotalSize() - 1)
         {
            boolean flag = false;
            for (EdgeIterator E = r.headCursor(); E.hasNext(); E.advance())
            {
               Edge pn = E.currentEdge();
               Node2 lc = pn.otherEnd(r);

               boolean scanned = nodesScanned.contains(lc);
               if (search == null)
               {
                  flag = scanned;
                  break;
               }
               if (!scanned && branchHeads[lc.getIndex()] == null && isZeroWeight(pn, bonds))
               {
                  flag = true;
                  finds.set(r, pn);
               }
            }

            if (flag)
            {
               pendingTails.addLast(r);
               nodesScanned.add(r);
            }
         }

         if (search == null)
            break;
         pending = pendingTails;
      }

      for (NodeIterator V = G.nodeIterator(); V.hasNext(); V.advance())
      {
         Node2 x = V.current2();
         NodeList2 ring = branchTails[x.getIndex()];
         if (search == null)
            return rings;

         if (ring != null && ring.size() + 1 >= minSize && !nodeSet.contains(x))
         {
            nodeSet.add(x);
            ring.addFirst(x);

            rings.add(ring);
         }
      }

      G.disposeNodeMap(finds);

      return rings;
   }

   private void restoreBonds(app.graph2.Graph G, ElementSet bonds)
   {
      int[] search = Guard.getGuard();
      for (EdgeIterator E = bonds.newIterator(); E.hasNext(); E.advance())
      {
         G.reinsertEdge(E.currentEdge());
         if (search == null)
            break;
      }
   }

   /**
    * Compares the weight exactly with 0.0, so a tiny nonzero weight counts as weighted.
    */
   private static boolean isZeroWeight(Edge link, Reader bonds)
   {
      return bonds.readDouble(link) == 0.0;
   }
}
