/*
 * Records, for each label of the graph's nodes, a label rectangle grown by MARGIN on every side
 * together with its route and weight, and later copies the routes and weights found near a
 * constraint into that constraint. onExpand reads the enabled flag and, when it is set, registers
 * each rectangle with the layout state as a PenaltyEntry. onVisit depends on that flag: it gathers
 * the PenaltyEntry payloads of the constraint's related nodes into two parallel lists and stores
 * them as constraint attributes. onFinish removes those attributes again.
 */
package A.A.A.C.L.penalty;

import app.graph2.Reader;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSize;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.ElementFactory;
import app.layout.NodeBounds;

import java.util.ArrayList;
import java.util.List;

/*
 * 处理边标签与路径的相交：标签的bounds向外扩展MARGIN后，连同所属的边和权重一起记录下来，
 * 之后把这些边和权重写入constraint的属性中
 */
class EdgeLabelProcessor extends ExtensionBase {


  /**
   * Margin added to each side of the label bounding box.
   *
   */
  private static final double MARGIN = 3;
  
  /**
   * Whether the feature is enabled in the current configuration.
   */
  boolean enabled;
  
  /** Collects the enlarged label bounds of the edge routes at all nodes of the graph. */
  @Override
  public void onExpand(final SearchContext context, final LineLayout state) {
    super.onExpand(context, state);
    final SlotNode[] switchPoints = SearchStage.getSharedBuffers();
    
    // onVisit reads this flag later, so onExpand must run first for any attributes to be written.
    enabled = context.getConfig().isEnabled();
    if (enabled) 
    {
        Reader weight = context.getGraph().getReader(Settings.WEIGHT_KEY);
        // When set, labels lying fully inside their node's bounds are skipped.
        boolean contains = context.getConfig().checkContainment();
        Graph graph = context.getGraph();
        // Routes for which this reader returns true are skipped; without the reader no route is
        // skipped.
        Reader lfilter = graph.getReader(EdgeLabelPartitionLayer.ignoreLabelKey); 
        NodeIterator nodeIt = graph.nodeIterator();
        while(nodeIt.hasNext()) 
        {
            Node2 actnode = nodeIt.node();
            NodeBounds actbounds = graph.getBounds((Object) actnode);
            EdgeRoute[] adjedges = graph.getLabels((Object) actnode);
            for(EdgeRoute routes:adjedges)
            {
                if(switchPoints==null)
                {
                    if(lfilter==null||lfilter.readBoolean(routes)==false)
                    {
                        Rect e_l_curr = computeLabelBounds(routes, actbounds);
                        // Edges count as inside, so a label spanning x 10..30 on a node spanning
                        // 0..100 (and likewise in y) is not recorded.
                        if(contains&&actbounds.getX()<=(e_l_curr.x)&&((actbounds.getX()+actbounds.getWidth())>=(e_l_curr.getX()+e_l_curr.getWidth()))
                            &&actbounds.getY()<=(e_l_curr.getY())&&((actbounds.getY()+actbounds.getHeight())>=(e_l_curr.getY()+e_l_curr.getHeight())))
                        {//标签完全位于节点bounds内时不记录
                        }
                        else
                        {
                            // For example a label at (10, 20) sized 30 by 8 becomes (7, 17) sized
                            // 36 by 14.
                            Rect newRect = expandRect(e_l_curr);//把原始的bounds拓展
                            // Every label weighs 1 when the graph has no weight reader.
                            double weitht = 1;
                            if(weight!=null)
                                weitht = weight.readDouble(routes);
                            state.addWrapper(newRect, new PenaltyEntry(routes,weitht));
                        }
                    } 
                }
                else return;
            }
            // The iterator moves on only after all labels of the current node are handled.
            nodeIt.advance();
            if(switchPoints!=null)
                return;
        }
    }
  }
  

  /**
   * Computes the bounding box of the given edge route's label.
   * 
   * @param routes an edge route
   * @param actbounds bounds of the node connected to the given edge
   * @return the label's bounding box.
   */
  static final Rect computeLabelBounds(EdgeRoute routes,NodeBounds actbounds) {
    NodeSize nodeSize = routes.getBounds();//得到node的形状
    ElementFactory labeler = routes.getLabelPlacer();//得到label的简单抽象
    // The route's placer builds a node from the label size, the node bounds and the route value,
    // and that node's bounds are returned.
    return labeler.createNode(nodeSize, actbounds, routes.getValue()).getBounds();
  }
  
  //将label的bounds向每一边拓展MARGIN
  private static Rect expandRect(Rect bounds) 
  {
      double newx, newy, neww, newh;
      newx= bounds.getX()-EdgeLabelProcessor.MARGIN;
      newy= bounds.getY()-EdgeLabelProcessor.MARGIN;
      neww = bounds.getWidth()+2*EdgeLabelProcessor.MARGIN;
      newh = bounds.getHeight()+2*EdgeLabelProcessor.MARGIN;
      return new Rect(newx,newy,neww,newh);
  }
  
  @Override
  public void onVisit(Constraint constraint) 
  {
    SlotNode[] locals = SearchStage.getSharedBuffers();
    if(enabled)
    {
        boolean applied = false;
        List<Object> edges = new ArrayList<Object>();
        List<Object> penalties = new ArrayList<Object>();
        // Each related item is cast to PathNode; any other type throws ClassCastException.
        for (final Object item : getContext().getRelated(constraint)) 
        {
            final PathNode node = (PathNode) item;
            applied = node.getPayload() instanceof PenaltyEntry;
            if(locals!=null)
                break;
            if (applied) 
            {
            final PenaltyEntry entry = (PenaltyEntry)node.getPayload();
            edges.add(entry.getEdge());
            // Index i of penalties always belongs to the route at index i of edges.
            penalties.add(Double.valueOf(entry.penalty));          
            }
        }
        if(locals==null)
            applied = edges.size() > 0;
        if (applied) {
            constraint.set(Accumulator.LABEL_ROUTES, edges);
            constraint.set(Accumulator.LABEL_PENALTIES, penalties);
        } 
        else return;
        
    }
    else return;
  }
  @Override
  public void onFinish(Constraint constraint) 
  {
    // Both attributes are removed so routes and weights from one visit do not stay on the
    // constraint afterwards.
    constraint.remove(Accumulator.LABEL_ROUTES);
    constraint.remove(Accumulator.LABEL_PENALTIES);
  }

  /**
   * Payload of the registered label rectangles: the route whose label it is and the weight read
   * for that route.
   */
  static class PenaltyEntry 
  {
    final EdgeRoute edge;
    final double penalty;
    PenaltyEntry(final EdgeRoute edge, final double penalty) {
      this.edge = edge;
      this.penalty = penalty;
    }
    EdgeRoute getEdge() {
      return edge;
    }
  }
}
