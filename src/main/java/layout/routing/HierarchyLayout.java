package layout.routing;

import app.graph2.Bucket;
import app.graph2.ConnectedEdges;
import app.graph2.Connectivity;
import app.graph2.CycleDetector;
import app.graph2.CostCalculator;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.ForestFactory;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSet;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Assigns layers to the nodes of a graph. Cycles are broken first; the edges
 * that break them are reversed in the graph and collected.
 */

public class HierarchyLayout implements Layerer, EdgeVisitor {

  //Reduced weights below this value count as zero when cycles are broken
  private static final double EPSILON = 0.001;

  private       long      maxDuration = Long.MAX_VALUE;
  protected @Nullable Reader       costFunction;
  protected @Nullable Object       root;
  private       boolean   optimized;

  //Creates a new instance of HierarchyLayout
  public HierarchyLayout() {
    this(null);
  }

  public HierarchyLayout(final @Nullable Object r) {
    root = r;
  }


  public boolean isOptimized() {
    return optimized;
  }

  public void setOptimized(final boolean b) {
    optimized = b;
  }

  /**
   * Gets the maximum duration passed on to the layering step.
   */
  public long getMaxDuration() {
    return this.maxDuration;
  }

  /**
   * Sets the maximum duration passed on to the layering step.
   */
  public void setMaxDuration(final long duration) {
    if (duration < 0L) {
      throw new IllegalArgumentException("Maximum duration must be non-negative: " + duration);
    }
    this.maxDuration = duration;
  }

  /**
   * Assigns layers to the nodes of the argument graph and returns the largest
   * value computed for any connected component. The node ranks are stored in
   * the <b>rankMap</b> argument. Edges reversed to make the graph acyclic are
   * collected into the argument <b>markedEdges</b>.
   * @param graph      the graph to lay out
   * @param rankMap    a NodeMap to store the ranking of nodes. 
   * @param markedEdges a set used to store the edges that break cycles in the graph
   * @return the largest value computed for any component
   */
  @Override
  public int score(final Graph graph, final NodeMap rankMap, final ElementSet markedEdges) {
    if (this.root != null) {
      return this.layoutWithCost(graph, rankMap, markedEdges, graph.getReader(this.root));
    } else {
      return this.layoutWithCost(graph, rankMap, markedEdges, null);
    }
  }

  /**
   * Assigns layers to the nodes of the argument graph, one connected component
   * at a time, and returns the largest value computed for any component.
   * The node ranks are stored in the <b>rankMap</b> argument. Edges reversed to
   * make the graph acyclic are collected into <b>markedEdges</b>.
   * @param graph        the graph to lay out
   * @param rankMap      a NodeMap to store the ranking of nodes.
   * @param markedEdges a collection of edges to mark the broken cycles
   * @param costFunction the cost function used for the layering step
   * @return the largest value computed for any component
   */
  public int layoutWithCost(final @Nonnull Graph graph, final @Nonnull NodeMap rankMap, 
                            final @Nonnull ElementSet markedEdges, final @Nonnull Reader costFunction) {
    this.costFunction = costFunction;
    NodeMap ranks;
    EdgeMap weightMap;
    final boolean copy;
    copy = LayoutFlags.isActive();
    final boolean optimize = this.isOptimized();
    // The temporary maps exist only in optimized mode with the flag active; otherwise both stay
    // null and only the unweighted marking path reads them.
    if (optimize) {
      ranks = graph.createNodeMap();
      weightMap = graph.createEdgeMap();
      if (!copy) {
        ranks    = null;
        weightMap = null;
      }
    } else {
      ranks    = null;
      weightMap = null;
    }

    final NodeMap componentRanks = graph.createNodeMap();
    final int componentCount = Connectivity.countComponents(graph, componentRanks);
    final Bucket bvg = new Bucket(graph, componentRanks);
    int maxCost = 0;
    // Stays true only when every component was processed; an early exit leaves the component
    // selection and the component map as they are.
    boolean restore = true;
    for (int componentId = 0; componentId < componentCount; componentId++) {
      // work on one connected component at a time
      bvg.removeUnmatched(Integer.valueOf(componentId));
      // Cycle breaking runs on the selected component only, so removed edges and ranks of one
      // component never depend on another.
      layoutNodes(graph, markedEdges, ranks, weightMap);
      // The result is the largest value over all components, not a sum; zero when the graph has no
      // components.
      maxCost = Math.max(maxCost, this.computeLayoutCost(graph, rankMap));
      if (!copy) {
        restore = false;
        break;
      }
    }
    if (restore) {
      bvg.clear();
      graph.disposeNodeMap(componentRanks);
    }
    // In optimized mode with the flag inactive both maps are null here, so the dispose calls
    // receive null.
    if (optimize) {
      // release the temporary maps
      graph.disposeEdgeMap(weightMap);
      graph.disposeNodeMap(ranks);
    }
    return maxCost;
  }

  /**
   * Makes the graph acyclic and collects the removed edges into
   * <b>markedEdges</b>.
   * @param graph        the graph to process
   * @param markedEdges a collection of edges to mark the broken cycles
   * @param ranks        the retainer edge of each source node, used when optimized
   * @param weightMap    the edge weights, used when optimized
   */
  private void layoutNodes(final Graph graph, 
                           final ElementSet markedEdges, 
                           final NodeMap ranks,
                           final EdgeMap weightMap) {
    final boolean active = LayoutFlags.isActive();
    if (this.isOptimized()) {
      // When optimized with the flag active, the weighted path replaces the plain marking
      // entirely.
      arrangeSubtrees(graph, markedEdges, ranks, weightMap);
      if (active) {
        return;
      }
    }
    collectMarked(graph, markedEdges);
  }

  /**
   * Merges parallel edges into the weight of one retainer edge, breaks the
   * cycles by weight and reverses the marked edges, together with the
   * parallel edges of reversed retainers, into <b>markedEdges</b>.
   */
  private void arrangeSubtrees(final Graph graph, 
                               final ElementSet markedEdges, 
                               final NodeMap ranks,
                               final EdgeMap weightMap) {
    final boolean active = LayoutFlags.isActive();
    // With fewer than two edges or two nodes no cycle other than a self-loop can exist, so nothing
    // is merged or removed.
    if (graph.edgeCount() < 2 || graph.nodeCount() < 2) {
      return;
    }
    final NodeGroup group = new NodeGroup(graph);
    final NodeIterator nodeIt = graph.nodes();
    nodes:
    while (nodeIt.hasMore()) {
      final Node2 node = nodeIt.node();
      for (EdgeIterator inEdgeIt = node.inEdges(); inEdgeIt.hasMore(); inEdgeIt.next()) {
        final Edge inEdge = inEdgeIt.edge();
        final boolean isMarked = inEdge.isSelfLoop();
        if (!active) {
          if (isMarked) {
            continue nodes;
          }
          break nodes;
        }
        if (isMarked) {
          // self-loops are hidden
          group.deleteEdge(inEdge);
          continue;
        }
        // Each source node keeps one retainer edge; a later edge from the same source to the same
        // target is parallel and adds its weight to it. Example: three parallel edges of weight 1
        // leave one retainer of weight 3.
        final Edge retainer = (Edge) ranks.get(inEdge.source());
        if (retainer != null && retainer.target() == node) {
          final double oldWeight = weightMap.readDouble(retainer);
          weightMap.set(retainer, oldWeight + edgeWeight(inEdge));
          
          // parallel edge: its weight went to the retainer,
          // it remembers the retainer and is hidden
          weightMap.set(inEdge, retainer);
          group.deleteEdge(inEdge);
        } else {
          // this edge becomes the retainer for its source node
          ranks.put(inEdge.source(), inEdge);
          weightMap.set(inEdge, edgeWeight(inEdge));
        }
      }
      nodeIt.next();
      if (!active) {
        break;
      }
    }
    final NodeSet marked = new NodeSet();
    // Above 500 edges the library marking routine replaces the iterative reduction below, whose
    // cycle search repeats once per round.
    if (graph.edgeCount() > 500) {
      // graphs with more than 500 edges use the weighted marking routine
      ConnectedEdges.augmentWeighted(graph, new SetBackedMap(marked), weightMap);
      if (!active) {
        optimizeWeights(graph, new SetBackedMap(marked), weightMap);
      }
    } else {
      optimizeWeights(graph, new SetBackedMap(marked), weightMap);
    }
    // Hidden edges must be visible again before the removal pass, otherwise parallel edges and
    // self-loops would be skipped.
    group.flushPending();
    // reverse marked edges and the parallel edges of reversed retainers
    final EdgeIterator edgeIt = graph.edges();
    while (edgeIt.hasMore()) {
      final Edge edge = edgeIt.edge();
      // An edge goes either when it is marked itself or when its retainer is marked; retainers map
      // to nothing in the weight map.
      if (marked.contains(edge) || marked.contains(weightMap.read(edge))) {
        graph.reverseEdge(edge);
        markedEdges.add(edge);
      }
      edgeIt.next();
      if (!active) {
        break;
      }
    }
  }

  /**
   * Marks a set of edges whose removal makes the graph acyclic.
   * @param graph the graph to be examined
   * @param marked receives true for every edge that breaks a cycle
   * @param costFunction the edge weights
   */
  private static void optimizeWeights(final app.graph2.Graph graph, final EdgeMap marked, final Reader costFunction) {
    final boolean inactive = LayoutFlags.isInactive();
    // An acyclic graph needs no marking, and the marks are then left as they were.
    if (CycleDetector.isAcyclic(graph)) {
      //already a dag
      return;
    }
    
    final NodeGroup group = new NodeGroup(graph);
    // A private copy of the weights is reduced, so the caller's weights stay unchanged for the
    // sort below.
    final EdgeMap weightMap = Factory.createSourceProperty();
    for (EdgeIterator edgeIt = graph.edges(); edgeIt.hasMore(); edgeIt.next()) {
      final Edge edge = edgeIt.edge();
      weightMap.set(edge, costFunction.readDouble(edge));
      marked.set(edge, false);
      if (edge.isSelfLoop()) {
        // self-loops are always marked
        group.deleteEdge(edge);
        marked.set(edge, true);
      }
      if (inactive) {
        break;
      }
    }
    
    // lower the weights of the edges on cycles by their minimum and hide
    // those that drop to zero, until no cycle is left
    final ElementSet
      removed = new ElementSet();
    EdgeIterator edgeIt;
    // Each round subtracts the smallest weight among cycle edges, so at least one edge drops below
    // EPSILON and is hidden; the loop ends once no cycle is found. Example: a cycle with weights
    // 3, 1, 2 becomes 2, 0, 1 and hides the edge that had 1.
    for (;;) {
      final ElementSet
        edges = ConnectedEdges.findCuts(graph, true);
      if (edges.isEmpty()) {
        // Hidden edges are restored heaviest first, so heavy edges are kept and light ones are
        // more likely to be marked.
        removed.sort(new WeightComparator(costFunction));
        edgeIt = removed.newIterator();
        break;
      }
      if (inactive) {
        edgeIt = edges.newIterator();
        break;
      }
      double minWeight = Double.MAX_VALUE;
      for (edgeIt = edges.newIterator(); edgeIt.hasMore(); edgeIt.next()) {
        final double weight = weightMap.readDouble(edgeIt.edge());
        if (weight < minWeight ) {
          minWeight = weight;
        }
      }
      for (edgeIt = edges.newIterator(); edgeIt.hasMore(); edgeIt.next()) {
        final Edge edge = edgeIt.edge();
        final double newWeight = weightMap.readDouble(edge) - minWeight;
        weightMap.set(edge, newWeight);
        if (newWeight < EPSILON) {
          group.deleteEdge(edge);
          removed.add(edge);
        }
      }
    }
    //bring the hidden edges back in comparator order
    //and mark those that close a cycle
    for ( ; edgeIt.hasMore(); edgeIt.next()) {
      final Edge edge = edgeIt.edge();
      group.removeEdge(edge);
      if (inactive) {
        return;
      }
      // An edge that closes a cycle after being restored is hidden again and marked; the others
      // stay in the graph.
      if (!CycleDetector.isAcyclic(graph)) {
        group.deleteEdge(edge);
        marked.set(edge, true);
      }
    }
    group.flushPending();
  }

  /**
   * Returns the initial weight of the argument edge.
   * @param edge
   * @return the initial weight for the argument edge
   */
  protected double edgeWeight(final @Nonnull Edge edge) {
    // Every edge starts with weight 1, so without an override a retainer's weight equals the
    // number of parallel edges it absorbed.
    return 1.0f;
  }

  /**
   * Marks the edges that break cycles, reverses them in the argument graph
   * and gathers them into the argument collection.
   */
  public void collectMarked(final @Nonnull app.graph2.Graph graph, final @Nonnull ElementSet markedEdges) {
    // The mark array is sized by the current edge count, so it must be created after earlier
    // removals.
    final EdgeMap marked = Factory.edgeBooleans(new boolean[graph.edgeCount()]);
    final boolean repeat = LayoutFlags.isInactive();
    ConnectedEdges.augment(graph, marked);
    for (EdgeIterator edgeIt = graph.edges(); edgeIt.hasMore(); edgeIt.next()) {
      Edge edge = edgeIt.edge();
      if (marked.readBoolean(edge)) {
        graph.reverseEdge(edge);
        markedEdges.add(edge);
      }
      if (repeat) {
        break;
      }
    }
  }

  /**
   * Runs the layering step on the graph, storing the node ranks into the
   * argument map, and returns its result.
   * @param graph the graph to be layered
   */
  public int computeLayoutCost(final @Nonnull app.graph2.Graph graph, final @Nonnull NodeMap map) {
    return CostCalculator.measure(graph, map, this.costFunction, null, this.maxDuration);
  }

  /**
   * Computes longest-path node ranks on an acyclic graph. Every node starts
   * with rank zero; while traversing the nodes, each edge source gets at least
   * the rank of its target plus the edge's length.
   * @return the largest rank plus one
   */
  public int computeDepth(final @Nonnull app.graph2.Graph graph, final @Nonnull NodeMap map) {
    // Reversed topological order visits a node only after all its successors, so a node's rank is
    // final before it pushes ranks to the sources of its in-edges.
    final NodeList2 accessor = ForestFactory.topologicalSort(graph);
    final boolean repeat = LayoutFlags.isActive();
    accessor.reverse();
    // initialize the ranks of nodes to zero
    for (NodeIterator nodeIt = accessor.iterator4(); nodeIt.hasMore(); nodeIt.next()) {
      map.set(nodeIt.node(), 0);
      if (!repeat) {
        break;
      }
    }
    // here ranking starts from zero
    int maxLevel = 0;
    for (NodeIterator nodeIt = accessor.iterator4(); nodeIt.hasMore(); nodeIt.next()) {
      final Node2 node = nodeIt.node();
      final int rank = map.readInt(node);
      if (!repeat) {
        return rank + maxLevel;
      }
      if (rank > maxLevel) {
        maxLevel = rank;
      }
      for (EdgeIterator inEdgeIt = node.inEdges(); inEdgeIt.hasMore(); inEdgeIt.next()) {
        final Edge edge = inEdgeIt.edge();
        // Sources get at least target rank plus edge length, so ranks grow against edge direction;
        // zero is the lowest rank.
        final int newRank = rank + this.costFunction.readInt(edge);
        final int sourceRank = map.readInt(edge.source());
        if (newRank > sourceRank) {
          map.set(edge.source(), rank + this.costFunction.readInt(edge));
        }
      }
    }
    // Ranks start at zero, so the number of layers is the largest rank plus one; an empty graph
    // gives 1.
    return maxLevel + 1;
  }

  /**
   * Delegates to a new CoreUnwrapper for this layerer.
   */
  @Override
  public void visit(final @Nonnull Graph l, final @Nonnull EdgeSection b, final @Nonnull Lookup s) {
    new CoreUnwrapper(this).visit(l, b, s);
  }


  private static final class SetBackedMap implements EdgeMap {
    private final NodeSet set;

    SetBackedMap(final NodeSet vb) {
      this.set = vb;
    }

    @Override
    public final Object read(final Object a) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final void set(final Object a, final Object b) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final void set(final Object a, final boolean b) {
      final boolean active = LayoutFlags.isActive();
      if (b) {
        set.add(a);
        if (active) {
          return;
        }
      }
      set.remove(a);
    }

    @Override
    public final boolean readBoolean(final Object a) {
      return set.contains(a);
    }

    @Override
    public final void set(final Object a, final double b) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final double readDouble(final Object a) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final void set(final Object a, final int b) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final int readInt(final Object a) {
      throw new UnsupportedOperationException();
    }
  }


  private static final class WeightComparator
          implements Comparator<Object> {

    private final Reader cost;

    public WeightComparator(final Reader dc) {
      this.cost = dc;
    }

    @Override
    public final int compare(final Object ao, final Object bo) {
      final double aa = cost.readDouble(ao);
      final double ba = cost.readDouble(bo);
      // Negated weights give descending order, heaviest first.
      return Sorting.compareDoubles(-aa, -ba);
    }
  }
}
