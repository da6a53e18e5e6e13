/*
 * Computes an embedding for a Diagram: planarize puts the nodes into one sequence, lets a
 * PathRouter choose edges to hide against that sequence, then fixes the cyclic order of edges
 * around every node and sets the diagram's outer face. A Layerer produces the sequence, either in
 * one pass or, when reversed, as the best of up to iterationLimit passes by number of hidden
 * edges; joinParts then moves parts that the kept edges leave apart next to a neighbour.
 * assignSegments and orderLayers turn the sequence and the router's two path sets into each node's
 * edge list, sorted with the two position comparators. The fields carry state from step to step,
 * so the steps rely on the order planarize calls them in, and getEmbedding, getFirstNode and
 * getLastNode throw until the first planarize call has finished.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.ListNode;
import app.graph2.Logger;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.AbstractTypedMap;
import app.graph2.Connectivity;
import app.graph2.Factory;
import app.graph2.Sorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class Planarizer implements EmbeddingAlgorithm {

   /**
    * Sorts a node's incident edges by their index in the list given to setEdgeList; orderLayers
    * sets a new list for each node.
    */
   protected EdgeOrdering ordering;
   /**
    * Shared by all nodes: orderLayers sets its positions once, then its node before sorting that
    * node's primary-path edges.
    */
   protected DownwardComparator leftOrder;
   /**
    * Shared like leftOrder, but used to sort each node's secondary-path edges.
    */
   protected UpwardComparator rightOrder;
   protected Diagram inputGraph;
   /**
    * The graph of inputGraph; createLayering and joinParts show its hidden edges again on it.
    */
   protected Graph workGraph;
   /**
    * Set true at the end of planarize, also for an empty graph; no method here sets it back to
    * false.
    */
   protected boolean laidOut;
   protected Layerer layerer;
   /**
    * It is cleared at the start of each planarize call, and orderLayers only fills it while it is
    * null.
    */
   protected Edge pivotEdge = null;
   /**
    * The edges the router reported as used for the current order; an empty set when the graph has
    * no nodes or no edges.
    */
   protected ElementSet hiddenEdges;
   /**
    * The node whose edge list supplies pivotEdge in orderLayers.
    */
   protected Node2 sinkNode = null;
   protected Node2 firstNode = null;
   protected Node2 lastNode = null;
   /**
    * Caps the number of layering passes createLayering tries in reversed mode.
    */
   private int iterationLimit = 50;
   /**
    * Passed to the Layerer and selects the multi-pass search in createLayering.
    */
   private boolean reversed;

   /**
    * The comparators and the ordering made here are reused for every node and every planarize
    * call.
    */
   public Planarizer() {
      laidOut = false;
      leftOrder = new DownwardComparator();
      rightOrder = new UpwardComparator();
      ordering = new EdgeOrdering();
      layerer = new Layerer();
   }

   public boolean isReversed() {
      return reversed;
   }

   public void setReversed(boolean v) {
      reversed = v;
   }

   public int getIterationLimit() {
      return iterationLimit;
   }

   public void setIterationLimit(int limit) {
      iterationLimit = limit;
   }

   @Override
   public ElementSet getEmbedding() {
      if (!laidOut) {
         throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
      }
      return hiddenEdges;
   }

   public Node2 getFirstNode() {
      if (!laidOut) {
         throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
      }
      return firstNode;
   }

   public Node2 getLastNode() {
      if (!laidOut) {
         throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
      }
      return lastNode;
   }

   @Override
   public void planarize(Diagram graph) {
      inputGraph = graph;
      workGraph = graph.getGraph();
      pivotEdge = null;
      // With no nodes or no edges there is nothing to route: the embedding is an empty set, and
      // the face and afterLayout steps are skipped.
      if (workGraph.nodeCount() == 0 || workGraph.edgeCount() == 0) {
         hiddenEdges = new ElementSet();
         laidOut = true;
         return;
      }
      layerer.prepare(workGraph);
      layerer.setReversed(this.reversed);
      // Positions by Node2.getIndex, filled 1, 2, 3 and so on along the order by createLayering
      // and again by joinParts.
      int[] indices = new int[workGraph.nodeCount()];
      LayerIndexer li = new LayerIndexer(this);
      // The router reads edge weights through LayerIndexer, which asks the diagram for each edge's
      // weight.
      PathRouter router = new PathRouter(workGraph, li);
      NodeList2 layers = createLayering(indices, router);
      router.computeRoutes(layers, indices);
      hiddenEdges = router.getUsedEdges();
      // If joinParts moved a part it has shown all edges again and renumbered the nodes, so routes
      // and the hidden set must be computed again for the new order.
      if (joinParts(layers, indices)) {
         router.computeRoutes(layers, indices);
         hiddenEdges = router.getUsedEdges();
      }
      NodeMap leftSegments = workGraph.newNodeMap();
      NodeMap rightSegments = workGraph.newNodeMap();
      assignSegments(leftSegments, rightSegments, layers);
      ElementSet primaryPaths = new ElementSet(router.getPrimaryPaths().iterator());
      ElementSet forcedPaths = new ElementSet(router.getSecondaryPaths().iterator());
      orderLayers(primaryPaths, forcedPaths, leftSegments, rightSegments, indices);
      workGraph.disposeNodeMap(leftSegments);
      workGraph.disposeNodeMap(rightSegments);
      graph.refresh();
      // Falls back to the graph's first edge when orderLayers set no pivot, as when sinkNode has
      // no primary, right-segment or secondary edge.
      if (this.pivotEdge == null) {
         pivotEdge = workGraph.firstEdge();
      }
      ((EditableDiagram) graph).setOuterFace(graph.getFace(pivotEdge));
      laidOut = true;
      afterLayout();
   }

   /**
    * Builds the node order and writes each node's position into indices. In reversed mode it runs
    * up to iterationLimit traversals, routes each, and keeps a copy of the first order with the
    * smallest hidden set; the edges each trial reports are shown again so the next trial starts
    * from the full graph. It also sets firstNode, lastNode and sinkNode from the returned order.
    */
   protected NodeList2 createLayering(int[] indices, PathRouter router) {
      NodeList2 layers = new NodeList2();
      int startPos = 1;
      NodeList2 bestLayering = null;
      if (reversed) {
         // keep the layering that hides the fewest edges
         int bpn = Integer.MAX_VALUE;
         // Stops early once a pass hides nothing. Example with trial sizes 4, 2, 2, 0: the first
         // order is kept, replaced by the second, kept over the equal third, then replaced by the
         // fourth, and the loop ends.
         for (int i = 0; i < iterationLimit && bpn > 0; i++) {
            layerer.traverse(layers);
            // Positions are written before routing because the router reads indices.
            int nextIndex = startPos;
            NodeIterator ni2 = layers.nodes();
            while (ni2.hasMore()) {
               indices[ni2.currentNode().getIndex()] = nextIndex++;
               ni2.advance();
            }
            router.computeRoutes(layers, indices);
            hiddenEdges=router.getUsedEdges();
            if (bpn > hiddenEdges.size()) {
               bpn = hiddenEdges.size();
               bestLayering = new NodeList2();
               ni2 = layers.nodes();
               while (ni2.hasMore()) {
                  bestLayering.addLast(ni2.currentNode());
                  ni2.advance();
               }
            }
            for (EdgeIterator ei = hiddenEdges.newIterator(); ei.hasMore(); ei.advance()) {
               workGraph.unhideEdge(ei.currentEdge());
            }
         }
         // layers now refers to the stored copy, not to the list the traversals filled.
         layers = bestLayering;
      } else {
         layerer.traverse(layers);
         bestLayering = layers;
      }
      // In reversed mode this overwrites the positions left by the last trial with those of the
      // chosen order.
      int nextIndex = startPos;
      NodeIterator ni2 = bestLayering.nodes();
      while (ni2.hasMore()) {
         indices[ni2.currentNode().getIndex()] = nextIndex++;
         ni2.advance();
      }
      // firstNode is read right after reset and lastNode after release on the same iterator;
      // joinParts replaces lastNode with layers.last() when it moves nodes.
      ni2 = layers.nodes();
      ni2.reset();
      firstNode = ni2.currentNode();
      ni2.release();
      lastNode = ni2.currentNode();
      ni2 = layers.nodes();
      // sinkNode becomes the first node in order with a nonzero getTotalSize; if none has one,
      // sinkNode keeps its earlier value.
      while (ni2.hasMore()) {
         Node2 nxtNode = ni2.currentNode();
         if (nxtNode.getTotalSize() != 0) {
            sinkNode = nxtNode;
            break;
         }
         ni2.advance();
      }
      return layers;
   }

   /**
    * Where the edges the two pages keep fall into parts (a node that keeps none is a part of its
    * own), each part that a left out edge joins to the first node's part or another moves right
    * behind that edge's other end, its nodes in their cyclic order from the edge's end on: so that
    * edge crosses no kept one, and neither do the part's own. The other nodes keep their order.
    * Then all edges are shown again and the indices set anew. Returns whether a part moved.
    */
   protected boolean joinParts(NodeList2 layers, int[] indices) {
      int[] part = new int[workGraph.nodeCount()];
      Connectivity.countComponents(workGraph, Factory.nodeInts(part));
      // main is the part that holds the first node of the order.
      int main = part[layers.first().getIndex()];
      boolean moved = false;
      for (EdgeIterator ei = hiddenEdges.newIterator(); ei.hasMore(); ei.advance()) {
         Edge e = ei.currentEdge();
         // x is the target when the target lies outside main, otherwise the source; a hidden edge
         // whose ends share a part is skipped below.
         Node2 x = part[e.target().getIndex()] != main ? e.target() : e.source();
         Node2 u = e.opposite(x);
         int p = part[x.getIndex()];
         if (p != part[u.getIndex()]) {
            ArrayList block = new ArrayList();
            for (NodeIterator ni = layers.nodes(); ni.hasMore(); ni.advance()) {
               if (part[ni.currentNode().getIndex()] == p) {
                  block.add(ni.currentNode());
               }
            }
            // Example: order a b c d e with parts a,b = main and c,d = 1; hidden edge b-d gives x
            // = d, u = b, block [c, d] rotated to [d, c], and the order becomes a b d c e.
            Collections.rotate(block, -block.indexOf(x));
            // u's part differs from p, so u is not in the block and its list node stays valid
            // while block nodes are removed and inserted one after another behind it.
            ListNode at = layers.findNode(u);
            for (Object n : block) {
               layers.remove(n);
               at = layers.insertAfter(n, at);
               // Merging the block into u's part means a later hidden edge between the same two
               // parts moves nothing more.
               part[((Node2) n).getIndex()] = part[u.getIndex()];
            }
            moved = true;
         }
      }
      if (!moved) {
         return false;
      }
      for (EdgeIterator ei = hiddenEdges.newIterator(); ei.hasMore(); ei.advance()) {
         workGraph.unhideEdge(ei.currentEdge());
      }
      int nextIndex = 1;
      for (NodeIterator ni = layers.nodes(); ni.hasMore(); ni.advance()) {
         indices[ni.currentNode().getIndex()] = nextIndex++;
      }
      lastNode = layers.last();
      return true;
   }

   /**
    * Records for each node an edge to its neighbour in the order: leftSegments an edge to the
    * following node, rightSegments one to the preceding node, null where none was found. Both maps
    * are first cleared for every node in layers. The first node gets no left segment and the last
    * no right segment; when several edges qualify, the last one headCursor yields stays.
    */
   protected void assignSegments(NodeMap leftSegments, NodeMap rightSegments, NodeList2 layers) {
      NodeIterator ni = layers.nodes();
      while (ni.hasMore()) {
         Node2 nxtNode = ni.currentNode();
         leftSegments.set(nxtNode, null);
         rightSegments.set(nxtNode, null);
         ni.advance();
      }
      ni = layers.nodes();
      while (ni.hasMore()) {
         Node2 nxtNode = ni.currentNode();
         ListNode lnNode = layers.findNode(nxtNode);
         for (EdgeIterator enIt = nxtNode.headCursor(); enIt.hasMore(); enIt.advance()) {
            Edge nxtSegment = enIt.currentEdge();
            if (nxtNode != layers.peekFirstValue() && nxtSegment.opposite(nxtNode) == layers.nextNode(lnNode).getValue()) {
               leftSegments.set(nxtNode, nxtSegment);
            } else if (nxtNode != layers.peekLastValue() && nxtSegment.opposite(nxtNode) == layers.prevNode(lnNode).getValue()) {
               rightSegments.set(nxtNode, nxtSegment);
            }
         }
         ni.advance();
      }
   }

   /**
    * Maps each node to the set of given edges touching it, adding each edge under its source and
    * its target and creating the set when a node is first met. Example: edges a-b and b-c give a
    * to {a-b}, b to {a-b, b-c}, c to {b-c}; nodes touching none stay unmapped.
    */
   protected void indexEdgesByEndpoint(ElementSet edges, NodeMap index) {
      for (EdgeIterator enIt = edges.newIterator(); enIt.hasMore(); enIt.advance()) {
         Edge nxtEdge = enIt.currentEdge();
         Node2 head = nxtEdge.source();
         Node2 tail = nxtEdge.target();
         if (index.read(head) == null) {
            ElementSet mendList = new ElementSet();
            mendList.add(nxtEdge);
            index.set(head, mendList);
         } else {
            ((ElementSet) index.read(head)).add(nxtEdge);
         }
         if (index.read(tail) == null) {
            ElementSet mendList = new ElementSet();
            mendList.add(nxtEdge);
            index.set(tail, mendList);
         } else {
            ((ElementSet) index.read(tail)).add(nxtEdge);
         }
      }
   }

   /**
    * Fixes each node's cyclic edge order. The list holds the left segment, the primary-path edges
    * sorted by leftOrder, the right segment, then the secondary-path edges sorted by rightOrder;
    * an edge whose source is not the node, or that is already listed, is replaced by
    * inputGraph.getReverse of it. sortPrimary then orders the node's edges by their index in that
    * list. At sinkNode the first edge added after the left segment becomes pivotEdge while it is
    * null.
    */
   protected void orderLayers(
         ElementSet primaryPaths,
         ElementSet forcedPaths,
         NodeMap leftSegments,
         NodeMap rightSegments,
         int[] indices) {
      NodeMap upwardEdgeMap = workGraph.newNodeMap();
      NodeMap downwardEdgeMap = workGraph.newNodeMap();
      indexEdgesByEndpoint(primaryPaths, upwardEdgeMap);
      indexEdgesByEndpoint(forcedPaths, downwardEdgeMap);
      processInputEdges();
      // Both comparators hold a reference to the same indices array.
      leftOrder.setPositions(indices);
      rightOrder.setPositions(indices);
      NodeIterator ni = workGraph.nodeIterator();
      while (ni.hasMore()) {
         Node2 nxtNode = ni.currentNode();
         // edges around this node, each oriented to start at it
         ElementSet processedEdges = new ElementSet();
         ElementSet forwardEdges = (ElementSet) upwardEdgeMap.read(nxtNode);
         if (forwardEdges != null) {
            leftOrder.setNode(nxtNode);
            forwardEdges.sort(leftOrder);
         }
         ElementSet backwardEdges = (ElementSet) downwardEdgeMap
               .read(nxtNode);
         if (backwardEdges != null) {
            rightOrder.setNode(nxtNode);
            backwardEdges.sort(rightOrder);
         }
         // The left segment, turned to start at this node, goes first.
         Edge mEdge = (Edge) leftSegments.read(nxtNode);
         if (mEdge != null) {
            if (mEdge.source() == nxtNode) {
               processedEdges.add(mEdge);
            } else {
               processedEdges.add(inputGraph.getReverse(mEdge));
            }
         }
         Edge nxtEdge = null, leftEdge = null;
         boolean b = false;
         Node2 left = null, right = null;
         if (forwardEdges != null) {
            for (EdgeIterator efIt = forwardEdges.newIterator(); efIt
                  .hasMore(); efIt.advance()) {
               nxtEdge = efIt.currentEdge();
               left = nxtEdge.source();
               right = nxtNode;
               if (left == right && !processedEdges.contains(nxtEdge)) {
                  processedEdges.add(nxtEdge);
               } else {
                  processedEdges.add(inputGraph.getReverse(nxtEdge));
               }
               if (nxtNode == sinkNode && pivotEdge == null) {
                  pivotEdge = processedEdges.last();
               }
            }
         }
         // b marks the right segment as done or absent: when there is one, the loop adds it on its
         // first pass, adds the secondary edges on the second, then breaks.
         nxtEdge = (Edge) rightSegments.read(nxtNode);
         if (nxtEdge == null) {
            b = true;
         } else {
            left = nxtEdge.source();
            right = nxtNode;
         }
         while (true) {
            if (b) {
               if (backwardEdges != null) {
                  for (EdgeIterator efIt = backwardEdges.newIterator(); efIt
                        .hasMore(); efIt.advance()) {
                     leftEdge = efIt.currentEdge();
                     left = leftEdge.source();
                     right = nxtNode;
                     if (left == right && !processedEdges.contains(leftEdge)) {
                        processedEdges.add(leftEdge);
                     } else {
                        processedEdges.add(inputGraph.getReverse(leftEdge));
                     }
                     if (nxtNode == sinkNode && pivotEdge == null) {
                        pivotEdge = processedEdges.last();
                     }
                  }
               }
               break;
            } else if (left == right) {
               processedEdges.add(nxtEdge);
            } else {
               processedEdges.add(inputGraph.getReverse(nxtEdge));
            }
            if (nxtNode == sinkNode && pivotEdge == null) {
               pivotEdge = processedEdges.last();
            }
            b = true;
         }
         ordering.setEdgeList(processedEdges);
         nxtNode.sortPrimary(ordering);
         ni.advance();
      }
      workGraph.disposeNodeMap(upwardEdgeMap);
      workGraph.disposeNodeMap(downwardEdgeMap);
   }

   /**
    * Calls prepareEdge through the diagram, cast to EditableDiagram, on each edge of workGraph;
    * orderLayers runs it before any node's order is built.
    */
   protected void processInputEdges() {
      ElementSet edges = new ElementSet(workGraph.edges());
      for (EdgeIterator eit = edges.newIterator(); eit.hasMore(); eit.advance()) {
         ((EditableDiagram) inputGraph).prepareEdge(eit.currentEdge());
      }
   }

   /**
    * Called at the end of every non-empty planarize call; does nothing here and may be overridden.
    */
   public void afterLayout() {
   }

//---------------------------DEBUG METHODS--------------------------
   protected void printVertexOrder(int[] i) throws Exception {
      // Logs each node of workGraph with its position in i, looked up by node index.
      Logger.log(0, "VERTEX ORDER");
      NodeIterator ni = workGraph.nodeIterator();
      while (ni.hasMore()) {
         Node2 n = ni.currentNode();
         Logger.log(0, "Node: " + n + " index: " + i[n.getIndex()]);
         ni.advance();
      }
   }

   protected void printEdgePartition(ArrayList upper, ArrayList lower) throws Exception {
      // Logs the edges of both lists under SET ONE and SET TWO, then each edge in hiddenEdges.
      Logger.log(0, "EDGE PARTITION RESULT");
      Logger.log(0, "SET ONE");
      for (int i = 0; i < upper.size(); i++) {
         Logger.log(0, " edge: " + upper.get(i));
      }
      Logger.log(0, "SET TWO");
      for (int i = 0; i < lower.size(); i++) {
         Logger.log(0, " edge: " + lower.get(i));
      }
      Logger.log(0, "HIDDEN EDGES");
      EdgeIterator ei = hiddenEdges.newIterator();
      while (ei.hasMore()) {
         Logger.log(0, " edge: " + ei.currentEdge());
         ei.advance();
      }
   }

   protected void printIncidentEdges(NodeMap fas, NodeMap las, EdgeMap sm, EdgeMap im) throws Exception {
      // For each node logs what im and sm hold for it, then each edge in the sets fas and las map
      // it to, skipping nodes with no set.
      Logger.log(0, "INCIDENT EDGES");
      NodeIterator ni = workGraph.nodeIterator();
      while (ni.hasMore()) {
         Node2 n = ni.currentNode();
         Logger.log(0, " Node: " + n + " ->: " + (Edge) im.read(n));
         Logger.log(0, " Node: " + n + " <-: " + (Edge) sm.read(n));
         ElementSet nm = (ElementSet) fas.read(n);
         if (nm != null) {
            EdgeIterator ni2 = nm.newIterator();
            while (ni2.hasMore()) {
               Logger.log(0, "  MIS1: Node: " + n + " Edge: " + ni2.currentEdge());
               ni2.advance();
            }
         }
         nm=(ElementSet)las.read(n);
         if (nm != null) {
            EdgeIterator ni2 = nm.newIterator();
            while (ni2.hasMore()) {
               Logger.log(0, "  MIS2: Node: " + n + " Edge: " + ni2.currentEdge());
               ni2.advance();
            }
         }
         ni.advance();
      }
   }
//----------------------COMPARATORS-----------------------------------

   public static class EdgeOrdering implements Comparator<Object> {

      ElementSet edgeList;

      public EdgeOrdering() {
      }

      public void setEdgeList(ElementSet fc) {
         edgeList = fc;
      }

      @Override
      public int compare(Object left, Object right) {
         Edge leftEdge = (Edge) left;
         Edge rightEdge = (Edge) right;
         int leftIndex = edgeList.indexOf(leftEdge);
         int rightIndex = edgeList.indexOf(rightEdge);
         return Sorting.compareInts(leftIndex, rightIndex);
      }
   }

   public static class UpwardComparator implements Comparator<Object> {

      Node2 node;
      /**
       * Indexed by Node2.getIndex; node and positions must both be set before compare is used.
       */
      int[] positions;

      public UpwardComparator() {
      }

      public void setNode(Node2 b) {
         node = b;
      }

      public void setPositions(int[] i) {
         positions = i;
      }

      @Override
      public int compare(Object o1, Object o2) {
         Edge e1 = (Edge) o1;
         Edge e2 = (Edge) o2;
         int p1 = positions[node.getIndex()];
         Node2 bn1 = e1.opposite(node);
         int a1 = positions[bn1.getIndex()];
         Node2 bn2 = e2.opposite(node);
         int a2 = positions[bn2.getIndex()];
         if (!(a1 > p1 && a2 > p1) && !(a1 < p1 && a2 < p1)) {
            if (a1 > a2) {
               return -1;
            } else if (a1 < a2) {
               return 1;
            } else {
               return 0;
            }
         } else if (a1 > a2) {
            return 1;
         } else if (a1 < a2) {
            return -1;
         } else {
            return 0;
         }
      }
   }

   public static class DownwardComparator implements Comparator<Object> {

      int[] positions;
      Node2 node;

      public DownwardComparator() {
      }

      public void setPositions(int[] i) {
         positions = i;
      }

      public void setNode(Node2 b) {
         node = b;
      }

      @Override
      public int compare(Object o1, Object o2) {
         Edge e1 = (Edge) o1;
         Edge e2 = (Edge) o2;
         int p1 = positions[node.getIndex()];
         Node2 bn1 = e1.opposite(node);
         int a1 = positions[bn1.getIndex()];
         Node2 bn2 = e2.opposite(node);
         int a2 = positions[bn2.getIndex()];
         if (!(a1 > p1 && a2 > p1) && !(a1 < p1 && a2 < p1)) {
            if (a1 > a2) {
               return 1;
            } else if (a1 < a2) {
               return -1;
            } else {
               return 0;
            }
         } else if (a1 > a2) {
            return -1;
         } else if (a1 < a2) {
            return 1;
         } else {
            return 0;
         }
      }
   }

   /**
    * Weight lookup handed to PathRouter: an Edge key yields the diagram's weight for that edge and
    * any other key yields 1. It reads planarizer.inputGraph at each call, so it follows the
    * diagram of the current planarize call.
    */
   private static final class LayerIndexer extends AbstractTypedMap {

      private final Planarizer planarizer;

      public LayerIndexer(Planarizer planarizer) {
         this.planarizer = planarizer;
      }

      @Override
      public int readInt(Object key) {
         if (key instanceof Edge) {
            return planarizer.inputGraph.getWeight((Edge) key);
         } else {
            return 1;
         }
      }

   }

}
