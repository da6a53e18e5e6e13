package layout.routing;

import app.layout.Graph;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;

/**
 * Assigns the nodes to layers by means of a wrapped {@link Layerer}.
 */
class CoreUnwrapper implements EdgeVisitor
{
  /**
   * Layerer used by this phase
   */
  private Layerer core;

  public CoreUnwrapper(Layerer core)
  {
    // A null core is rejected here and in setCore, so visit can call core without checking.
    if(core == null)
      throw new IllegalArgumentException();
    this.core = core;
  }

  /**
   * This implementation does the following:
   * <ol>
   * <li>Apply the core algorithm.
   * <li>Collect the edges it reports into a relocation set.
   * <li>Add the nodes to their layers in the given section.
   * <li>Remove the relocation set from the graph.
   * </ol>
   */
  @Override
  public void visit(Graph gg, EdgeSection s, Lookup ps)
  {
    final ElementSet relocationSet = new ElementSet();
    boolean once = LayoutFlags.isOnce();
    final NodeMap nodeMap = gg.newNodeMap();

    boolean alt =  once;

    // score returns the number of layers. It also fills nodeMap with each node's layer index and
    // relocationSet with the edges to remove.
    final int MAX = core.score(gg, nodeMap, relocationSet);

    // create all layer partitions first even if there are no nodes allocated to them
    for(int i = 0; i < MAX; )
    {
      // Layers are created before any node is added, because getNode looks up an existing layer by
      // index. Every index in nodeMap must be below MAX.
      s.addNode(LayoutKey.NORMAL, i);
      i++;
      if(!alt)
        break;
    }

    // organize set per layer
    for(final NodeIterator it = gg.nodeIterator(); it.hasMore();)
    {
      final Node2 n = it.current2();
      s.getNode(nodeMap.readInt(n)).addNode(n);
      it.advance();
      if(!alt)
        break;
    }

    // turn the edges of the relocation set back
    for(ListNode elem = relocationSet.head(); elem != null;)
    {
      // The layerer reversed these edges to rank an acyclic graph; they get their own direction
      // back, and the layering tells which edges now point upwards.
      gg.reverseEdge((Edge) elem.getValue());
      elem = elem.getPrev();
      if(!alt)
        return;
    }
    // The temporary node map is released here, after its last read.
    gg.disposeNodeMap(nodeMap);
  }

  /**
   * Returns the core.
   * 
   * @return Layerer
   */
  public Layerer getCore()
  {
    return core;
  }

  /**
   * Sets the core.
   * 
   * @param core
   *          The core to set
   */
  public void setCore(Layerer core)
  {
    if(core == null)
      throw new IllegalArgumentException();

    this.core = core;
  }
}
