package app.graph.cluster;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.GraphTools;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import java.util.Iterator;

/**
 * Computes and stores the minimum distances and separations between the
 * vertices (clusters of nodes) of a layout in one direction.
 */
class DistanceMatrix {

    /**
     * Forward mode groups nodes into clusters along north-south edges and measures distances
     * east-west. Reverse mode groups along east-west edges and measures north-south. The value
     * also becomes each cluster's kind, which setMinDistance checks.
     */
    public static final short MODE_FORWARD = 0;
    public static final short MODE_REVERSE = 1;

    /*==================================================
     *  Member variables
     *==================================================*/

    // The original network
    private LayoutContext network;        
                    
    // Vertices in the distance graph
    private Guard vertices;

    // Mappings
    // Maps each node of the distance graph to its vertex.
    private NodeMap vertexByNode; 

    // Map each node of the original graph to the cluster that contains it.
    private NodeMap vertexByEdgeNode;
 
    // Minimum distances and separations of the edges
    // of the distance graph.
    private EdgeMap distances, separations;

    // Vertices by index
    private Cluster [] vertexArray;

    // Number of vertices
    private int vertexCount;

    // Maps the node of each vertex to its connector pair
    private NodeMap edgesByNode;

    // Direction of interest
    private int mode;

    // The distance graph
    private Graph graph;                    

    /*===================================================
     * Constructor
     *
     */
    public DistanceMatrix(int mode, LayoutContext network)
    {
      this.mode = mode;
      this.network = network;

      // initialize must run before build, because build reads the distance graph and the node maps
      // it creates.
      initialize(mode, network);
      build();
    }

    public void build()
    {
        computeDistances(mode, network);
        buildEdges(mode, network);
    }

    /**
     * Only distances and separations are rebuilt here; the connector pairs made by buildEdges stay
     * as they were.
     */
    public void refreshDistances()
    {
        computeDistances(mode, network); 
    }
  
  /**
   * Only vertexByEdgeNode is disposed, because it lives on the network's graph. The other maps
   * belong to the distance graph, which is dropped here. Methods that use graph or vertices fail
   * after this call.
   */
  public void release()
  {
      network.getGraph().disposeNodeMap(vertexByEdgeNode);

      graph = null;

      vertices = null;
      vertexArray = null;
  }

  /** Same as {@link #refreshDistances()}: drops the constraints added since the last build. */
  public void reset()
  {
      refreshDistances();
  }

  /** Same as {@link #vertexCursor()}. */
  public Cursor2 clusters()
  {
      return vertexCursor();
  }

  /**
   * Keeps the second cluster at least one unit after the first, at the given weight (the
   * separation, of which the larger is kept).
   */
  public void addConstraint(Cluster v1, Cluster v2, int weight)
  {
      Edge entry = setMinDistance(v1, v2, 1);
      if (getSeparation(entry) < weight)
          setSeparation(entry, weight);
  }

  Iterator vertexIterator()
  {
      return vertices.iterator();
  }
  
  public Cursor2 vertexCursor()
  {
      return vertices.cursor();
  }

  /** {@link #MODE_FORWARD} or {@link #MODE_REVERSE}, the kind of this matrix's clusters. */
  public int getMode()
  {
      return mode;
  }

  public int getVertexCount()
  {
      return vertexCount;
  }

  /**
   * Takes a node of the network's graph, not of the distance graph; for a distance-graph node use
   * primaryVertexOf.
   */
  public Cluster vertexOf(Node2 node2) 
  { 
      return (Cluster) vertexByEdgeNode.read(node2); 
  }

  public Cluster startVertexOf(Edge edge)
  {
           return vertexOf(edge.getSource()); 
  }

  public EdgeIterator edgeCursor()
  {
      return graph.edges();
  }

  public double distanceOf(Edge edge)
  {
      return distances.readDouble(edge);
  }

  public double distanceBetween(Node2 n1, Node2 n2)
 {
      Edge edge = n1.findPrimaryEntry(n2);
      // With no stored edge the pair has no constraint, and Integer.MAX_VALUE is returned as the
      // distance.
      return (edge==null) ? Integer.MAX_VALUE : distances.readDouble(edge);
 }

  /**
   * Always throws.
   */
  public int minDistance(Cluster v1, Cluster v2)
  {
     throw new RuntimeException("getMinDist not permitted in nonmatrix mode");
  }
  
  public Cluster primaryVertexOf(Node2 node)
  {
      return (Cluster) vertexByNode.read(node);
  }

  /**
   * Both clusters must be of this matrix's mode. The stored value only ever grows: a later call
   * with a smaller distance leaves it unchanged and returns the same edge.
   */
  public Edge setMinDistance(Cluster v1, Cluster v2, int dist)
  {
       if (v1.getKind() != mode || v2.getKind() != mode)
           throw new RuntimeException("Invalid call to set min-dist !");

       Node2 n1 = v1.getStart();
       Node2 n2 = v2.getStart();

       // The requested gap is widened by v1's high index and v2's low index. For example, dist 10
       // with high index 3 and low index 2 stores 15.
       int distance = dist + (v1.getHighIndex() + v2.getLowIndex());

       Edge entry = n1.findPrimaryEntry(n2);

       if (entry == null)
       { 
           entry = graph.createEdge(n1, n2);
                  distances.setDouble(entry, (double) distance);
                  // A new edge starts at separation 0, so the larger-wins comparison in
                  // computeDistances begins from zero.
                  setSeparation(entry, 0);
      } else if (distances.readDouble(entry) < distance) {
                  distances.setDouble(entry, (double) distance);
           }

     return entry;
  }

  public ConnectorPair edgeOfVertex(Cluster v)
  {
      Node2 node = v.getStart(); 

      return (ConnectorPair) edgesByNode.read(node); 
  }

  public void setSeparation(Edge entry, int separation)
  {
        separations.setInt(entry, separation);
  }

  /**
   * Edges never given a separation read as 0.
   */
  public int getSeparation(Edge edge)
  {
    return (separations.read(edge) == null) ? 
                                       0 :
                                       separations.readInt(edge);
  }

  /**
   * Always throws.
   */
  public void separate (Cluster v1, Cluster v2)
  {
     throw new RuntimeException("separate in non-matrix mode");
  }


  /**
   * Modes other than 0 and 1 return here with graph and the maps still null.
   */
  private void initialize(int m, LayoutContext graph2)
  {
      Graph mainGraph = graph2.getGraph();
                    
      NodeOrientation connectOrient, assignOrient;
      int kind;
                    
      switch (m)
      {
          case 0: 
              connectOrient = NodeOrientation.NORTH; assignOrient = NodeOrientation.SOUTH; kind = 0;
              break;
          case 1:
              connectOrient = NodeOrientation.EAST; assignOrient = NodeOrientation.WEST; kind = 1;
              break;
          default: return;
      }

      graph = new Graph();
                    
      GraphTools.copyAttributes(mainGraph, graph);

      vertexByNode = graph.createNodeMap();
      vertexByEdgeNode = mainGraph.createNodeMap();
      vertices = new Guard();
      vertexCount = 0;

      NodeIterator iterator = mainGraph.nodes();

      // Only a node with no assignOrient edge that no walk reached starts a cluster. Every other
      // node joins one by the walk along connectOrient edges from such a start. A second pass
      // starts one at each node that no walk reached, as on a run of these edges that closes on
      // itself.
      for (int pass = 0; pass < 2; pass++, iterator = mainGraph.nodes())
      while (iterator.hasMore())
      {
          Node2 node = iterator.current2();

          // Is this a terminus node ?
          Edge neighbor = findNeighborEdge(node, assignOrient, graph2);

          if ((pass == 1 || neighbor == null) && vertexOf(node) == null)
          {
              Node2 vertex = graph.createNode();
              // Indices are handed out in creation order, 0 to vertexCount - 1, which lets
              // vertexArray be filled by index below.
              Cluster vertex2 = new Cluster(vertex, vertexCount ,(short) kind);

              vertices.add(vertex2);

              vertexCount++;

              vertexByNode.set(vertex, vertex2);
              vertexByEdgeNode.set(node, vertex2);

              vertex2.addElement(node);

              // Find the backbone
              java.util.ArrayDeque<Edge> backbone = neighborEdges(node, connectOrient, graph2);

              // The walk follows each matching connectOrient edge of each node. Low index,
              // high index, pivot and visit count keep the maximum over all edges of the chain.
              while (!backbone.isEmpty())
              {
                  neighbor = backbone.pop();
                  Node2 end = neighbor.getTarget();
                  // Where a run of these edges closes on itself, a node already in the cluster is
                  // not walked again.
                  if (vertexByEdgeNode.read(end) == vertex2)
                      continue;
                  
                  vertex2.addElement(end);
                  vertexByEdgeNode.set(end, vertex2);
                  vertex2.setLowIndex(Math.max(graph2.lowIndexOf(neighbor), vertex2.getLowIndex()));
                  vertex2.setHighIndex(Math.max(graph2.highIndexOf(neighbor), vertex2.getHighIndex()));

                  vertex2.setPivot(Math.max(vertex2.getPivot(),graph2.pivotOf(neighbor)));
                  vertex2.setVisitCount(Math.max(vertex2.getVisitCount(),graph2.visitCountOf(neighbor)));

                  backbone.addAll(neighborEdges(end, connectOrient, graph2));
                  // where a zero corner joins two runs at this node, the other run's nodes belong here too
                  backbone.addAll(neighborEdges(end, assignOrient, graph2));

              }
          }


           iterator.advance();
      }

      vertexArray = new Cluster[vertexCount];

      for (Cluster cluster : (Iterable<Cluster>) (Iterable) vertices)
       vertexArray[cluster.getIndex()] = cluster;

      // Create the edge-data maps

      distances = graph.createEdgeMap();
      separations = graph.createEdgeMap();

  }

 /*============================================================
  * Recomputes the minimum distances and separations between
  * the vertices from the edges and segments of the network.
  */
 private void computeDistances(int mode, LayoutContext graph)
 {
     Graph mainGraph = graph.getGraph();
  
     // All edges are removed first so that each refresh rebuilds the distances from scratch, since
     // setMinDistance only ever raises a stored value.
     EdgeIterator cursor = this.graph.edges();

     // Clear the distance graph
     while (cursor.hasMore())
     {
         this.graph.removeEdge(cursor.currentEdge());
         cursor.advance();
     }   
     

     NodeOrientation tdir, bdir;

     switch (mode) {                                            
        case MODE_FORWARD: 
                tdir = NodeOrientation.EAST;
                bdir = NodeOrientation.WEST;
                break;
        case MODE_REVERSE:
                tdir = NodeOrientation.NORTH;
                bdir = NodeOrientation.SOUTH;
                break;
        default: return;
     }

       // Compute the min directed distance between each pair of vertices.
       EdgeIterator epCursor = mainGraph.edges();
       Edge e;

       while (epCursor.hasMore())
       {
           e = epCursor.currentEdge();

           if (graph.isConstrained(e))
           {
               Cluster t = null, b = null;

               // An edge in tdir runs from t to b; one in bdir is read backwards. Edges in neither
               // direction, or with an end outside any cluster, add nothing.
               if (graph.getDirection(e).matches(tdir))
               {
                   t = vertexOf (e.getSource());
                   b = vertexOf (e.getTarget());
               }

               if (graph.getDirection(e).matches(bdir))
               {
                   t = vertexOf (e.getTarget());
                   b = vertexOf (e.getSource());
               }
                       
              
               if (t != null && b != null) {

               Edge ee = setMinDistance (t, b, graph.minDistanceOf(e));
               int separation  = (int) graph.separationOf(e);
               
               // Several network edges can map to the same pair, and the largest separation among
               // them is kept.
               if (getSeparation(ee) < separation)
                   setSeparation(ee, separation);
              }
           }

           epCursor.advance();
       }

           Segment seg;
           // Process the segment information 
           Cursor2 segCursor = graph.constraints();

           while (segCursor.hasMore())
           {
               seg = (Segment) segCursor.current();
               
               // Segments with end index 2 add no distance here, while buildEdges skips those with
               // end index 1.
               if (seg.getEndIndex() != 2)             
               {
                   Cluster b=null, t=null;

                   if (seg.getDirection().matches(tdir))
                   {
                       t = vertexOf (seg.getFrom());
                       b = vertexOf (seg.getTo());
                   }

                   if (seg.getDirection().matches(bdir))
                   {
                       t = vertexOf (seg.getTo());
                       b = vertexOf (seg.getFrom());
                   }

                   if (t != null && b != null)                           
                       setMinDistance(t, b, seg.getStartIndex());
               }

               segCursor.advance();
           }
 }



 /*===================================================
  * Builds the edges-by-node map: each segment between two
  * vertices is stored as a connector pair under the nodes
  * of both vertices.
  */
 private void buildEdges(int mode, LayoutContext graph) 
 { 
     Cursor2 epCursor;
     NodeOrientation tdir, bdir;
     
     // Each vertex's start node maps to one pair. When several segments touch a vertex, the last
     // one processed replaces the earlier ones.
     edgesByNode = this.graph.createNodeMap();

     switch (mode)
     {
      case MODE_FORWARD: tdir = NodeOrientation.EAST;
                   bdir = NodeOrientation.WEST;
                   break;
      case MODE_REVERSE: tdir = NodeOrientation.NORTH;
                   bdir = NodeOrientation.SOUTH;
                   break;
      default: return;
     }

      epCursor = graph.constraints();

      Segment seg;

      while(epCursor.hasMore())
      {
          seg = (Segment) epCursor.current();

          if (seg.getEndIndex() != 1)                   
          {
         Cluster b = null, t = null;

         if (seg.getDirection().matches(tdir))
         {
             t = vertexOf (seg.getFrom());
             b = vertexOf (seg.getTo());
         }

        if (seg.getDirection().matches(bdir))
        {
            t = vertexOf (seg.getTo());
            b = vertexOf (seg.getFrom());
        }

       if (t != null && b != null)
       {
       ConnectorPair SeNode = new ConnectorPair (t, b, seg.getStartIndex());
       
       edgesByNode.set(t.getStart(), SeNode);
       edgesByNode.set(b.getStart(), SeNode);
     }
     }
           epCursor.advance();
      }
 }


  /**
   * Finds an edge incident to <b>n</b> whose direction
   * matches <b>dir</b>.
   */
  private Edge findNeighborEdge(Node2 n, NodeOrientation dir, LayoutContext graph2)
  {
      // Returns the first matching edge in the order of the out-edges, or null when none
      // matches.
      EdgeIterator cursor = n.outEdges(null);

      while (cursor.hasMore())
      {
             Edge e = cursor.currentEdge(); 

        if (graph2.getDirection(e).matches(dir)) {
          return e;
        }

        cursor.advance();
      }
      return null;
  }

  /**
   * All the node's out-edges in the direction: where a node has a zero corner, two edges leave one
   * side, and the nodes both reach belong to the node's cluster.
   */
  private java.util.ArrayDeque<Edge> neighborEdges(Node2 n, NodeOrientation dir, LayoutContext graph2)
  {
      java.util.ArrayDeque<Edge> edges = new java.util.ArrayDeque<>();
      for (EdgeIterator cursor = n.outEdges(null); cursor.hasMore(); cursor.advance())
      {
          if (graph2.getDirection(cursor.currentEdge()).matches(dir))
              edges.add(cursor.currentEdge());
      }
      return edges;
  }

 public Graph getGraph()
 {
     return graph;
 }
 
}
