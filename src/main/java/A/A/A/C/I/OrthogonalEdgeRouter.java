/*
 * Lays out a graph with a core layouter after reshaping it so that it passes
 * SeriesParallelChecker, then undoes the reshaping and routes the remaining edges. layout reverses
 * the edges that ConnectedEdges.augmentWeighted marks, adds helper edges and nodes, and builds a
 * tree edge set that starts with one edge per node. The helper methods then refine that set; each
 * one hides the non-tree edges, tries a change, keeps it when checkFeasible passes and repeats the
 * pass. Only tree edges stay visible while propagate runs the core layouter. Afterwards the
 * reversed edges are flipped back, helpers are removed, and the non-tree edges plus the edges at
 * group nodes are routed by the edge layouter through applyWithKey; the helpers read cancelCheck,
 * which layout assigns first.
 */
package A.A.A.C.I;

import app.graph2.AttributeMap;
import app.graph2.CachedState;
import app.graph2.ConnectedEdges;
import app.graph2.CycleDetector;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;

import app.graph2.Graphs;
import app.graph2.IndependentSets;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.Accessors;
import app.graph2.NodeSpacing;
import app.layout.Block;
import app.layout.ChainLink;
import app.layout.CollisionIndex;
import app.layout.ContextConfig;
import app.layout.FeatureFlags;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;
import app.layout.LabelStyle;
import app.layout.Layouter;
import app.layout.PathKind;
import app.layout.PathValue;
import app.layout.Keys;
import app.layout.PortKeys;
import app.bus.routing.Owner;
import app.bus.routing.RoutingScope;
import A.A.A.C.L.penalty.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout stage that augments the graph until it passes the series-parallel
 * check, runs the core layouter on it and afterwards restores the original
 * edges, routing the edges that were not kept with its edge layouter.
 */
class OrthogonalEdgeRouter extends ChainLink
{

   /**
    * Creates a new instance.
    */
   public OrthogonalEdgeRouter()
   {
      super((Layouter) null);
      // Initialize to default edge routing algorithm
      Settings gl = new Settings((Layouter) null);
      gl.getEdgeLayoutDescriptor().setAssignmentMode(Owner.BOTH);
      layouter = gl;
      // applyWithKey publishes the edges to route under this key, so the layouter reads its
      // selection from FilterMode.affectedEdgesKey unless setRoutingKey changes it.
      routingKey = FilterMode.affectedEdgesKey;
   }

   /**
    * Builds the initial tree by picking, per node, the edge of least weight among those its
    * forwardCursorFrom cursor yields. The strict comparison keeps the first of equal weights, so
    * with weights 3, 1, 1 the second edge is chosen; with the constant weight that layout passes,
    * the first edge of the cursor wins. chosen is added even when it stayed null. When the
    * SegmentLengths flag is set, only the first edge of the first node is examined.
    */
   private static ElementSet selectMinEdges(app.graph2.Graph graph, Reader weights)
   {
      ElementSet chosenEdges = new ElementSet();
      boolean flag = SegmentLengths.needsInitialization();
      NodeIterator nodes = graph.nodes();
      while (nodes.ok())
      {
         Node2 node = nodes.current2();
         Edge chosen = null;
         EdgeIterator edges = node.forwardCursorFrom((Edge) null);
         while (edges.ok())
         {
            if (chosen == null
                  || weights.readDouble(chosen) > weights.readDouble(edges.currentEdge()))
            {
               chosen = edges.currentEdge();
            }
            edges.next();
            if (flag)
            {
               break;
            }
         }
         chosenEdges.add(chosen);
         nodes.next();
         if (flag)
         {
            return chosenEdges;
         }
      }
      return chosenEdges;
   }

   /**
    * Tries to exchange the tree edge leaving each of the given nodes for one
    * of the node's marked outgoing edges, keeping an exchange whenever the
    * graph stays feasible.
    *
    * @param graph
    *           the graph
    * @param startNodes
    *           the nodes whose outgoing edges are examined
    * @param set
    *           the edges of the tree
    * @param marked
    *           marks the edges that may be used instead
    * @param grouping
    *           the helper passed to the feasibility check
    */
   private void relaxEdges(Graph graph, NodeList2 startNodes, Set<Object> set,
         Reader marked, OrthogonalEdgeRouter2 grouping)
   {
      // Start nodes that own an unmarked tree edge; the exchange passes below try only these
      // nodes.
      NodeList2 reached = new NodeList2();
      // Per start node, the marked edges from its backward cursor that may take the place of its
      // tree edge.
      NodeMap nodeMap = Factory.createSourceReadable();
      boolean inputFeasible = SegmentLengths.isInitialized();
      // Per reached node, the tree edge to exchange; if a node has several unmarked tree edges,
      // the last one seen is kept.
      NodeMap cycles = Factory.createSourceReadable();
      NodeIterator starts = startNodes.iterator4();
      outer: while (true)
      {
         boolean more = starts.ok();
         scan: while (more)
         {
            Node2 node = starts.current2();
            ElementSet candidates = new ElementSet();
            EdgeIterator edges = node.backwardCursorFrom((Edge) null);
            while (edges.ok())
            {
               Edge edge = edges.currentEdge();
               more = marked.readBoolean(edge);
               if (!inputFeasible)
               {
                  continue scan;
               }
               check:
               {
                  // A marked edge skips the tree test, so only unmarked tree edges are recorded;
                  // with existingRoutes as the marks, those are edges created during layout, which
                  // an original edge may then replace.
                  if (more)
                  {
                     candidates.add(edge);
                     if (inputFeasible)
                     {
                        break check;
                     }
                  }
                  if (set.contains(edge))
                  {
                     reached.add(node);
                     cycles.set(node, edge);
                  }
               }
               edges.next();
               if (!inputFeasible)
               {
                  break;
               }
            }
            nodeMap.set(node, candidates);
            starts.next();
            if (inputFeasible)
            {
               continue outer;
            }
            break;
         }
         // From here on only tree edges are visible, so each check sees the tree with exactly one
         // trial exchange applied.
         NodeGroup i = new NodeGroup(graph);
         addUnmarkedNodes(graph, i, set);
         boolean bool = true;
         // Passes repeat while the previous pass made an exchange and the run is not cancelled,
         // because one exchange can make another feasible.
         relax: while (bool && !cancelCheck.isCancelled())
         {
            bool = false;
            NodeIterator reachedNodes = reached.iterator4();
            nodes: while (true)
            {
               boolean flag = reachedNodes.ok();
               step: while (flag)
               {
                  Node2 s1 = reachedNodes.current2();
                  Edge treeEdge = (Edge) cycles.read(s1);
                  ElementSet candidates = (ElementSet) nodeMap.read(s1);
                  if (!inputFeasible)
                  {
                     continue relax;
                  }
                  EdgeIterator edges = candidates.edgeCursor();
                  while (edges.ok())
                  {
                     Edge t = edges.currentEdge();
                     // The candidate is shown and the tree edge hidden just for the check; the
                     // tree edge is shown again right after, so a rejected trial leaves the
                     // visible graph as it was.
                     i.unhide(t);
                     i.hide(treeEdge);
                     boolean feasible = checkFeasible(graph, grouping);
                     i.unhide(treeEdge);
                     flag = feasible;
                     if (!inputFeasible)
                     {
                        continue step;
                     }
                     if (flag)
                     {
                        // Keeping the exchange: the candidate joins the tree and stays visible,
                        // the node leaves reached so it is not tried again, and its old tree edge
                        // is deleted from the graph rather than hidden.
                        set.add(t);
                        reached.unlinkCursor(reachedNodes);
                        graph.removeEdge(treeEdge);
                        bool = true;
                        if (inputFeasible)
                        {
                           break;
                        }
                     }
                     // A rejected candidate is hidden again so it does not take part in later
                     // checks.
                     i.hide(t);
                     edges.next();
                     if (!inputFeasible)
                     {
                        break;
                     }
                  }
                  reachedNodes.next();
                  if (!inputFeasible)
                  {
                     break;
                  }
                  continue nodes;
               }
               if (!inputFeasible)
               {
                  break;
               }
               continue relax;
            }
            break;
         }
         // Shows every edge this group hid, including rejected candidates.
         i.unhideAll();
         return;
      }
   }

   /**
    * Tries to let each of the given edges start at the given node instead,
    * keeping a change whenever the graph stays feasible.
    *
    * @param graph
    *           the graph
    * @param movedEdges
    *           the edges to move
    * @param newSource
    *           the new source node
    * @param set
    *           the edges of the tree
    * @param grouping
    *           the helper passed to the feasibility check
    */
   private void rerouteEdgeGroup(Graph graph, ElementSet movedEdges, Node2 newSource,
         Set<Object> set, OrthogonalEdgeRouter2 grouping)
   {
      // Non-tree edges stay hidden while moving edges, so each check sees the tree plus the moved
      // edge; layout calls this with the edges it created for source nodes and with virtualTarget
      // as newSource.
      NodeGroup g;
      boolean bool;
      g = new NodeGroup(graph);
      addUnmarkedNodes(graph, g, set);
      boolean flag3 = SegmentLengths.needsInitialization();
      bool = true;
      // Passes repeat while a move was kept, since a kept move can turn an earlier rejected one
      // feasible.
      outer: while (bool && !cancelCheck.isCancelled())
      {
         bool = false;
         EdgeIterator b2 = movedEdges.edgeCursor();
         while (b2.ok())
         {
            Edge s1 = b2.currentEdge();
            if (flag3)
            {
               continue outer;
            }
            // Edges already starting at newSource are left alone.
            if (s1.source() != newSource)
            {
               // Trial move: the old edge is hidden through the graph, a replacement from
               // newSource to the same target is created and checked, and the old edge is shown
               // again before the decision.
               graph.hideEdge(s1);
               Edge newEdge = graph.createEdge(newSource, s1.target());
               boolean flag = checkFeasible(graph, grouping);
               graph.unhideEdge(s1);
               if (flag)
               {
                  // Keeping the move: the replacement joins the tree and the old edge leaves both
                  // movedEdges and the graph.
                  set.add(newEdge);
                  movedEdges.unlinkCursor(b2);
                  graph.removeEdge(s1);
                  bool = true;
                  if (flag3)
                  {
                     graph.removeEdge(newEdge);
                  }
               }
               else
               {
                  // A rejected replacement is deleted, leaving the edge as it was.
                  graph.removeEdge(newEdge);
               }
            }
            b2.next();
            if (flag3)
            {
               break;
            }
         }
         if (flag3)
         {
            break;
         }
      }
      g.unhideAll();
   }

   /**
    * Runs SeriesParallelChecker on the graph as the caller has left it, which is why callers hide
    * and show edges around each call; grouping is null for graphs with 300 or more edges or with
    * trivial grouping.
    */
   private boolean checkFeasible(Graph graph, OrthogonalEdgeRouter2 grouping)
   {
      cancelCheck.isCancelled();
      return SeriesParallelChecker.checkSeriesParallel(graph, null,
            grouping);
   }

   /**
    * Tries to add the marked edges that are not yet in the tree, keeping each
    * one whose insertion leaves the graph feasible.
    *
    * @param graph
    *           the graph
    * @param set
    *           the edges of the tree
    * @param marked
    *           marks the edges that may be inserted
    * @param grouping
    *           the helper passed to the feasibility check
    */
   private void insertNodes(Graph graph, Set<Object> set, Reader marked,
         OrthogonalEdgeRouter2 grouping)
   {
      // Candidates are gathered before hiding, since they are exactly non-tree edges that
      // addUnmarkedNodes is about to hide.
      ElementSet fc1 = new ElementSet();
      boolean flag3 = SegmentLengths.isInitialized();
      EdgeIterator b = graph.edges();
      while (b.ok())
      {
         Edge e = b.currentEdge();
         if (marked.readBoolean(e) && !set.contains(e))
         {
            fc1.add(e);
         }
         b.next();
         if (!flag3)
         {
            break;
         }
      }
      NodeGroup hider = new NodeGroup(graph);
      addUnmarkedNodes(graph, hider, set);
      // Greedy in graph edge order: an accepted edge stays visible and constrains later checks, so
      // of two edges that are each feasible alone but not together, the first one met is kept.
      EdgeIterator edges = fc1.edgeCursor();
      while (edges.ok())
      {
         Edge e = edges.currentEdge();
         hider.unhide(e);
         boolean flag = checkFeasible(graph, grouping);
         if (!flag3)
         {
            return;
         }
         if (flag)
         {
            set.add(e);
            if (!flag3)
            {
               hider.hide(e);
            }
         }
         else
         {
            // A rejected edge is hidden again so later checks run without it.
            hider.hide(e);
         }
         edges.next();
         if (!flag3)
         {
            break;
         }
      }
      hider.unhideAll();
   }

   /**
    * A recorder must be set first, since its setCurrentRoutes is called without a null check.
    * Steps: wrap node ids, mark original edges, hide group nodes, reverse edges, link source
    * nodes, pick and refine tree edges, run the core layouter on the tree, then undo the changes
    * and route the non-tree edges.
    */
   @Override
   public void layout(Graph graph)
   {
      boolean flag2 = SegmentLengths.isInitialized();
      // Graphs that are null, empty or edgeless, or that SeriesParallelLayout.layoutGraph accepts,
      // go straight to the core layouter; layoutGraph runs only after the other three tests fail.
      if (graph == null || graph.isEmpty() || graph.edgeCount() == 0
            || new SeriesParallelLayout().layoutGraph(graph))
      {
         propagate(graph);
         if (flag2)
         {
            return;
         }
      }
      // Assigned before any helper runs, since relaxEdges, rerouteEdgeGroup, checkFeasible and the
      // hub loop poll it.
      cancelCheck = CachedState.forGraph(graph);
      // Size gate: with 299 edges the grouping helper and the refinement passes run; with 300 or
      // more they are skipped and the tree stays as first built.
      boolean flag = graph.edgeCount() < 300;
      OrthogonalEdgeRouter2 grouping = null;
      if (flag && !CollisionIndex.isTrivial(graph))
      {
         grouping = new OrthogonalEdgeRouter2(graph, null);
      }
      Reader nodeIds = graph.getDataProvider(GroupingDataKeys.NODE_ID_KEY);
      if (nodeIds != null)
      {
         // The wrapper answers with the node's own object when the original provider yields null;
         // the original provider is put back after compaction.
         graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultingMapper(nodeIds));
      }
      // Marks every edge present now. Edges created later read unmarked, which tells original
      // edges from helpers: only marked edges are offered by relaxEdges and insertNodes, and
      // unmarked ones are deleted at the end.
      EdgeMap existingRoutes = Factory.createSourceProperty();
      EdgeIterator edges = graph.edges();
      while (edges.ok())
      {
         existingRoutes.setBoolean(edges.currentEdge(), true);
         edges.next();
         if (!flag2)
         {
            return;
         }
      }
      Set<Object> unmarkedEdges = new HashSet<Object>();
      // Group nodes are hidden from the core layouter; their incident edges go into unmarkedEdges
      // so the final routing covers them. The group is null when grouping is trivial.
      NodeGroup collision = buildNodeGroup(graph, unmarkedEdges);
      ElementSet il = new ElementSet();
      EdgeMap rm = Factory.createSourceProperty();
      // augmentWeighted marks in rm the edges to flip; each marked edge is reversed together with
      // its points and listed in il so restoreEdges can flip it back.
      ConnectedEdges.augmentWeighted(graph, rm, (Reader) null);
      EdgeMap reachable;
      edges = graph.edges();
      while (true)
      {
         if (edges.ok())
         {
            Edge currentEdge = edges.currentEdge();
            reachable = rm;
            if (!flag2)
            {
               break;
            }
            if (reachable.readBoolean(currentEdge))
            {
               reverseEdge(currentEdge, graph);
               il.add(currentEdge);
            }
            edges.next();
            continue;
         }
         // reachable is a fresh map marking exactly the edges in il; the label and port wrappers
         // read it to tell reversed edges from the rest.
         reachable = Factory.createSourceProperty();
         break;
      }
      edges = il.edgeCursor();
      while (edges.ok())
      {
         reachable.setBoolean(edges.currentEdge(), true);
         edges.next();
         if (!flag2)
         {
            return;
         }
      }
      Reader originalEdgeLabelLayout = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
      Block pm = new StyleAdjuster();
      // Label data is swapped only when labels exist and at least one edge was reversed.
      if (originalEdgeLabelLayout != null && !il.isEmpty())
      {
         pm.applyLabelDescriptors(graph);
         AttributeMap m = Factory.createHashMapWritable();
         edges = il.edgeCursor();
         while (true)
         {
            if (edges.ok())
            {
               Edge edge = edges.currentEdge();
               // Each reversed edge gets rotated copies of its label configurations; BendMapper
               // serves them for reversed edges and the original provider for all others.
               ContextConfig[] bends = (ContextConfig[]) originalEdgeLabelLayout.read(edge);
               m.set(edge, cloneBends(bends));
               edges.next();
               if (!flag2)
               {
                  break;
               }
               continue;
            }
            graph.addDataProvider(PathKind.edgeLabelLayoutKey,
                  new BendMapper(reachable, m,
                        originalEdgeLabelLayout));
            break;
         }
      }
      NodeList2 isolated_targets = new NodeList2();
      ElementSet isolated_target_edges = new ElementSet();
      NodeIterator nodes = graph.nodes();
      int count;
      while (true)
      {
         if (nodes.ok())
         {
            Node2 g = nodes.current2();
            count = g.inDegree();
            if (!flag2)
            {
               break;
            }
            // A node without incoming edges (a source) is linked from another predecessor of one
            // of its successors. The edge is kept only if the graph still passes the forest
            // check; otherwise the node is collected as an isolated target.
            if (count == 0)
            {
               // Connect the node to a node that shares a predecessor with it,
               // unless that creates a cycle
               boolean reassigned = false;
               NodeIterator outEdges = g.primaryCursorView();
               preds: while (true)
               {
                  boolean more = outEdges.ok();
                  boolean done;
                  scan: while (true)
                  {
                     if (more)
                     {
                        done = reassigned;
                        if (!flag2)
                        {
                           break;
                        }
                        if (!done)
                        {
                           NodeIterator inEdges = outEdges.current2().secondaryCursorView();
                           while (inEdges.ok())
                           {
                              more = reassigned;
                              if (!flag2)
                              {
                                 continue scan;
                              }
                              if (more)
                              {
                                 break;
                              }
                              Node2 s0 = inEdges.current2();
                              if (s0 != g)
                              {
                                 // Trial edge from another predecessor to the source node; it
                                 // stays only if CycleDetector.isNotForest reports false.
                                 Edge nUEdge = graph.createEdge(s0, g);
                                 if (CycleDetector.isNotForest(graph))
                                 {
                                    graph.removeEdge(nUEdge);
                                    if (!flag2)
                                    {
                                       isolated_target_edges.add(nUEdge);
                                       reassigned = true;
                                    }
                                 }
                                 else
                                 {
                                    // The kept edge ends the search for this node and is
                                    // remembered so rerouteEdgeGroup can later try to start it at
                                    // virtualTarget instead.
                                    isolated_target_edges.add(nUEdge);
                                    reassigned = true;
                                 }
                              }
                              inEdges.next();
                              if (!flag2)
                              {
                                 break;
                              }
                           }
                           outEdges.next();
                           if (flag2)
                           {
                              continue preds;
                           }
                        }
                     }
                     done = reassigned;
                     break;
                  }
                  if (!done)
                  {
                     // No link could be kept, so the node becomes an isolated target.
                     isolated_targets.add(g);
                  }
                  break;
               }
            }
            nodes.next();
            continue;
         }
         count = isolated_targets.size();
         break;
      }
      // With two or more isolated targets a new node is created and linked to each, e.g. three
      // targets give one new node and three edges; with one target, that node itself is used. The
      // node is deleted at the end only in the first case.
      Node2 virtualTarget = count > 1 ? graph.createNode() : isolated_targets.firstNode();
      if (isolated_targets.size() > 1)
      {
         NodeIterator nodeCursor = isolated_targets.iterator4();
         while (nodeCursor.ok())
         {
            graph.createEdge(virtualTarget, nodeCursor.current2());
            nodeCursor.next();
            if (!flag2)
            {
               return;
            }
         }
      }
      Reader iw = Accessors.constant(Integer.valueOf(1));
      // All weights equal 1, so the tie rule in selectMinEdges keeps the first edge of each node's
      // forward cursor.
      ElementSet initialTree = selectMinEdges(graph, iw);
      // Non-tree edges are hidden only while sinks are computed, so that the sinks are those of
      // the initial tree.
      NodeGroup odc = new NodeGroup(graph);
      Set<Object> tree = new HashSet<Object>(initialTree);
      EdgeIterator b = graph.edges();
      while (b.ok())
      {
         Edge edge = b.currentEdge();
         if (!flag2)
         {
            return;
         }
         if (!tree.contains(edge))
         {
            odc.hide(edge);
         }
         b.next();
         if (!flag2)
         {
            break;
         }
      }
      // These nodes are also the start nodes of relaxEdges and the candidates for the hub.
      NodeList2 copy = Graphs.collectNodes(graph, true);
      odc.unhideAll();
      Set<Object> newInitialTree = new HashSet<Object>(initialTree);
      // The best sink becomes the hub that every other sink is joined to. If no sink qualifies,
      // a new node serves as the hub instead, and that node is removed at the end.
      Node2 repTarget = findBestNode(copy);
      // A new node acts as hub only when findBestNode returns null; repSource then holds that node
      // so it can be removed at the end.
      Node2 repSource = repTarget == null ? graph.createNode() : null;
      ElementSet alteredEdges = collectOpposite(repTarget == null ? repSource : repTarget,
            copy, graph, newInitialTree);
      // When an existing sink is the hub, a new node is placed behind it, and each edge created
      // to the hub is tried against this new node. A move is kept when feasible, and passes repeat
      // while something still moves.
      if (repSource == null && flag && !cancelCheck.isCancelled())
      {
         repSource = graph.createNode();
         // The edge from the hub to the new node enters the tree, and all non-tree edges are
         // hidden for the trials below.
         newInitialTree.add(graph.createEdge(repTarget, repSource));
         addUnmarkedNodes(graph, odc, newInitialTree);
         boolean needSourceTargetConnection = true;
         outer: while (true)
         {
            boolean retry = needSourceTargetConnection;
            attempt: while (retry)
            {
               if (!flag2)
               {
                  break outer;
               }
               if (cancelCheck.isCancelled())
               {
                  break;
               }
               needSourceTargetConnection = false;
               EdgeIterator inEdges = alteredEdges.edgeCursor();
               while (inEdges.ok())
               {
                  Edge edge = inEdges.currentEdge();
                  odc.hide(edge);
                  // Trial: the helper edge into the hub is hidden and its source is linked to
                  // repSource instead.
                  Edge nUEdge = graph.createEdge(edge.source(), repSource);
                  boolean feasible = checkFeasible(graph, grouping);
                  odc.unhide(edge);
                  retry = feasible;
                  if (!flag2)
                  {
                     continue attempt;
                  }
                  if (retry)
                  {
                     // Keeping the move: the helper edge is deleted and leaves alteredEdges, the
                     // new edge joins the tree, and another pass is requested.
                     graph.removeEdge(edge);
                     alteredEdges.unlinkCursor(inEdges);
                     newInitialTree.add(nUEdge);
                     needSourceTargetConnection = true;
                     if (!flag2)
                     {
                        graph.removeEdge(nUEdge);
                     }
                  }
                  else
                  {
                     graph.removeEdge(nUEdge);
                  }
                  inEdges.next();
                  if (!flag2)
                  {
                     break;
                  }
               }
               // Edges hidden before the first pass are shown again after each pass.
               odc.unhideAll();
               if (flag2)
               {
                  continue outer;
               }
               break;
            }
            break;
         }
      }
      // Chains are built over the initial tree, without the hub edges, while the edges chosen from
      // them go into newInitialTree.
      List<Object> chains = buildChains(graph, tree);
      reassignTargets(graph, il, newInitialTree, chains);
      // Refinement order: swap helper tree edges for original ones, move source-node links to
      // virtualTarget, then add remaining original edges; each step works on the tree the previous
      // one left.
      if (flag && !cancelCheck.isCancelled())
      {
         relaxEdges(graph, copy, newInitialTree, existingRoutes, grouping);
         rerouteEdgeGroup(graph, isolated_target_edges, virtualTarget, newInitialTree, grouping);
         insertNodes(graph, newInitialTree, existingRoutes, grouping);
      }
      // Only tree edges stay visible while the core layouter runs.
      addUnmarkedNodes(graph, odc, newInitialTree);
      Reader sourcePorts = graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
      Reader targetPorts = graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
      if ((sourcePorts != null || targetPorts != null) && !il.isEmpty())
      {
         // For a reversed edge the source key answers with the original target value and the
         // target key with the original source value, so constraints follow the flipped direction;
         // other edges read their own values.
         graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY,
               chooseMapping(reachable, sourcePorts, targetPorts));
         graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY,
               chooseMapping(reachable, targetPorts, sourcePorts));
      }
      Reader sourceGroups = graph.getDataProvider(Keys.SOURCE_GROUP_KEY);
      Reader targetGroups = graph.getDataProvider(Keys.TARGET_GROUP_KEY);
      if ((sourceGroups != null || targetGroups != null) && !il.isEmpty())
      {
         graph.addDataProvider(Keys.SOURCE_GROUP_KEY,
               chooseMapping(reachable, sourceGroups, targetGroups));
         graph.addDataProvider(Keys.TARGET_GROUP_KEY,
               chooseMapping(reachable, targetGroups, sourceGroups));
      }
      propagate(graph);
      odc.unhideAll();
      if (!il.isEmpty())
      {
         // Providers present before layout are put back; keys that had none are removed, dropping
         // the wrappers.
         if (sourcePorts != null)
         {
            graph.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, sourcePorts);
            if (!flag2)
            {
               graph.removeDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
            }
         }
         else
         {
            graph.removeDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
         }
         if (targetPorts != null)
         {
            graph.addDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY, targetPorts);
            if (!flag2)
            {
               graph.removeDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
            }
         }
         else
         {
            graph.removeDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
         }
         if (sourceGroups != null)
         {
            graph.addDataProvider(Keys.SOURCE_GROUP_KEY, sourceGroups);
            if (!flag2)
            {
               graph.removeDataProvider(Keys.SOURCE_GROUP_KEY);
            }
         }
         else
         {
            graph.removeDataProvider(Keys.SOURCE_GROUP_KEY);
         }
         if (targetGroups != null)
         {
            graph.addDataProvider(Keys.TARGET_GROUP_KEY, targetGroups);
            if (!flag2)
            {
               graph.removeDataProvider(Keys.TARGET_GROUP_KEY);
            }
         }
         else
         {
            graph.removeDataProvider(Keys.TARGET_GROUP_KEY);
         }
         if (originalEdgeLabelLayout != null && !il.isEmpty())
         {
            // The original label provider is reinstated and the descriptor change made by
            // applyLabelDescriptors is reverted.
            graph.addDataProvider(PathKind.edgeLabelLayoutKey, originalEdgeLabelLayout);
            pm.revertLabelDescriptors(graph);
         }
      }
      // Group nodes return before compaction and final routing.
      finishGroup(collision);
      runCompaction(graph);
      if (nodeIds != null)
      {
         graph.addDataProvider(GroupingDataKeys.NODE_ID_KEY, nodeIds);
      }
      // Edges in il, including those reversed by reassignTargets, are flipped back with their
      // points.
      restoreEdges(graph, il);
      EdgeIterator b9 = graph.edges();
      int remaining;
      while (true)
      {
         if (b9.ok())
         {
            // An edge without a mark from the start of layout is a helper created here and is
            // deleted.
            remaining = existingRoutes.readBoolean(b9.currentEdge()) ? 1 : 0;
            if (!flag2)
            {
               break;
            }
            if (remaining == 0)
            {
               graph.removeEdge(b9.currentEdge());
            }
            b9.next();
            continue;
         }
         remaining = isolated_targets.size();
         break;
      }
      // virtualTarget is removed only when it was created, that is with more than one isolated
      // target; repSource, when not null, is always a node created in this run.
      if (remaining > 1)
      {
         graph.removeNode(virtualTarget);
      }
      if (repSource != null)
      {
         graph.removeNode(repSource);
      }
      // The filter selects non-tree edges and edges at group nodes, so those get new routes from
      // the edge layouter while tree edges keep the core layouter's routes; the recorder receives
      // the same filter.
      ExclusionFilter d = new ExclusionFilter(newInitialTree, unmarkedEdges);
      applyWithKey(graph, d);
      recorder.setCurrentRoutes(d);
      // The grouping helper exists only for small graphs with non-trivial grouping.
      if (grouping != null)
      {
         grouping.dispose();
      }
   }

   /**
    * Applies the base normalisation, then, when the SegmentLengths flag is set, swaps NEAR and FAR
    * as rotateBend does for reversed edges; a FAR descriptor becomes NEAR either way.
    */
   private static class StyleAdjuster extends Block
   {
      @Override
      protected PathValue normalizeDescriptor(PathValue descriptor)
      {
         boolean flag = SegmentLengths.isInitialized();
         descriptor = super.normalizeDescriptor(descriptor);
         if (descriptor.isNear())
         {
            descriptor.setQuadrant(LabelStyle.FAR);
            if (flag)
            {
               return descriptor;
            }
         }
         if (descriptor.isFar())
         {
            descriptor.setQuadrant(LabelStyle.NEAR);
         }
         return descriptor;
      }
   }

   /**
    * A chain of nodes in path order plus the non-tree edges between its nodes; reassignTargets
    * uses a node's list position as its chain index.
    */
   private static class PathCandidate
   {

      private final NodeList2 nodes = new NodeList2();

      private final ElementSet edges = new ElementSet();

      private final Set<Object> seen = new HashSet<Object>();

      public PathCandidate(Node2 node)
      {
         nodes.add(node);
      }

      /**
       * Prepends the node; buildChains uses it while walking backward.
       */
      public void removeNode(Node2 node)
      {
         nodes.addFirst(node);
      }

      /**
       * Appends the node; buildChains uses it while walking forward.
       */
      public void pushNode(Node2 node)
      {
         nodes.addLast(node);
      }

      public NodeList2 getNodes()
      {
         return nodes;
      }

      public ElementSet getEdges()
      {
         return edges;
      }

      /**
       * The seen set drops repeats, since buildChains meets each edge between chain nodes from
       * both of its ends.
       */
      public void addEdge(Edge edge)
      {
         if (seen.add(edge))
         {
            edges.add(edge);
         }
      }

      public int indexOf(Node2 node)
      {
         return nodes.indexOf(node);
      }

   }

   /**
    * For each chain, turns the non-tree edges spanning it into a conflict graph and adds the edges
    * of an independent set of it to treeEdges. Edges pointing backward along the chain are
    * reversed in the graph and added to dead, so restoreEdges flips them back.
    */
   private void reassignTargets(Graph graph, ElementSet dead, Set<Object> treeEdges,
         List<Object> chains)
   {
      boolean flag = SegmentLengths.isInitialized();
      Iterator<Object> itr = chains.iterator();
      outer: while (true)
      {
         int hasNext = itr.hasNext() ? 1 : 0;
         chainLoop: while (hasNext != 0)
         {
            PathCandidate chain = (PathCandidate) itr.next();
            NodeList2 nodes = chain.getNodes();
            app.graph2.Graph distChainEg = new app.graph2.Graph();
            // incoming[i] holds the edges handled so far that span chain position i.
            ElementSet[] incoming = new ElementSet[nodes.size()];
            Map<Object, Object> chainEToChainCon = new HashMap<Object, Object>();
            Map<Object, Object> aToChainCon = new HashMap<Object, Object>();
            ElementSet chainEdges = chain.getEdges();
            edgeLoop: while (true)
            {
               EdgeIterator edges = chainEdges.edgeCursor();
               while (edges.ok())
               {
                  Edge currentEdge = edges.currentEdge();
                  // One conflict node per edge, with maps in both directions.
                  Node2 chainEdgeNode = distChainEg.createNode();
                  chainEToChainCon.put(chainEdgeNode, currentEdge);
                  aToChainCon.put(currentEdge, chainEdgeNode);
                  int srcIndex = chain.indexOf(currentEdge.source());
                  int trgIndex = chain.indexOf(currentEdge.target());
                  hasNext = srcIndex;
                  if (!flag)
                  {
                     continue chainLoop;
                  }
                  // An edge whose source lies later in the chain is reversed and its indices
                  // swapped, so it then runs from the lower to the higher index.
                  if (hasNext > trgIndex)
                  {
                     // Turn around edge
                     reverseEdge(currentEdge, graph);
                     dead.add(currentEdge);
                     int tmp = srcIndex;
                     srcIndex = trgIndex;
                     trgIndex = tmp;
                  }
                  Set<Object> collected = new HashSet<Object>();
                  int i = srcIndex;
                  // Conflict test over the positions this edge spans: an earlier edge met at any
                  // of them conflicts unless it starts at the same index or ends at the same
                  // index. Example: in chain a, b, c, d an edge 0 to 2 and an edge 1 to 3 meet at
                  // position 1 and conflict, while 0 to 3 and 0 to 2 share a start and do not.
                  while (i <= trgIndex)
                  {
                     ElementSet inner = incoming[i];
                     chainEdges = inner;
                     if (!flag)
                     {
                        continue edgeLoop;
                     }
                     scan:
                     {
                        if (chainEdges != null)
                        {
                           EdgeIterator itr2 = inner.edgeCursor();
                           do
                           {
                              if (!itr2.ok())
                              {
                                 break;
                              }
                              Edge currentEdge2 = itr2.currentEdge();
                              // collected keeps an earlier edge that spans several positions from
                              // being tested more than once against this edge.
                              boolean added = collected.add(currentEdge2);
                              if (!flag)
                              {
                                 break scan;
                              }
                              if (added
                                    && chain.indexOf(currentEdge2.source()) != srcIndex
                                    && chain.indexOf(currentEdge2.target()) != trgIndex)
                              {
                                 distChainEg.createEdge(chainEdgeNode,
                                       (Node2) aToChainCon.get(currentEdge2));
                              }
                              itr2.next();
                           }
                           while (flag);
                        }
                        if (inner == null)
                        {
                           inner = new ElementSet();
                           incoming[i] = inner;
                        }
                        inner.add(currentEdge);
                     }
                     i++;
                     if (!flag)
                     {
                        break;
                     }
                  }
                  edges.next();
                  if (!flag)
                  {
                     break;
                  }
               }
               // Edges of the independent set share no conflict, so they can join the tree
               // together.
               NodeIterator independentNodes = IndependentSets.findIndependentSet(distChainEg).iterator4();
               while (independentNodes.ok())
               {
                  treeEdges.add((Edge) chainEToChainCon.get(independentNodes.current2()));
                  independentNodes.next();
                  if (!flag)
                  {
                     continue outer;
                  }
                  if (!flag)
                  {
                     break;
                  }
               }
               if (!flag)
               {
                  return;
               }
               continue outer;
            }
         }
         return;
      }
   }

   /**
    * Reverses each edge in dead once more, points included; a null or empty dead does nothing.
    */
   private static void restoreEdges(Graph graph, ElementSet dead)
   {
      boolean flag = SegmentLengths.needsInitialization();
      if (dead != null && !dead.isEmpty())
      {
         EdgeIterator edges = dead.edgeCursor();
         while (edges.ok())
         {
            Edge currentEdge = edges.currentEdge();
            reverseEdge(currentEdge, graph);
            edges.next();
            if (flag)
            {
               break;
            }
         }
      }
   }

   /**
    * The point list is reversed first so the bends stay in order from the new source to the new
    * target.
    */
   private static void reverseEdge(Edge edge, Graph graph)
   {
      GraphUtils.reverseEdgeLayout(graph.getPointList(edge));
      graph.reverseEdge(edge);
   }

   /**
    * Returns null when CollisionIndex reports trivial grouping; otherwise hides the group nodes
    * and records their incident edges, and finishGroup later shows the nodes again.
    */
   private static NodeGroup buildNodeGroup(Graph graph, Set<Object> unmarkedEdges)
   {
      boolean flag2 = SegmentLengths.isInitialized();
      NodeGroup hider;
      if (!CollisionIndex.isTrivial(graph))
      {
         hider = new NodeGroup(graph);
         CollisionIndex cc = new CollisionIndex(graph);
         NodeIterator nodes = graph.nodes();
         while (nodes.ok())
         {
            Node2 g = nodes.current2();
            if (!flag2)
            {
               break;
            }
            if (cc.isGroupNode(g))
            {
               EdgeIterator edges = g.headCursor();
               while (edges.ok())
               {
                  unmarkedEdges.add(edges.currentEdge());
                  edges.next();
               }
               hider.hide(g);
            }
            nodes.next();
         }
         cc.dispose();
         if (flag2)
         {
            return hider;
         }
      }
      hider = null;
      return hider;
   }

   private static void finishGroup(NodeGroup hider)
   {
      if (hider != null)
      {
         hider.unhideAll();
      }
   }

   /**
    * Mirrors the label placement of an edge whose direction was reversed.
    */
   private static ContextConfig rotateBend(ContextConfig original)
   {
      // Works on a copy, so the provider's descriptor is left unchanged. Near and far quadrants
      // swap, left and right of edge swap for flow-relative descriptors, and a position-relative
      // angle grows by π, so 0.5 becomes about 3.64; the angle is not wrapped into a range.
      PathValue descriptor = original.getDescriptor();
      boolean flag = SegmentLengths.isInitialized();
      PathValue rotated = new PathValue(descriptor);
      placement:
      {
         if (descriptor.isNear())
         {
            rotated.setQuadrant(LabelStyle.FAR);
            if (flag)
            {
               break placement;
            }
         }
         if (descriptor.isFar())
         {
            rotated.setQuadrant(LabelStyle.NEAR);
         }
      }
      side:
      {
         if (descriptor.isFlowRelative())
         {
            if (descriptor.isLeftOfEdge())
            {
               rotated.setStyle(LabelStyle.RIGHT_OF_EDGE);
               if (flag)
               {
                  break side;
               }
            }
            if (descriptor.isRightOfEdge())
            {
               rotated.setStyle(LabelStyle.LEFT_OF_EDGE);
            }
         }
      }
      if (descriptor.isPositionRelative())
      {
         rotated.setAngle(descriptor.getAngle() + Math.PI);
      }
      // The box is reused unchanged.
      return new ContextConfig(original.getBox(),
            rotated);
   }

   private static ContextConfig[] cloneBends(ContextConfig[] bends)
   {
      // Builds a new array of the same length holding rotated copies, leaving the provider's array
      // untouched.
      ContextConfig[] nu = new ContextConfig[bends.length];
      boolean flag = SegmentLengths.needsInitialization();
      int i = 0;
      while (i < bends.length)
      {
         if (flag)
         {
            return nu;
         }
         nu[i] = rotateBend(bends[i]);
         ++i;
         if (flag)
         {
            break;
         }
      }
      return nu;
   }

   private ElementSet collectOpposite(Node2 repTarget, NodeList2 copy,
         Graph graph, Set<Object> tree)
   {
      // Links the nodes of copy other than repTarget to it: an edge found through findPrimaryEntry
      // is reused, otherwise one is created. Every such edge joins tree, but only created ones are
      // returned, so the hub loop moves only helper edges.
      ElementSet opposite = new ElementSet();
      boolean flag = SegmentLengths.isInitialized();
      NodeIterator nodes = copy.iterator4();
      while (nodes.ok())
      {
         Node2 s = nodes.current2();
         if (!s.equals(repTarget))
         {
            Edge entry = s.findPrimaryEntry(repTarget);
            if (entry == null)
            {
               entry = graph.createEdge(s, repTarget);
               opposite.add(entry);
            }
            tree.add(entry);
         }
         nodes.next();
         if (!flag)
         {
            break;
         }
      }
      return opposite;
   }

   private static boolean isSimple(Node2 node, Set<Object> tree)
   {
      // A node is simple with at most one tree edge on each side; a node with no tree edge is
      // simple too.
      int sources = countIncident(node, tree);
      return sources < 2 && countOutgoing(node, tree) < 2;
   }

   /**
    * Collects chains of nodes with at most one incoming and one outgoing tree
    * edge, together with the non-tree edges that connect nodes of a chain.
    */
   private List<Object> buildChains(Graph graph, Set<Object> tree)
   {
      List<Object> chains = new ArrayList<Object>();
      boolean flag3 = SegmentLengths.isInitialized();
      // seen decides only which nodes may start a chain; the walks do not consult it, so a
      // branching node can end several chains.
      Set<Object> seen = new HashSet<Object>();
      NodeIterator allNodes = graph.nodes();
      while (allNodes.ok())
      {
         Node2 node = allNodes.current2();
         start: while (true)
         {
            Node2 initial = node;
            if (!seen.add(initial) || !isSimple(initial, tree))
            {
               break;
            }
            PathCandidate chain = new PathCandidate(initial);
            if (countIncident(initial, tree) > 0)
            {
               // Walks backward along tree edges, prepending, while the node reached is simple and
               // has an incoming tree edge; the node where the walk stops is prepended as the
               // chain's end. For tree edges x to y to z with x branching, starting at z gives x,
               // y, z.
               Node2 current = findFirstIncident(initial, tree).source();
               int remaining;
               while (true)
               {
                  if (countIncident(current, tree) > 0)
                  {
                     remaining = isSimple(current, tree) ? 1 : 0;
                     if (!flag3)
                     {
                        break;
                     }
                     if (remaining != 0)
                     {
                        seen.add(current);
                        chain.removeNode(current);
                        current = findFirstIncident(current, tree).source();
                        continue;
                     }
                  }
                  chain.removeNode(current);
                  remaining = countIncident(current, tree);
                  break;
               }
               if (remaining == 0)
               {
                  seen.add(current);
               }
            }
            if (countOutgoing(initial, tree) > 0)
            {
               // The forward walk mirrors the backward one, appending nodes.
               Node2 current = findLastIncident(initial, tree).target();
               int remaining;
               while (true)
               {
                  if (countOutgoing(current, tree) > 0)
                  {
                     remaining = isSimple(current, tree) ? 1 : 0;
                     if (!flag3)
                     {
                        break;
                     }
                     if (remaining != 0)
                     {
                        seen.add(current);
                        chain.pushNode(current);
                        current = findLastIncident(current, tree).target();
                        continue;
                     }
                  }
                  chain.pushNode(current);
                  remaining = countOutgoing(current, tree);
                  break;
               }
               if (remaining == 0)
               {
                  seen.add(current);
               }
            }
            // Non-tree edges whose two ends both lie in the chain are attached to it.
            NodeList2 nl = chain.getNodes();
            Set<Object> cncs = new HashSet<Object>(nl);
            NodeIterator innerNodes = nl.iterator4();
            nodes: while (true)
            {
               boolean flag = innerNodes.ok();
               edges: while (flag)
               {
                  Node2 initial2 = innerNodes.current2();
                  node = initial2;
                  if (!flag3)
                  {
                     continue start;
                  }
                  EdgeIterator c = node.headCursor();
                  while (c.ok())
                  {
                     Edge currentEdge = c.currentEdge();
                     flag = tree.contains(currentEdge);
                     if (!flag3)
                     {
                        continue edges;
                     }
                     if (!flag && cncs.contains(currentEdge.opposite(initial2)))
                     {
                        chain.addEdge(currentEdge);
                     }
                     c.next();
                     if (!flag3)
                     {
                        break;
                     }
                  }
                  innerNodes.next();
                  if (!flag3)
                  {
                     break;
                  }
                  continue nodes;
               }
               // Single-node chains are kept as well.
               chains.add(chain);
               break;
            }
            break;
         }
         allNodes.next();
         if (!flag3)
         {
            return chains;
         }
      }
      return chains;
   }

   private static int countIncident(Node2 node, Set<Object> tree)
   {
      // Counts tree edges on the forward cursor, the side buildChains treats as incoming because
      // it steps to their sources.
      int sources = 0;
      boolean flag3 = SegmentLengths.needsInitialization();
      EdgeIterator edges = node.forwardCursorFrom((Edge) null);
      while (edges.ok())
      {
         boolean inTree = tree.contains(edges.currentEdge());
         if (flag3)
         {
            return inTree ? 1 : 0;
         }
         if (inTree)
         {
            ++sources;
         }
         edges.next();
         if (flag3)
         {
            break;
         }
      }
      return sources;
   }

   private static int countOutgoing(Node2 node, Set<Object> tree)
   {
      // Counts tree edges on the backward cursor, whose edges buildChains follows to their
      // targets.
      int targets = 0;
      boolean flag3 = SegmentLengths.isInitialized();
      EdgeIterator edges = node.backwardCursorFrom((Edge) null);
      while (edges.ok())
      {
         boolean inTree = tree.contains(edges.currentEdge());
         if (!flag3)
         {
            return inTree ? 1 : 0;
         }
         if (inTree)
         {
            ++targets;
         }
         edges.next();
         if (!flag3)
         {
            break;
         }
      }
      return targets;
   }

   private static Edge findFirstIncident(Node2 node, Set<Object> set)
   {
      // Returns the first tree edge on the forward cursor, or null; buildChains calls it only
      // after countIncident found one.
      boolean flag3 = SegmentLengths.needsInitialization();
      EdgeIterator edges = node.forwardCursorFrom((Edge) null);
      while (edges.ok())
      {
         Edge edge = edges.currentEdge();
         if (set.contains(edge))
         {
            return edge;
         }
         edges.next();
         if (flag3)
         {
            break;
         }
      }
      return null;
   }

   private static Edge findLastIncident(Node2 node, Set<Object> set)
   {
      // Returns the first tree edge on the backward cursor, or null; buildChains calls it only
      // after countOutgoing found one.
      boolean flag3 = SegmentLengths.isInitialized();
      EdgeIterator edges = node.backwardCursorFrom((Edge) null);
      while (edges.ok())
      {
         Edge edge = edges.currentEdge();
         if (set.contains(edge))
         {
            return edge;
         }
         edges.next();
         if (!flag3)
         {
            break;
         }
      }
      return null;
   }

   private static Reader chooseMapping(Reader original,
         Reader positive, Reader negative)
   {
      // The readers reach ConditionalMapper in swapped order: keys marked by original read from
      // negative, others from positive. layout passes the reversed-edge map, so a reversed edge's
      // source key answers with its target value.
      return new ConditionalMapper(original, negative, positive);
   }

   private Node2 findBestNode(NodeList2 copy)
   {
      // Scores each node by how many of its secondaryCursorView neighbours are in copy. The winner
      // is returned only if its score reaches half the number of other nodes: with 5 nodes it
      // needs at least 2, a single node is returned with score 0, and an empty list gives null.
      Set<Object> nodeSet = new HashSet<Object>(copy);
      Node2 s = null;
      int maxCons = 0;
      boolean flag = SegmentLengths.needsInitialization();
      NodeIterator nodes = copy.iterator4();
      while (nodes.ok())
      {
         Node2 n = nodes.current2();
         int cons = 0;
         if (flag)
         {
            return n;
         }
         NodeIterator secondary = n.secondaryCursorView();
         while (secondary.ok())
         {
            if (nodeSet.contains(secondary.current2()))
            {
               ++cons;
            }
            secondary.next();
         }
         // Ties go to the larger outDegree minus inDegree; on a full tie the earlier node stays.
         // Example: two nodes with 3 links each and differences 2 and 1 give the first.
         if (s == null || (cons > maxCons)
               || (cons == maxCons && ((n.outDegree()
                     - n.inDegree()) > (s.outDegree()
                           - s.inDegree()))))
         {
            maxCons = cons;
            s = n;
         }
         nodes.next();
         if (flag)
         {
            break;
         }
      }
      return maxCons >= (copy.size() - 1) * 0.5 ? s : null;
   }

   /**
    * Answers true for keys outside excluded and for any key in allowed; layout passes the tree as
    * excluded and the group-node edges as allowed.
    */
   private static final class ExclusionFilter extends DefaultReader
   {
      private final Set<Object> excluded;
      private final Set<Object> allowed;

      public ExclusionFilter(Set<Object> excluded, Set<Object> allowed)
      {
         this.excluded = excluded;
         this.allowed = allowed;
      }

      @Override
      public boolean readBoolean(Object key)
      {
         return !excluded.contains(key) || allowed.contains(key);
      }

   }

   /**
    * Serves mapping for keys that keys marks and fallback for the rest.
    */
   private static final class BendMapper extends DefaultReader
   {
      private final EdgeMap keys;
      private final AttributeMap mapping;
      private final Reader fallback;

      public BendMapper(EdgeMap keys, AttributeMap mapping, Reader fallback)
      {
         super();
         this.keys = keys;
         this.mapping = mapping;
         this.fallback = fallback;
      }

      @Override
      public Object read(Object dataHolder)
      {
         if (keys.readBoolean(dataHolder))
         {
            return mapping.read(dataHolder);
         }
         return fallback.read(dataHolder);
      }
   }

   /**
    * Picks a reader by the condition's boolean for the key; a missing reader yields null, so a
    * port or group key that had only one provider can still be wrapped.
    */
   private static final class ConditionalMapper extends DefaultReader
   {
      private final Reader condition;
      private final Reader whenTrue;
      private final Reader whenFalse;

      public ConditionalMapper(Reader condition, Reader whenTrue,
            Reader whenFalse)
      {
         this.condition = condition;
         this.whenTrue = whenTrue;
         this.whenFalse = whenFalse;
      }

      @Override
      public Object read(Object dataHolder)
      {
         if (condition.readBoolean(dataHolder))
         {
            return (whenTrue == null) ? null : whenTrue.read(dataHolder);
         }
         else
         {
            return (whenFalse == null) ? null : whenFalse.read(dataHolder);
         }
      }
   }

   /**
    * Falls back to the key itself when the inner reader has no value, so a node without an id is
    * identified by its own object.
    */
   private static final class DefaultingMapper extends DefaultReader
   {
      private final Reader inner;

      public DefaultingMapper(Reader inner)
      {
         this.inner = inner;
      }

      @Override
      public Object read(Object dataHolder)
      {
         Object readRes = inner.read(dataHolder);
         if (readRes == null)
         {
            readRes = dataHolder;
         }
         return readRes;
      }

   }

   /**
    * Hides every edge of the graph that is not contained in the given set.
    *
    * @param graph
    *           the graph
    * @param hider
    *           the node group that hides the edges
    * @param set
    *           the edges that stay visible
    */
   private static void addUnmarkedNodes(Graph graph, NodeGroup hider,
         Set<Object> set)
   {
      // Callers pair it with unhideAll on the same group to show the edges again.
      boolean flag = SegmentLengths.isInitialized();
      EdgeIterator edges = graph.edges();
      while (edges.ok())
      {
         if (!(set).contains(edges.currentEdge()))
         {
            hider.hide(edges.currentEdge());
         }
         edges.next();
         if (!flag)
         {
            break;
         }
      }
   }

   /**
    * Runs a PortKeys stage with setEnabled(false) and a RouteFinder as positioner on the graph
    * after the core layout, before edges are restored and routed.
    */
   protected void runCompaction(Graph input)
   {
      PortKeys ppl = new PortKeys(null);
      ppl.setEnabled(false);
      ppl.setPositioner(new RouteFinder());
      ppl.apply(input);
   }

   private static final class RouteFinder extends FeatureFlags
   {
      public RouteFinder()
      {
         super(null, (NodeSpacing) null);
      }

      @Override
      public Rectangle2 positionNode(Graph graph, Node2 source,
            NodeList2 track)
      {
         // Measures the bounds of all nodes and edges, passing false as the last argument, and
         // lets OrthogonalEdgeRouter2.adjustToMinimumSize derive the source node's rectangle from
         // them.
         Rectangle2 bounds = GraphUtils.collectBounds(graph, graph.nodes(),
               graph.edges(), false);
         return OrthogonalEdgeRouter2.adjustToMinimumSize(graph, source,
               bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
      }

   }

   /**
    * Publishes positive under routingKey for one layouter run, then restores the previous
    * provider, or leaves the key empty if there was none. A Settings layouter is told to route
    * only the affected edges and to read them from that same key.
    */
   protected void applyWithKey(Graph graph, Reader positive)
   {
      Reader oldReader = null;
      if (routingKey != null)
      {
         oldReader = graph.getDataProvider(routingKey);
         graph.addDataProvider(routingKey, positive);
      }

      if (layouter instanceof Settings)
      {
         Settings sn = (Settings) layouter;
         sn.setRoutingScope(RoutingScope.ROUTE_AFFECTED_EDGES);
         sn.setNodeDataKey(routingKey);
      }

      layouter.layout(graph);

      graph.removeDataProvider(routingKey);
      if (oldReader != null)
      {
         graph.addDataProvider(routingKey, oldReader);
      }
   }

   /**
    * Receives the edge filter of each layout run; layout needs it set.
    */
   private OrthogonalRouter recorder;

   /**
    * Edge layouter for the final routing; the constructor installs a Settings.
    */
   private Layouter layouter;

   /**
    * Key under which applyWithKey publishes the edges to route.
    */
   private Object routingKey;

   /**
    * Cancellation state of the current layout run, assigned at its start.
    */
   private CachedState cancelCheck;

   OrthogonalRouter getRecorder()
   {
      return recorder;
   }

   void setRecorder(OrthogonalRouter recorder)
   {
      this.recorder = recorder;
   }

   /**
    * Returns the layouter used to route the affected edges.
    */
   public Layouter getLayouter()
   {
      return layouter;
   }

   /**
    * Sets the layouter used to route the affected edges.
    */
   public void setLayouter(Layouter layouter)
   {
      this.layouter = layouter;
   }

   public Object getRoutingKey()
   {
      return routingKey;
   }

   public void setRoutingKey(Object algorithmKey)
   {
      this.routingKey = algorithmKey;
   }

}
