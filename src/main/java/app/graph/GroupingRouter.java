/*
 * Runs the delegate matcher either over the whole graph or once per node group, collecting all
 * returned nodes into one cursor. Before routing, buildRoutingOptions finds ring sets and, through
 * a NodeGroup, deletes every edge of each set except its first; that NodeGroup's flushPending is
 * called once routing is done. For grouping, a second NodeGroup has removeNodesCascading applied
 * for each group before the delegate runs and removeNodeList after it, and it is flushed at the
 * end.
 */
package app.graph;

import app.graph2.Guard;
import app.graph2.CursorFactory;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;
import app.graph2.ElementSet;
import app.graph2.RingSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Splits the nodes into groups by their PartitionGraph.KEY value and runs the delegate once per
 * group, appending each result in group order. Without that reader it just delegates.
 */
public class GroupingRouter implements CursorFactory {
   private final CursorFactory delegate = new GraphMatcher();
   /**
    * Serves as the map key for nodes whose reader value is null, so all such nodes fall into one
    * group.
    */
   private static final Object nullKey = new Object();

   @Override
   public NodeIterator cursorOf(Graph b) {
      NodeGroup group = buildRoutingOptions(b);
      int[] guard = Guard.getGuard();
      Reader kId = b.getReader(PartitionGraph.KEY);
      NodeIterator result;
      grouped: {
         if (kId == null) {
            result = delegate.cursorOf(b);
            if (guard != null)
               break grouped;
         }
         NodeList2 toReturn = new NodeList2();
         ArrayList<NodeList2> edgeGroup = groupEdges(b, kId);
         NodeGroup left = new NodeGroup(b);
         left.removeAllNodes();
         // Groups are processed in the order groupEdges created them, so the output lists nodes
         // group by group.
         Iterator<NodeList2> groups = edgeGroup.iterator();
         while (true) {
            if (groups.hasNext()) {
               NodeList2 nodes = groups.next();
               left.removeNodesCascading(nodes, true);
               toReturn.addFromCursor(delegate.cursorOf(b));
               left.removeNodeList(nodes);
               if (guard == null)
                  break;
               continue;
            }
            left.flushPending();
            break;
         }
         result = toReturn.iterator4();
      }
      if (group != null)
         group.flushPending();
      return result;
   }

   // Groups the nodes by the value the reader gives for them; nodes without a value share one group
   private static ArrayList groupEdges(Graph b, Reader kId) {
      // Groups follow the order in which each key is first met: keys A, B, A and null on four
      // nodes give the lists [n1, n3], [n2] and [n4].
      ArrayList<NodeList2> edgeGroup = new ArrayList<>();
      int[] guard = Guard.getGuard();
      NodeList2 curGroup;
      HashMap<Object, NodeList2> groupMap = new HashMap<Object, NodeList2>();
      NodeIterator e = b.nodes();
      while (e.hasMore()) {
         Node2 cur = e.current2();
         Object key = kId.read(cur);
         if (key == null)
            key = nullKey;
         curGroup = groupMap.get(key);
         added: {
            if (curGroup != null) {
               curGroup.add(cur);
               if (guard != null)
                  break added;
            }
            curGroup = new NodeList2(cur);
            edgeGroup.add(curGroup);
            groupMap.put(key, curGroup);
         }
         e.advance();
         if (guard == null)
            break;
      }
      return edgeGroup;
   }

   private static NodeGroup buildRoutingOptions(Graph b) {
      // Ring sets are searched with false and no start node; when none exist the method returns
      // null and cursorOf skips the final flush.
      ElementSet rset[] = RingSets.findRingSets(b, false, (Node2) null);
      int[] guard = Guard.getGuard();
      NodeGroup left = null;
      if (rset.length > 0) {
         left = new NodeGroup(b);
         int cursorIndex = 0;
         while (cursorIndex < rset.length) {
            ElementSet cur = rset[cursorIndex];
            EdgeIterator edge = cur.newIterator();
            while (true) {
               if (edge.hasMore()) {
                  Edge pending = edge.currentEdge();
                  if (guard == null)
                     break;
                  // Keeps each set's first edge and hands all the others to deleteEdge.
                  if (pending != cur.firstEdge())
                     left.deleteEdge(pending);
                  edge.advance();
                  continue;
               }
               ++cursorIndex;
               break;
            }
            if (guard == null)
               return left;
         }
      }
      return left;
   }
}
