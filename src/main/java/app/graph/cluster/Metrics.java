/*
 * Produces a node order by depth-first expansion of route elements, starting at the solver's start
 * port. Leaf elements go straight to the output. Each inner element is attached, ordered by the
 * inherited traverse, and the resulting nodes are pushed back as child elements. One EdgeMerger
 * wraps the whole walk: it merges edges before the walk and flushes them after.
 */
package app.graph.cluster;

class Metrics extends Layerer
{
  private app.graph2.Graph structure;
  
  private RouteSolver source;
  
  private EdgeMerger walker;

  public Metrics(app.graph2.Graph graph, RouteSolver coalescing)
  {
    this.structure = graph;
    this.source = coalescing;
  }
  
  @Override
  public void traverse(app.graph2.NodeList2 output)
  {
    EdgeMerger visualWalker = new EdgeMerger(structure, source);
    visualWalker.mergeEdges();
    visualWalker.rebuildEdges();
    
    app.graph2.Guard dfsStack = new app.graph2.Guard();
    
    app.graph2.NodeList2 tempOutput = new app.graph2.NodeList2();
    app.graph2.NodeGroup tempGrouping = new app.graph2.NodeGroup(structure);
    
    visualWalker.attachAll();
    // pushFirst and pollFirst make this LIFO. Children are pushed from the last taken to the
    // first, so they are visited in the order taken.
    dfsStack.pushFirst(source.getStartPort());
    
    while (! dfsStack.isEmpty())
    {
      ElementHandle initElement = (ElementHandle) dfsStack.pollFirst();
      
      // region handling terminal nodes
      
      if (initElement.isLeaf())
      {
        output.add(initElement.getNode());
        continue;
      }
      
      // endregion
      
      visualWalker.attach(initElement);
      
      tempGrouping.mergeNodes();
      
      // region continuation
      
      tempOutput.clear();
      
      // The inherited traverse writes into tempOutput, which is cleared just above, so only this
      // element's nodes become its children.
      prepare(structure);
      
      super.traverse(tempOutput);
      
      app.graph2.NodeIterator iterator = tempOutput.iterator4();
      iterator.release();

      while (iterator.hasMore())
      {
        app.graph2.Node2 initNode = iterator.current2();
        ElementHandle tempHandle = source.getNode(initNode);
        
        dfsStack.pushFirst(tempHandle);
        
        iterator.prev();
      }
      
      tempGrouping.flushPendingEdges();
      
      // endregion
      
      visualWalker.detach(initElement);
    }
    
    // Teardown runs once, after the stack is empty, to match the merge and attachAll steps done
    // before the walk.
    visualWalker.detachAll();
    visualWalker.flushMerged();
    visualWalker.cleanup();
  }
}
