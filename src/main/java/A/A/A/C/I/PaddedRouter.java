/*
 * Wraps another RealizerFactory so that the region it builds for a child is enlarged to enclose a
 * group node. The region's extents grow by the node's insets, are adjusted to the node's minimum
 * size and are then widened by the EdgeType margins. That rectangle becomes both the region's
 * bounds and the node's size, and the node is located relative to the region's min corner.
 */
package A.A.A.C.I;

import app.layout.GroupingDataKeys;
import app.layout.Graph;
import app.layout.EdgeType;
import app.graph2.Node2;
import app.graph2.NodeSpacing;
import app.graph2.Rectangle2;
import app.graph2.Reader;

class PaddedRouter implements RealizerFactory{
	  
    /**
     * Used for all four sides when the graph provides no insets for the node.
     */
    private static final NodeSpacing DEFAULT_INSETS = NodeSpacing.create(15.0, 15.0, 15.0, 15.0);
	
    private final Node2 node;
	
	  private final RealizerFactory delegate;
	  
	  public PaddedRouter (RealizerFactory delegate, Node2 node){
	    this.delegate = delegate;
	    this.node = node;
	  }
	  
	  @Override
	  public Region createRealizer(Node2 child, OrthogonalRouter parent){
	    Region delegate = this.delegate.createRealizer(child, parent);
	    Graph graph = parent.getContext();
	    EdgeType hints = EdgeType.forNode(graph, this.node);
	    NodeSpacing insets = getInsets(graph, this.node);
	    double deltaLeft = delegate.computeMinX() - insets.left;
	    double deltaRight = delegate.computeMaxX() + insets.right;
	    double deltaTop = delegate.computeMinY() - insets.top;
	    double deltaBottom = delegate.computeMaxY() + insets.bottom;
	    // For example, a region spanning x 0 to 100 with left and right insets of 15 gives a
	    // rectangle starting at -15 and 130 wide before the minimum-size adjustment.
	    Rectangle2 bounds = OrthogonalEdgeRouter2.adjustToMinimumSize(graph, this.node, deltaLeft, 
	    		deltaTop,	deltaRight - deltaLeft, deltaBottom - deltaTop);
	    bounds.setRect(bounds.getX() - hints.left, bounds.getY() - hints.top, 
	    		bounds.getWidth() + hints.left + hints.right, bounds.getHeight() + hints.top + hints.bottom);
	    delegate.setRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	    graph.setSize(this.node, bounds.getWidth(), bounds.getHeight());

	    graph.setLocation(this.node, bounds.getX() - delegate.getMinX(), 
	    		bounds.getY() - delegate.getMinY());
	    return delegate;
	  }
	  
	  /**
	   * Reads the GROUP_NODE_INSETS_KEY provider; a missing provider or a null value yields
	   * DEFAULT_INSETS.
	   */
	  static NodeSpacing getInsets(Graph graph, Node2 node){
	    Reader padding = graph.getDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
	    if ((padding != null) && (padding.read(node) != null))
	      return (NodeSpacing)padding.read(node);
	    return DEFAULT_INSETS;
	  }
	}
