package app.graph.cluster;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Vector2D;

/**
 * Gives each edge a general direction with AreaSection, then applies the orientation that best
 * fits the edges' current angles.
 */
class LayoutOptimizer implements Routable2, Routable
{
 private static boolean reverse = false;

 protected Graph graph;
 protected LayoutContext network;
 protected Reader excluded;

  private int result = 0;
 // Default route penalty and the weights of the two directions.
 private int penalty = 10, primaryWeight=5, secondaryWeight=2;
 // Maximum running time
 private long timeLimit = Long.MAX_VALUE;

 /**
  * Constructor. By default, edges are not excluded from optimization.
  */
 public LayoutOptimizer()
 {
  excluded = new NoExclusionFilter();
 }


 public long getTimeLimit()
 {
     return timeLimit;
 }
 
 /**
  * Sets the maximum time that this optimizer has at its
  * disposal to perform its task.
  */
 @Override
 public void setTimeLimit (long limit)
 {
   timeLimit = limit;
 }


 /**
  * Saves the network.
  */
@Override
public void setNetwork(LayoutContext graph2) 
{
    network = graph2;
    graph = graph2.getGraph();
}

 /**
  * Returns the result of the last run.
  */
    @Override
    public int getResult(){ return result; }


 /**
  * Exclusion identifier. By default, edges are not excluded from optimization.
  */
    public void setExcluded(EdgeMap map){ excluded = map; }

 /**
  * The edges laid out incrementally: they are excluded from optimization (as setExcluded).
  */
    public void setIncrementalEdges(EdgeMap map){ setExcluded(map); }

 public int getPenalty() { return penalty; }
 public void setPenalty(int value) { penalty = value; }

 public int getPrimaryWeight() { return primaryWeight; }
 public void setPrimaryWeight(int value) { primaryWeight = value; }

 public int getSecondaryWeight() { return secondaryWeight; }
 public void setSecondaryWeight(int value) { secondaryWeight = value; }


 /**
  * Executes the optimizer and stores the new layout in the input graph.
  */
 @Override
 public void optimize() 
 { 
  // The network's graph must be a layout graph, and setNetwork has to be called first.
  app.layout.Graph G = (app.layout.Graph) graph;

  NodeMap nodeInfo = graph.createNodeMap();
  EdgeMap entryInfo = graph.createEdgeMap();

  // Fills entryInfo with the current angle of each non-excluded edge and nodeInfo with the routes
  // around each node.
  buildPenalties( G, entryInfo, excluded, nodeInfo );

  EdgeMap allBends = graph.createEdgeMap();

  int grid_additional_space = primaryWeight + secondaryWeight;

  int divisor = 2;

  assignEdgeWeights(allBends);

  EdgeIterator cursor;

  // Initialize the edge lengths
  int length = divisor*grid_additional_space;
  // Every edge starts at the same length; with the default weights this is 2 * (5 + 2) = 14.
  EdgeMap distances = G.createEdgeMap();
  cursor = G.edges();

  while (cursor.hasMore())
  {
    distances.setInt(cursor.currentEdge(), length);
    cursor.advance();
  }

  AreaSection algorithm = new AreaSection();

  // Configure the algorithm
  algorithm.setNetwork(network);
  algorithm.setNodeInfo(nodeInfo); 
  algorithm.setTimeLimit(timeLimit);
  algorithm.setBends(allBends);
  algorithm.setDistances(distances);
  algorithm.setReverse(reverse);

  // Start selecting the general direction
  EdgeMap result = graph.createEdgeMap();
  algorithm.setResultMap(result);
  algorithm.optimize();

  // Compute the best embedding
  chooseOrientation(result, entryInfo);

  network.setEdgeLabelPlacer((EdgeLabelPlacer) null);// Reset the label placer

  // discard the temporary maps
  graph.disposeEdgeMap(result);
  graph.disposeEdgeMap(entryInfo);
  graph.disposeNodeMap(nodeInfo);
  graph.disposeEdgeMap(allBends);
  // The local map named result shadows the field, so the field is written through this.
  this.result = algorithm.getResult();
  G.disposeEdgeMap(distances);
 }

 /*==========================================================
   *  Marks the partners of the edges at junction nodes whose
   *  target is not fixed.
 */
  private void assignEdgeWeights(EdgeMap bends)
{
  // For every edge leaving a junction toward a node that is neither terminal nor junction, the
  // partner edge is marked true in bends.
  NodeIterator ncursor = graph.nodes();
  EdgeIterator ecursor;
  Node2  node;
  Edge edge;

  while (ncursor.hasMore())
  {
      node = ncursor.current2();

      if (network.isJunction(node))
           for (ecursor = node.outEdges(null);
          ecursor.hasMore(); ecursor.advance())
      {
          edge = ecursor.currentEdge();

          if (!isFixed(edge.getTarget()))
         bends.setBool(network.reverseOf(edge), true);
      }
      ncursor.advance();
  }
 }

    /**
   * Chooses the orientation that minimizes the sum of the angle deviations.
   */
  private void chooseOrientation(EdgeMap ref, EdgeMap angles)
  {
      EdgeIterator cursor;

      Edge edge;

      double cost = 0.0, benefit = Double.MAX_VALUE;
      NodeOrientation best = null, i;
      double preferredAngle;
      // The first edge anchors every orientation applied below.
      Edge first = graph.edges().currentEdge();

      // Each of the four orientations is applied and scored in turn. The loop leaves the last one
      // applied, so the best is applied again at the end.
      for (int o = 0; o < 4; o++)
      {
          i = NodeOrientation.fromIndex(o);
          network.applyOrientation(ref, first, i);

          cost = 0.0;

          for (cursor = graph.edges(); cursor.hasMore();
          cursor.advance())
        {
            edge = cursor.currentEdge();

            if (excluded.readBoolean(edge) || excluded.readBoolean(network.reverseOf(edge)))
           continue;

            // The preferred angle is the direction turned half around, in quarter turns; for
            // example, one quarter turn gives π/2.
            preferredAngle = network.getDirection(edge).step(2).index()*
          Math.PI/2;

            // Sum up the deviations from the preferred angles
           double aangle = angles.readDouble(edge);

            // A NaN angle adds nothing to the cost.
            if (!Double.isNaN(aangle) )
         {
          aangle = Vector2D.normalizeAngle(preferredAngle, - aangle);

          // Deviations are folded into 0..π, so 3π/2 counts as π/2.
          if (aangle > Math.PI)
         aangle = 2.0 * Math.PI - aangle;

          cost += aangle; 
         }
        }

            // The strict comparison keeps the earliest orientation on ties. Starting from
            // MAX_VALUE means orientation 0 is always taken first.
            if (cost < benefit){
          benefit = cost;
          best = i;
          }
      }

      network.applyOrientation(ref, first, best);
  }

    
  private boolean isFixed(Node2 entry)
  {
      return network.isTerminal(entry) || 
             network.isJunction(entry);
  }
    
    
  /*===========================================================
   * Compute the cyclic penalties on nodes' edge pairs of the layout.
   */
  private void buildPenalties(app.layout.Graph G, EdgeMap entryInfo, 
            Reader excluded, NodeMap result)
  {
  EdgeIterator cursor;
  Node2 node;
  Edge edge;
  Edge[] fans = new Edge[2];
  Vector2D fan1, fan2;

  int unexcludedSize;
  double angle;
  // Initialize the auxiliary map
  double[] angles = new double[G.edgeCount()];

  // Populate the angle map
  Vector2D vertical = new Vector2D (0, 1);

  cursor = G.edges();

  while (cursor.hasMore())
  {
      edge = cursor.currentEdge();

      if (!excluded.readBoolean(edge))
      {
    // Angle from the vertical of the vector built from the target and source points.
    angle=Vector2D.angleBetween(vertical,
                    new Vector2D (G.getTargetPoint(edge),
                            G.getSourcePoint(edge)));
    angles[edge.getIndex()] = angle;
    entryInfo.setDouble(edge, angle);
      }
      cursor.advance();
  }

  NodeIterator ncursor = G.nodes();
  EdgeRoute route;

  while (ncursor.hasMore())
  {
      node = ncursor.current2();

      // Accumulate entries for this node
      Guard entries = new Guard();

      for (cursor = node.outEdges(null),
               unexcludedSize = 0;
           cursor.hasMore(); cursor.advance())
          if ( !excluded.readBoolean(cursor.currentEdge()))
               unexcludedSize++;

      // Populate the array of  cyclic sequences
      if (unexcludedSize >= 2)
      {
          // At least two edges are not excluded, so the skip loop below always stops on one.
          cursor = node.outEdges(null); 

          // skip the excluded edges
          while (excluded.readBoolean(cursor.currentEdge()))
          {
               cursor.advance();
          }

          route = new EdgeRoute();
          route.addEdge(cursor.currentEdge());

          fans[0] = cursor.currentEdge();

          cursor.advance(); 
          int bends;

          // rewind wraps around, so the last route closes back onto the first edge. Excluded
          // edges met on the way are added to the open route but never close it.
          for (int i = 0; i < node.getSize(); 
           i++, cursor.rewind())
          {
              fans[1] = cursor.currentEdge();

              route.addEdge(fans[1]);

              if (excluded.readBoolean(fans[1]) == false) 
              {
                  angle = Vector2D.normalizeAngle(angles[fans[1].
                          getIndex()], - angles[fans[0].getIndex()]);

                  // Two edges at the same angle are told apart by port offsets: -1 if
                  // isLeftOf(fan1, fan2) holds, else 3.
                  if (angle == 0.0) 
                  {
                  fan1 = new Vector2D(G.getPortOffset(fans[0]), (Point) null);
                  fan2 = new Vector2D(G.getPortOffset(fans[1]), (Point) null);

                  bends = Vector2D.isLeftOf(fan1, fan2) ?-1: 3;

                  } else {
                // Rounds the angle to whole quarter turns, minus one: π/2 gives 0, π gives 1, 3π/2
                // gives 2.
                bends = (int) Math.floor(2.0 * angle/Math.PI + 0.5) - 1;
           }
                                  
                  route.setBends(bends);

                  // Assign the penalty of this path.
           if (network.isJunction(node)) {

          // At junctions, zero or two bends cost twice the weight difference, floored at 0 (6 and
          // 0 with the defaults). Any other case costs penalty.
          if (bends == 0) {
         route.setPenalty( Integer.valueOf( Math.max(0, 2*(primaryWeight-secondaryWeight))  ));
          } else if (bends == 2) {
         route.setPenalty( Integer.valueOf( Math.max(0, 2*(secondaryWeight-primaryWeight))  ));
          } else {
         route.setPenalty( Integer.valueOf( penalty) );
          }


               } else {
          route.setPenalty( Integer.valueOf( penalty) );
       }
                  
              entries.add(route);

              route = new EdgeRoute();
              route.addEdge(fans[1]);

              fans[0] = fans[1];
              }

           }
      }

      result.set(node, entries); 
          
      ncursor.advance();
  }
 }

 /**
  * Reports every edge as not excluded.
  */
 private static final class NoExclusionFilter extends DefaultReader
  {
    public NoExclusionFilter() {}

    @Override
    public boolean readBoolean(Object what) { return false; }
  }
}
