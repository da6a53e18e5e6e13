package app.graph2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the Louvain algorithm for detection of communities in a network.
 * This algorithm works with undirected and directed graphs, but directions
 * are discarded.
 * The algorithm uses the modularity metric for optimization.
 * Optionally it provides an aggregation feature that generates groups
 * that follow a hierarchy.
 */
class Louvain{
  static final Object AGGREGATION_INFO_KEY=
    "LouvainModularity.AGGREGATION_INFO_DPKEY";

  // Algorithm execution limit.
  // At default the algorithm can run to local optimum.
  private long maxDuration=Integer.MAX_VALUE;

  // Stop watch that keeps the total execution time.
  private Stopwatch hierarchy;


  /**
   * Returns the algorithm execution limit.
   *
   * @return maximum running time for algorithm
   */
  public long getMaxDuration(){return maxDuration;}

  /**
   * Sets a limit on the execution time of the algorithm. If the algorithm does
   * not converge to local optimum after this time, it returns partial results.
   *
   * @param maxDuration maximum duration
   */
  public void setMaxDuration(long maxDuration) {
    // Zero is accepted and stops the optimization after the first node.
    if(maxDuration<0)
      throw new IllegalArgumentException("Negative maximum duration: " +
                                         maxDuration);
    this.maxDuration=maxDuration;
  }

  /**
   * Returns the modularity of the partition that the algorithm finds for the
   * given graph.
   *
   * @param graph the graph
   * @param nodes optional node map that is set to -1 for each node
   * @param weights edge weights
   * @return the modularity score
   */
  double modularity(Graph graph, NodeMap nodes, Reader weights) {
    // Runs the full optimization and keeps only the score.
    return buildLevel(graph, weights, nodes).modularity;
  }


  /**
   * Determines the communities in the final partition.
   * The algorithm may also aggregate the partitions in a hierarchical structure.
   *
   * @param graph the graph
   * @param nodes node map that will keep the cluster of each node
   * @param weights reader of edge weights
   * @param aggregator optional entry store which, if set, receives a
   *                   hierarchy label for each node
   * @return the number of communities found
   */
  public int detectCommunities(Graph graph, NodeMap nodes, Reader weights,
      EntryStore aggregator) {

    Level l=buildLevel(graph, weights, nodes);
    // Labels are built from the level before renumber, which doesn't change the level.
    if(aggregator!=null) l.aggregateGraph(graph,aggregator);
    return l.renumber(nodes);
  }


  /**
   * Groups the nodes of the graph into one list per group denoted by the shading.
   *
   * @param shading a node map that groups the nodes of the graph into groups
   * @param noGroups the number of groups formed in the graph
   * @return an array of size <tt>noGroups</tt> where each element is a list with
   *         the nodes of each group
   */
  static final NodeList2[] groupNodes(Graph graph, Reader shading, int noGroups) {

    NodeList2[] groups= new NodeList2[noGroups];

    NodeIterator iter=graph.nodes();
    while(iter.ok()){

      Node2 node=iter.current2();

      int group=shading.readInt(node);
      // Lists are created on demand, so a group with no nodes stays null; every shading value must
      // lie in [0, noGroups).
      if(groups[group]==null)
        groups[group]=new NodeList2();
      groups[group].add(node);

      iter.next();
    }

    return groups;
  }


  /**
   * Builds up a layer of the hierarchical structure.
   *
   * @param graph the graph
   * @param weights edge weights
   * @param nodes optional node map that is set to -1 for each node
   * @return the level with the optimized partition
   */
  private Level buildLevel(Graph graph, Reader weights, NodeMap nodes) {

    NodeGroup rm=new NodeGroup(graph);
    rm.removeMarkedEdges();

    Level top;

    // Without edges no optimization runs and the modularity stays 0.
    if(graph.edgeCount()==0){
      top=new Level(this,graph,weights);
      initCommunities(graph, top);
      rm.flushPending();
      return top; //graph without edges
    }

    EdgeMap selfLoops=graph.createEdgeMap();
    EdgeMap edgeSets=RingSets.buildCandidates(graph, true);

    for(EdgeIterator it=graph.edges();it.ok();it.next()){

      Edge e=it.currentEdge();

      if(edgeSets!=null){
        Object neighbors=edgeSets.get(e);

        if(neighbors!=null){

          // An edge with duplicates gets its own weight (1 if missing or zero) plus one
          // contribution per duplicate, and the duplicates are deleted, so one edge carries the
          // whole group. Example: weights 2 and 3 give 5.
          selfLoops.setDouble(e,(weights!=null &&
                        weights.readDouble(e)!=0)?weights.readDouble(e):1);

          for(EdgeIterator j=((ElementSet)edgeSets.get(e)).newIterator();
              j.ok();j.next()){

            Edge dup=j.currentEdge();

            if(weights!=null && weights.readDouble(e)!=0)
              selfLoops.setDouble(e,selfLoops.getDouble(e)+weights.readDouble(dup));
            else selfLoops.setDouble(e,selfLoops.getDouble(e)+1);

            rm.deleteEdge(dup);
          }

          // Skips the plain assignment below, which would overwrite the summed weight.
          continue;
        }
      }

      selfLoops.setDouble(e,(weights!=null)?weights.readDouble(e):1);
    }

    top=new Level(this,graph,selfLoops);
    top.optimize();
    rm.flushPending();

    if(nodes!=null) {
      for(NodeIterator it=graph.nodes();it.ok();it.next())
        nodes.setInt(it.current2(),-1);
    }

    // The level copied these weights into its own arrays when it was built, so the map is no
    // longer read.
    graph.disposeEdgeMap(selfLoops);
    return top;
  }


  /**
   * Creates the singleton groups of the graph.
   * @param graph the graph
   * @param t the level to work on
   */
  private static void initCommunities(Graph graph, Level t) {

    for(NodeIterator it=graph.nodes();it.ok();it.next()){

      Node2 n=it.current2();
      Community c=new Community();
      c.addNode(n);
      t.communities.add(c);
    }
  }


  private static class Level{
    // The hierarchical structure of the graph.
    // It keeps objects on each level as following:
    // communities - partition of graph
    // weightsByLevel - edge weights for each level
    // communitiesByLevel - partition of graph for each level
    // nodesByLevel - community of each node for each level
    // level - current level of the hierarchy
    // neighborsByCommunity - communities of the previous level for each node
    // modularity - computed modularity
    // totalWeight - total edge weight
    // selfLoops - self loops for each node

    private final Louvain owner;
    private Graph graph;
    //current level of the hierarchy
    private int level;
    //the partition
    ArrayList communities;
    //edge weights for each level
    private HashMap weightsByLevel;
    //partition for each level
    private HashMap communitiesByLevel;
    //community of each node for a level
    private HashMap nodesByLevel;
    //communities of the previous level for each node
    private HashMap neighborsByCommunity;
    //computed modularity of the partition
    double modularity;

    //primary structures:
    private double totalWeight;
    //weight of each edge
    private double[] nodeWeights;
    //total weight of the edges at each node
    private double[] totalWeightIn;
    //self-linking edges weights
    private double[] selfLoops;
    //map that sets each node to its community
    private Community[] nodeCommunities;

    Level( Louvain louvain, Graph graph, Reader weights) {
      owner=louvain;
      this.graph = graph;
      communities = new ArrayList();
      weightsByLevel = new HashMap();
      communitiesByLevel = new HashMap();
      nodesByLevel = new HashMap();
      level = 0;
      neighborsByCommunity = new HashMap();
      modularity = 0;
      initialize(weights);
    }

    private void initialize(Reader weights){
      //weight of each edge
      initWeights(weights);
      //initialization of partition
      buildCommunities();
      //weight of self loops
      computeSelfLoops();
    }

    //compute total weight of a node in a given level
    private void computeWeights(Node2 node) {

      double w=0,selfLoop=0;
      boolean more;

      EdgeIterator it=node.backwardCursorFrom(null);

      boolean j=it.ok();
      while(j){
        Edge e=it.currentEdge();
        w+=nodeWeights[e.index()];
        more=e.isSelfLoop();
        // The forward loop skips self loops, so a self loop seen on both sides adds its weight to
        // w only once, and half of it to the node's self loop weight.
        if(more)
          selfLoop+=0.5*nodeWeights[e.index()];
        it.next();
        j=it.ok();
      }

      it=node.forwardCursorFrom(null);
      j=it.ok();

      while(j){

        Edge e=it.currentEdge();

        if(!e.isSelfLoop())
          w+=nodeWeights[e.index()];

        it.next();
        j=it.ok();
      }

      totalWeightIn[node.getIndex()]=w;
      selfLoops[node.getIndex()]=selfLoop;
    }

    //aggregation phase
    private void aggregate() {
      //generate a new graph where each node is the current partition
      //and the links are the sums of the edges
      level++;
      communitiesByLevel.put(new Integer(level),communities);
      HashMap copy=new HashMap();
      Graph aggregatedGraph=new Graph();
      // Reader of the level being collapsed, indexed by the edge index of the current graph.
      double[] aggregatedNodeWeights=
        (double[])weightsByLevel.get(new Integer(level-1));
      EdgeMap aggregatedEdgeWeights=aggregatedGraph.createEdgeMap();
      Community[] lastlevelNodes=
        (Community[])nodesByLevel.get(new Integer(level-1));
      int non_empty_groups=0;

      //count the non-empty ones
      for (Iterator k=communities.iterator();k.hasNext();) {
        Community c=(Community)k.next();
        if(c.nodes.size()>0) non_empty_groups++;
      }

      // Indexed by the new node's index, so it relies on the aggregated graph numbering nodes from
      // 0 in creation order.
      nodeCommunities=new Community[non_empty_groups];

      //fill the groups
      for (Iterator k=communities.iterator();k.hasNext();) {

        Community c=(Community)k.next();

        if(c.nodes.size()>0){

          Node2 ng=aggregatedGraph.createNode();
          nodeCommunities[ng.getIndex()]=c;

          //store the neighbors in a list
          ArrayList neighbors=new ArrayList();
          for(NodeIterator ni=c.nodes.iterator4();ni.ok();ni.next()){
            Node2 n=ni.current2();
            if(lastlevelNodes!=null)
              neighbors.add(lastlevelNodes[n.getIndex()]);
            // Every node of a non-empty community is mapped, so the lookups below find both ends
            // of each edge as long as each node belongs to one community.
            copy.put(n, ng);
          }
          neighborsByCommunity.put(ng,neighbors);
        }
      }

      //sum up the edge weights of the aggregated graph
      for(EdgeIterator i=graph.edges();i.ok();i.next()){

        Edge e=i.currentEdge();
        Node2 src=(Node2)copy.get(e.source());
        Node2 dst=(Node2)copy.get(e.target());

        // Looks in both directions, so edges a->b and b->a merge into one aggregated edge and
        // directions are discarded.
        Edge mapped=findEdge(src,dst);

        if(mapped==null) {
          mapped=aggregatedGraph.createEdge(src,dst);
        }

        double weight=aggregatedNodeWeights[e.index()];
        // An edge inside one community becomes a self loop of the aggregated node, and initWeights
        // counts self loops at half weight, so doubling keeps the total weight unchanged. Example:
        // an edge of weight 3 becomes a self loop of weight 6, which adds 0.5*6=3 to totalWeight.
        if(src.equals(dst) && !e.isSelfLoop()){
          //an edge inside one community that is not a self loop
          //counts twice
          weight*=2;
        }
        //Add weight to mapped edges where several edges in the original graph
        //may map to the same edge in the aggregated graph.
        aggregatedEdgeWeights.setDouble(mapped,aggregatedEdgeWeights.getDouble(mapped)+weight);
      }

      graph=aggregatedGraph;
      initialize(aggregatedEdgeWeights);
    }

    //find the edge between two given nodes
    private Edge findEdge(Node2 src, Node2 dst){

      Edge e=src.findPrimaryEntry(dst);
      if(e!=null) return e;
      return src.findSecondaryEntry(dst);
    }

    //initializes the edge weights and the total weight in the given level
    private void initWeights(Reader weightReader){

      totalWeight=0;

      nodeWeights=new double[graph.edgeCount()];

      for(EdgeIterator i=graph.edges();i.ok();i.next()){

        Edge e=i.currentEdge();
        double weight=weightReader.readDouble(e);

        nodeWeights[e.index()]=weight;
        // A self loop adds only half its weight to the total, matching the halving in
        // computeWeights and computeSelfLoops.
        totalWeight+=e.isSelfLoop() ? 0.5*weight:weight;
      }

      weightsByLevel.put(new Integer(level),nodeWeights);
    }

    //initializes communities for each level
    private void buildCommunities() {

      communities.clear();
      int noNodes=graph.nodeCount();
      totalWeightIn=new double[noNodes];
      selfLoops=new double[noNodes];
      nodeCommunities=new Community[noNodes];

      for(NodeIterator i=graph.nodes();i.ok();i.next()){

        Node2 node=i.current2();
        Community community=new Community();
        community.addNode(node);
        nodeCommunities[node.getIndex()]=community;
        communities.add(community);

        // At level 0 a community's members are the node itself; above that they are the original
        // nodes of all previous-level communities merged into this node.
        if(level==0)
          community.members.add(node);
        else{
          for(Iterator l=((ArrayList)neighborsByCommunity.get(node)).iterator();
              l.hasNext();){
            community.members.addAll(((Community)l.next()).members);
          }
        }
        computeWeights(node);
      }

      // Stored as clones so later moves don't alter the recorded partition; the Community objects
      // themselves are shared.
      nodesByLevel.put(new Integer(level),nodeCommunities.clone());
      communitiesByLevel.put(new Integer(level),communities.clone());
    }

    //computes the current graph modularity
    private void computeModularity(){

      double q=0;

      for(Iterator c=communities.iterator();c.hasNext();){

        Community community=(Community)c.next();

        // Empty communities are skipped and a graph of total weight 0 yields 0. Example: one
        // community holding everything, with internal weight m and degree 2m, scores 1-1=0.
        if(totalWeight>0 && community.nodes.size()>0)
          q+=(community.internalWeight/totalWeight-Math.pow(community.degree/
                                                            (2*totalWeight),2));
      }

      modularity=q;
    }


    //perform clustering for the given level
    final void optimize() {

      owner.hierarchy=new Stopwatch();

      CachedState cachedState=CachedState.create(graph);

      boolean improved=true;
      boolean nodeImproved;

      while(improved){

        improved=false;
        nodeImproved=true;

        while(nodeImproved){
          nodeImproved=false;

          for(NodeIterator ni=graph.nodes();ni.ok();ni.next()){

            Node2 node=ni.current2();

            Community community=nodeCommunities[node.getIndex()];
            // Reset first so that, when no neighbor lies in the node's own community, the link
            // passed to removeFromCommunity is 0 rather than a value left over from an earlier
            // node.
            community.weightToCommunity=0;

            //pick neighboring communities of the node
            Community[] neighboringCommunities=neighborCommunities(node);

            //remove node from current community
            removeFromCommunity(node,community,community.weightToCommunity);

            double max=0; //max gain
            Community candidate=community;

            for(int iter=0;iter<neighboringCommunities.length;iter++){

              Community neighbor=neighboringCommunities[iter];

              if(neighbor!=null){

                double gain=neighbor.weightToCommunity;
                double weightNode=totalWeightIn[node.getIndex()];

                if(neighbor==community)
                  gain-=weightNode*neighbor.degree/
                    (2*totalWeight);
                else gain-=neighbor.degree*weightNode/(2*totalWeight);

                // The gain must be strictly positive, so the node stays put unless some community
                // improves on it; on ties the first community found wins.
                if(gain>max){
                  max=gain;
                  candidate=neighbor;
                }
              }
            }

            //add node to the best community found
            addToCommunity(node,candidate,
                           candidate.weightToCommunity);

            if(candidate!=community) nodeImproved=true;
            improved=improved || nodeImproved;

            // Checked after each node, so the limit may be exceeded by one node's work; the
            // stopwatch restarts with each call to optimize.
            if(owner.hierarchy.getDuration()>owner.maxDuration) break;
            if(cachedState.shouldStop()) break;
          }

          if(owner.hierarchy.getDuration()>owner.maxDuration) break;
          if(cachedState.shouldStop()) break;

          //merge the communities into the nodes of a new level
          if(improved) aggregate();
        }
      }

      computeModularity();
    }

    //picks the communities linked with the given node
    private Community[] neighborCommunities(Node2 node) {

      int i=0;
      boolean noloop;

      // First pass counts the non-loop edges as an upper bound on the number of distinct
      // neighboring communities, and clears the accumulator and visited flag of each one. The
      // array can therefore end in nulls, which the caller skips.
      for(EdgeIterator e=node.headCursor();e.ok();e.next()){

        Edge edge=e.currentEdge();
        noloop=edge.isSelfLoop();
        if(!noloop){
          int label=edge.opposite(node).getIndex();
          Community comm=nodeCommunities[label];
          comm.weightToCommunity=0;
          comm.visited=false;
          i++;
        }
      }

      //picks the neighboring communities of the given node
      Community[] neighbors=new Community[i];
      i=0;

      for(EdgeIterator e=node.headCursor();e.ok();e.next()){

        Edge edge=e.currentEdge();

        if(!edge.isSelfLoop()){
          //community at the other end of the edge
          int label=edge.opposite(node).getIndex();
          Community comm=nodeCommunities[label];
          //link weight is component according to the modularity formula
          comm.weightToCommunity+=nodeWeights[edge.index()];

          if(!comm.visited){
            neighbors[i++]=comm;
            comm.visited=true;
          }
        }
      }

      return neighbors;
    }

    //adds a node to a community which is currently linked with it.
    private void addToCommunity(Node2 n, Community comm, double link) {

      nodeCommunities[n.getIndex()]=comm;
      comm.degree+=totalWeightIn[n.getIndex()];
      comm.internalWeight=comm.internalWeight+link+selfLoops[n.getIndex()];
      comm.addNode(n);
    }

    //removes the given node from the given community
    private void removeFromCommunity(Node2 n, Community comm,
                                        double link) {

      comm.degree-=totalWeightIn[n.getIndex()];
      comm.internalWeight=comm.internalWeight-link-selfLoops[n.getIndex()];
      nodeCommunities[n.getIndex()]=null;
      comm.removeNode(n);
    }

    //sets the internal weights and degrees of the communities
    private void computeSelfLoops(){

      for(EdgeIterator i=graph.edges();i.ok(); i.next()){

        Edge e=i.currentEdge();
        double weight=nodeWeights[e.index()];

        Community c1=nodeCommunities[e.source().getIndex()];
        Community c2=nodeCommunities[e.target().getIndex()];

        // Right after buildCommunities every community is a singleton, so c1==c2 only for self
        // loops. Example: a self loop of weight 4 adds 2 to the internal weight and 4 to the
        // degree; an edge of weight 2 between two nodes adds 2 to each degree.
        if(c1==c2){
          c1.internalWeight+=weight/2.;
        }
        else c2.degree+=weight;
        c1.degree+=weight;
      }
    }

    //renumber communities
    final int renumber(NodeMap nodeMap) {

      // With nothing stored for level-1, each node gets its own number. Otherwise every community
      // in the list consumes a number, even one without members, and the count of numbers is
      // returned.
      ArrayList newOrder=(ArrayList)communitiesByLevel.get(new Integer(level-1));
      int i=0;

      if(newOrder!=null){

        for(Iterator p=newOrder.iterator();p.hasNext();){

          Community x=(Community)p.next();

          NodeIterator pi=x.members.iterator4();

          while(pi.ok()){
            nodeMap.setInt(pi.current2(),i);
            pi.next();
          }

          i++;
        }
      }
      else{

        NodeIterator pi=graph.nodes();

        while(pi.ok()){
          nodeMap.setInt(pi.current2(),i);
          i++;
          pi.next();
        }
      }

      return i;
    }

    //add labels to the nodes denoting the equivalence classes in the hierarchy
    final void aggregateGraph(Graph origGraph, EntryStore hier) {

      //initialize the hierarchical structure
      NodeMap map=origGraph.createNodeMap();

      for(NodeIterator i=origGraph.nodes();i.ok();i.next()){
          Node2 node=i.current2();
          Label label=new Label(null);
          hier.set(node,label);
          map.set(node,label);
      }

      int NoLabels=0;

      // Each community gets a new label; a node's current label is attached to it only if it has
      // no parent yet, and the node then moves to the new label, so chains grow upward level by
      // level.
      for(int i=1;i<level;i++){

          ArrayList com=(ArrayList)communitiesByLevel.get(new Integer(i));
          if(com==null)
              continue;

          for(Iterator iter=com.iterator(); iter.hasNext();){
              Community curr=(Community)iter.next();
              NoLabels=Math.max(NoLabels,curr.members.size());
              Label currLab=new Label(null,true);

              for(NodeIterator n=curr.members.iterator4();n.ok();n.next()){
                  Node2 node=n.current2();
                  Label l=(Label)map.read(node);
                  if (l.getParent() == null) {
                      l.setParent(currLab);
                  }

                  map.set(node, currLab);
              }
          }
      }

      //labels without parent get a common root
      if(NoLabels<origGraph.nodeCount()){

          Label root=new Label(null,true);

          for(NodeIterator i=origGraph.nodes();i.ok();i.next()){
              Label label=(Label)map.read(i.current2());
              if (label.getParent() == null) {
                  label.setParent(root);
              }
          }
      }

      origGraph.disposeNodeMap(map);
    }
  }


  /**
   * A class that represents a group of nodes and their total weight.
   * This class is an implementation detail of the greedy algorithm used to
   * optimize the communities.
   */
  static class Community{

    //nodes of this community
    NodeList2 nodes;
    //total weight of internal links in the community
    double internalWeight;
    //total degree of the nodes in the community
    double degree;
    //nodes of the original graph in this community
    NodeList2 members;
    //weight that leads to this community through an edge
    double weightToCommunity;
    //true if this community is already in the list of neighboring communities
    boolean visited;

    Community(){
      nodes=new NodeList2();
      members=new NodeList2();
      internalWeight=0;
      weightToCommunity=0;
    }

    public void addNode(Node2 n){nodes.add(n);}

    public void removeNode(Node2 n){nodes.remove(n);}
  }
}
