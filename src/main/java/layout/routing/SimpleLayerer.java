package layout.routing;

import app.graph2.Bucket;
import app.graph2.CachedState;
import app.graph2.ConnectedEdges;
import app.graph2.Connectivity;
import app.graph2.CostCalculator;
import app.graph2.CycleDetector;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Graph;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.graph2.Sorting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Inserts constrained nodes into an existing layering and layers the
 * remaining components separately.
 *
 */
class SimpleLayerer implements EdgeVisitor
{
  private EdgeVisitor componentLayerer;
  private EdgeRouter layeredComponentsMerger;

  private final static double EPSILON = 0.001;

  public SimpleLayerer()
  {
    componentLayerer = new HierarchyLayout(null);
    layeredComponentsMerger = new MergeStrategy();
  }

  void configure(Map<Object, Object> map)
  {
    Object p;

    // IncrementalLayerer keys.
    p = map.get("IncrementalLayerer.separateComponentsLayerer");
    if (p instanceof EdgeVisitor)
    {
      setComponentLayerer((EdgeVisitor) p);
    }

    p = map.get("IncrementalLayerer.layeredComponentsMerger");
    if (p instanceof EdgeRouter)
    {
      setLayeredComponentsMerger((EdgeRouter) p);
    }
  }

  /**
   * Performs layout on the given layers structure.
   */
  @Override
  public void visit(final app.layout.Graph graph, final EdgeSection layers, Lookup dataProvider)
  {
    // Check for layer constraints.
    Reader layerConstraints = graph.getDataProvider(LayoutConstants.LAYER_CONSTRAINTS_KEY);
    // Without layer constraints the existing layering is left as is and no remaining component is
    // layered either.
    if (layerConstraints == null)
    {
      return;
    }

    final ArrayList constraints = new ArrayList(64);
    NodeIterator iter = graph.nodes();
    while (iter.isValid())
    {
      Node2 node = iter.node();
      if (layerConstraints.readBoolean(node))
      {
        constraints.add(node);
      }
      iter.next();
    }

    // Build a cluster graph with one node per existing layer and one node
    // per constrained node.
    final Graph clusterGraph = new Graph();
    CachedState.attach(graph, clusterGraph);

    final NodeMap component = graph.createNodeMap();
    // Component ids run from 0 to componentCount - 1, so parents can be indexed by them.
    int componentCount = Connectivity.countComponents(graph, component);
    final int[] parents = new int[componentCount];
    for (int i = 0; i < parents.length; ++i)
    {
      parents[i] = i;
    }

    final Node2[] cluster = new Node2[graph.nodeCount()];
    final EdgeMap length = clusterGraph.createEdgeMap();
    final EdgeMap innerEdges = clusterGraph.createEdgeMap();
    final NodeMap level = clusterGraph.createNodeMap();
    Node2[] clusterLayers = new Node2[layers.getLayerIndex()];

    // Assign each layers node to a cluster and add cluster edges between each
    // consecutive layer in the cluster structure.
    final int unknownComponent;
    if (layers.getLayerIndex() > 0)
    {
      // This component id serves as the marker for every component that holds an already layered
      // node. With no layers it is -1, which matches no component, so all components are layered
      // separately below.
      unknownComponent = component.readInt(layers.getNode(0).getPlacement().first());
    }
    else
    {
      unknownComponent = -1;
    }

    final ElementSet oldAdjacency = new ElementSet();
    for (int i = 0; i < clusterLayers.length; ++i)
    {
      Node2 clusterNode = clusterGraph.createNode();
      clusterLayers[i] = clusterNode;
      int clusterSize = 0;

      ListNode lv = layers.getNode(i).getPlacement().head();
      while (lv != null)
      {
        Node2 v = (Node2)lv.getValue();
        // The length of the edge into this layer is the summed degree of its nodes, e.g. two nodes
        // of degree 3 and 1 give 4.
        clusterSize += v.degree();
        cluster[v.index()] = clusterNode;
        parents[component.readInt(v)] = unknownComponent;

        lv = lv.getPrev();
      }

      // Assign cluster edges between previous and current node.
      if (i > 0)
      {
        Edge e = clusterGraph.createEdge(clusterLayers[i - 1], clusterNode);
        oldAdjacency.add(e);
        innerEdges.setInt(e, 1);
        length.setInt(e, clusterSize);
      }
    }

    // Mark all nodes of components that contain already layered nodes.
    NodeIterator nodeIter = graph.nodes();
    while (nodeIter.isValid())
    {
      Node2 u = nodeIter.node();
      // Relabels every node of a marked component with the marker, so one comparison identifies
      // them from here on.
      if (parents[component.readInt(u)] == unknownComponent)
      {
        component.set(u, unknownComponent);
      }
      nodeIter.next();
    }

    // Add a cluster node for each constrained node of those components and
    // connect it to the adjacent clusters.
    ArrayList addedList = new ArrayList(constraints.size() + 32);
    Iterator sv = constraints.iterator();
    while (sv.hasNext())
    {
      Node2 v = (Node2) sv.next();
      // Constrained nodes in components without layered nodes are layered with their component at
      // the end.
      if (component.readInt(v) != unknownComponent)
      {
        continue;
      }

      Node2 u = clusterGraph.createNode();
      cluster[v.index()] = u;
      Edge outEdge = v.firstOutEdge();
      while (outEdge != null)
      {
        // cluster[v] is already u here, so a self-loop would create a cluster edge from u to
        // itself.
        if (outEdge.isSelfLoop()) // U-turn.
        {
          outEdge = outEdge.nextOutEdge();
          continue;
        }

        Node2 w = cluster[outEdge.target().index()];
        // A null cluster means the neighbour is neither layered nor an earlier constrained node.
        // An edge between two constrained nodes is added only when the second one is processed.
        if (w != null) // Adjacent cluster.
        {
          // Update the existing or add new edge.
          Edge e = u.findPrimaryEntry(w);
          // Several graph edges to the same cluster raise the length of one cluster edge instead
          // of adding parallel edges.
          if (e == null)
          {
            e = clusterGraph.createEdge(u, w);
            addedList.add(e);

            length.setInt(e, 1);
            innerEdges.setInt(e, 1);
          }
          else
          {
            length.setInt(e, length.readInt(e) + 1);
          }
        }
        outEdge = outEdge.nextOutEdge();
      }

      // Check incoming traffic.
      Edge inEdge = v.firstInEdge();
      while (inEdge != null)
      {
        if (inEdge.isSelfLoop()) // U-turn.
        {
          inEdge = inEdge.nextInEdge();
          continue;
        }

        Node2 w = cluster[inEdge.source().index()];
        if (w != null) // Adjacent cluster.
        {
          // Update the existing or add new edge.
          Edge e = w.findPrimaryEntry(u);
          if (e == null)
          {
            e = clusterGraph.createEdge(w, u);
            addedList.add(e);

            length.setInt(e, 1);
            innerEdges.setInt(e, 1);
          }
          else
          {
            length.setInt(e, length.readInt(e) + 1);
          }
        }
        inEdge = inEdge.nextInEdge();
      }
    }

    //
    // Remove cyclic traffic from adjacency graph.
    //

    // Edges between consecutive layers outweigh all added edges together.
    EdgeMap weight = Factory.createSourceProperty();
    // Added edges weigh 1 each, so all of them together stay below this offset. For example, 5
    // cluster edges give an offset of 6, which makes cycle breaking prefer dropping added edges
    // over layer-to-layer edges.
    int weightOffset = 1 * (clusterGraph.edgeCount() + 1);

    EdgeIterator oldAdjIter = oldAdjacency.newIterator();
    while (oldAdjIter.isValid())
    {
      weight.setInt(oldAdjIter.currentEdge(), weightOffset);
      oldAdjIter.next();
    }

    Reader edgeMetric;
    for (int i = 0; i < addedList.size(); ++i)
    {
      Edge e = (Edge) addedList.get(i);
      weight.setInt(e, 1);
    }
    edgeMetric = weight;
    EdgeMap isEdgeDisposed = Factory.createSourceProperty();

    // Mark the edges that close cycles in the cluster graph.
    balanceLayers(clusterGraph, isEdgeDisposed, edgeMetric);

    ElementSet disposed = new ElementSet();
    // Only added edges are reversed, so the order of the existing layers is never changed.
    Iterator ai = addedList.iterator();
    while (ai.hasNext())
    {
      Edge e = (Edge) ai.next();
      if (isEdgeDisposed.readBoolean(e)) // If edge is marked.
      {
        clusterGraph.reverseEdge(e); // Reverse it.
        disposed.add(e);
      }
    }

    // Calculate the level for each node of the reduced cluster graph.
    CostCalculator.measure(clusterGraph, level, length, innerEdges, Long.MAX_VALUE);

    // Reverse the marked edges back.
    EdgeIterator ei = disposed.newIterator();
    // Restores the edge directions; the computed levels are kept.
    while (ei.isValid())
    {
      clusterGraph.reverseEdge(ei.currentEdge());
      ei.next();
    }

    // Create empty layers.
    int min = Integer.MAX_VALUE;

    // Calculate minimum level.
    NodeIterator li = clusterGraph.nodes();
    // Levels are shifted so the smallest becomes layer 0.
    while (li.isValid())
    {
      min = Math.min(min, level.readInt(li.node()));
      li.next();
    }

    int clusterLayerIndex = 0;
    // Inserts empty layers until each existing layer sits at its shifted level. For example,
    // levels 0 and 2 insert one empty layer at index 1.
    for (int i = 0; i < clusterLayers.length; ++i)
    {
      int rightLayer = level.readInt(clusterLayers[i]) - min;
      while (rightLayer > clusterLayerIndex)
      {
        layers.addNode(LayoutKey.NORMAL, clusterLayerIndex);
        ++clusterLayerIndex;
      }
      ++clusterLayerIndex;
    }

    // Put constrained nodes into their corresponding layers.
    Iterator cv = constraints.iterator();
    while (cv.hasNext())
    {
      Node2 v = (Node2) cv.next();
      if (component.readInt(v) != unknownComponent)
      {
        continue;
      }

      Node2 u = cluster[v.index()];
      if (u != null)
      {
        int rightLayer = level.readInt(u) - min;
        // Appends empty layers when a constrained node lies beyond the last layer.
        while (rightLayer >= layers.getLayerIndex())
        {
          layers.addNode(LayoutKey.NORMAL, layers.getLayerIndex());
        }
        layers.getNode(rightLayer).addNode(v);
      }
      else
      {
        if (layers.getLayerIndex() == 0)
        {
          layers.addNode(LayoutKey.NORMAL, 0);
        }
        layers.getNode(0).addNode(v);
      }
    }

    //
    // Layer each remaining component separately.
    // 
    final Bucket nodesByComponent = new Bucket(graph, component);
    // These components have no layered node; each is layered into a copy of the layers and then
    // merged back.
    for (int i = 0; i < parents.length; ++i)
    {
      if (parents[i] != unknownComponent)
      {
        // Hides the nodes of all other components until unhideAll below.
        nodesByComponent.removeUnmatched(Integer.valueOf(i));
        EdgeSection subLayerSet = layers.copyLayer();
        componentLayerer.visit(graph, subLayerSet, dataProvider);
        layeredComponentsMerger.route(graph, dataProvider, subLayerSet, layers);
      }
    }
    nodesByComponent.clear();

    graph.disposeNodeMap(component);
  }

  /**
   * Marks low-cost edges of the given graph whose removal leaves the graph
   * acyclic.
   */
  private static void balanceLayers(
    Graph graph,
    EdgeMap isEdgeDisposedProperty,
    Reader edgeCostFunction)
  {
    // Nothing to do?
    if (CycleDetector.isAcyclic(graph))
    {
      return;
    }

    // Tracks the hidden edges.
    NodeGroup forest = new NodeGroup(graph);

    // Copy numeric values from edge data provider to internal table.
    EdgeMap edgeCharacteristics = Factory.createSourceProperty();
    // Costs are copied because they are reduced in place below, while the caller's values are
    // still needed for sorting.
    EdgeIterator ei1 = graph.edges();
    while (ei1.isValid())
    {
      Edge e = ei1.currentEdge();
      edgeCharacteristics.setDouble(e, edgeCostFunction.readDouble(e));
      isEdgeDisposedProperty.setBool(e, false);

      // Self-loops are hidden and marked before any cycle search.
      if (e.isSelfLoop())
      {
        // Self-loops are always removed.
        forest.deleteEdge(e);
        isEdgeDisposedProperty.setBool(e, true);
      }
      ei1.next();
    }

    // Repeatedly hide the cheapest candidate edges until no candidates remain.
    ElementSet edgeList = new ElementSet();
    while (true)
    {
      ElementSet candidates = ConnectedEdges.findCuts(graph, true);
      if (candidates.isEmpty())
      {
        break;
      }

      // Normalize weights.
      double minCostInCandidates = Double.MAX_VALUE;
      EdgeIterator ei = candidates.newIterator();
      while (ei.isValid())
      {
        double edgeCost = edgeCharacteristics.readDouble(ei.currentEdge());
        if (edgeCost < minCostInCandidates)
        {
          minCostInCandidates = edgeCost;
        }
        ei.next();
      }

      ei = candidates.newIterator();
      while (ei.isValid())
      {
        Edge e = ei.currentEdge();
        double adjustedEdgeCost = edgeCharacteristics.readDouble(e) - minCostInCandidates;
        edgeCharacteristics.setDouble(e, adjustedEdgeCost);

        // Edges within EPSILON of the minimum are hidden in the same pass.
        if (adjustedEdgeCost < EPSILON)
        {
          forest.deleteEdge(e);
          edgeList.add(e);
        }
        ei.next();
      }
    }

    // Process each hidden edge in decreasing weight.
    edgeList.sort(new DescendingWeightComparator(edgeCostFunction));
    ei1 = edgeList.newIterator();
    while (ei1.isValid())
    {
      Edge e = ei1.currentEdge();

      // Reinsert e and remove it again if that creates a cycle.
      forest.removeEdge(e);
      // An edge stays marked only if reinserting it closes a cycle.
      if (!CycleDetector.isAcyclic(graph))
      {
        forest.deleteEdge(e);
        isEdgeDisposedProperty.setBool(e, true);
      }
      ei1.next();
    }
    // The graph is left unchanged; only the marks record the result.
    forest.flushPending();
  }

  public EdgeVisitor getComponentLayerer()
  {
    return componentLayerer;
  }

  public void setComponentLayerer(EdgeVisitor edgeVisitor)
  {
    if (edgeVisitor == null)
    {
      // Rejecting null means visit always has a layerer to call.
      throw new IllegalArgumentException();
    }
    componentLayerer = edgeVisitor;
  }

  public EdgeRouter getLayeredComponentsMerger()
  {
    return layeredComponentsMerger;
  }

  public void setLayeredComponentsMerger(EdgeRouter edgeRouter)
  {
    if (edgeRouter == null)
    {
      throw new IllegalArgumentException();
    }
    layeredComponentsMerger = edgeRouter;
  }

  // Orders elements by decreasing weight.
  private static final class DescendingWeightComparator implements Comparator<Object>
  {
    private final Reader weightFunction;

    public DescendingWeightComparator(Reader weightFunction)
    {
      this.weightFunction = weightFunction;
    }

    @Override
    public final int compare(Object o1, Object o2)
    {
      final double w1 = weightFunction.readDouble(o1);
      // Negating both weights turns the ascending comparison into a descending order.
      final double w2 = weightFunction.readDouble(o2);
      return Sorting.compareDoubles(-w1, -w2);
    }
  }
}
