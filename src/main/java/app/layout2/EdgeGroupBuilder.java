/*
 * Finds group nodes whose children can be laid out together and turns each one into a row of
 * layout work. buildGroups walks every node of the graph and tests it with isEdgeCandidate against
 * a CollisionIndex made for that pass. For each node that passes, it gathers the node and its
 * children into one list. collectRows then wraps each list in a ConstrainedForceLayout, and the
 * group mode setting adds extra edge filters.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.layout.CollisionIndex;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.List;

class EdgeGroupBuilder extends LayoutStage {

   EdgeGroupBuilder(Attribute attribute, NodeMap compMap) {
      super(attribute, compMap);
      // stageIndex serves as the minimum child count a group needs in isEdgeCandidate.
      stageIndex = attribute.getMinChainLength();
   }


   @Override
   List<Object> collectRows(Graph ig) {
      Guard sets = buildGroups(ig);
      ArrayList<Object> rows = new ArrayList<>();
      for (int i = 0; i < sets.size(); i++) {
         rows.add(new ConstrainedForceLayout((NodeList2) sets.get(i), ig, config, false));
      }
      return rows;
   }


   /**
    * Every test must hold: the node is a group, is to be placed, has at least stageIndex children,
    * and is not flagged in compMap, where a null map flags nothing. It must also meet the active
    * group mode's edge rule and have no child that is itself a group or not to be placed.
    */
   protected boolean isEdgeCandidate(NodeMap compMap, CollisionIndex collisionGraph, Node2 n) {
      return collisionGraph.isGroupNode(n)
              && shouldPlace(n)
              && collisionGraph.getChildren(n).size() >= stageIndex
              && (null == compMap || !compMap.readBoolean(n))
              && (!isGroupsWithoutInterEdges() || isIsolated(collisionGraph, n))
              && (!isGroupsWithoutEdges() || hasNoPositiveEdge(collisionGraph, n))
              && allTargetsValid(collisionGraph, n);
   }


   protected boolean allTargetsValid(CollisionIndex collisionGraph, Node2 n) {
      for (NodeIterator it = collisionGraph.getChildren(n).iterator4(); it.hasNext(); it.next()) {
         Node2 m = it.current2();
         // One nested group or unplaceable child is enough to reject the whole group.
         if (collisionGraph.isGroupNode(m) || !shouldPlace(m)) return false;
      }
      return true;
   }


   private boolean hasNoPositiveEdge(CollisionIndex cg, Node2 n) {
      for (NodeIterator it = cg.getChildren(n).iterator4(); it.hasNext(); it.next()) {
         Node2 m = it.current2();
         // Any child with a positive total size rejects the group; a group with no children
         // passes.
         int size = m.getTotalSize();
         if (size > 0) return false;
      }
      return true;
   }


   private boolean isIsolated(CollisionIndex cg, Node2 n) {
      // Checked on the group node only, with edges in both directions counted.
      return cg.getEdgesGoingIn(n).isEmpty() && cg.getEdgesGoingOut(n).isEmpty();
   }


   protected NodeList2 collectGroup(CollisionIndex collisionGraph, Node2 n) {
      NodeList2 group = new NodeList2();
      // The group node comes first in the list, followed by its children in the index's order.
      group.add(n);
      for (NodeIterator it = collisionGraph.getChildren(n).iterator4(); it.hasNext(); it.next()) {
         Node2 m = it.current2();
         group.add(m);
      }
      return group;
   }

   protected Guard buildGroups(Graph g) {
      CollisionIndex collisionGraph = new CollisionIndex(g);
      Guard groups = new Guard();
      NodeMap compMap = (NodeMap) g.getDataProvider(Attribute.NODE_MAP);
      for (NodeIterator it = g.nodeIterator(); it.hasNext(); it.next()) {
         Node2 n = it.current2();
         if (isEdgeCandidate(compMap, collisionGraph, n)) {
            NodeList2 group = collectGroup(collisionGraph, n);
            groups.add(group);
         }
      }
      // The index is disposed once all lists are built; the returned lists hold graph nodes, not
      // index data.
      collisionGraph.dispose();
      return groups;
   }




   private boolean isGroupsWithoutInterEdges() {
      // Both values are cast to byte before comparing, so only their low eight bits decide the
      // match.
      return (byte) config.getGroupMode().getValue() == (byte) Heuristic.GROUPS_WITHOUT_INTER_EDGES.getValue();
   }



   private boolean isGroupsWithoutEdges() {
      return (byte) config.getGroupMode().getValue() == (byte) Heuristic.GROUPS_WITHOUT_EDGES.getValue();
   }



}
