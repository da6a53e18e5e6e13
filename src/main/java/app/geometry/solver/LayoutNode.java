package app.geometry.solver;

import app.layout.Graph;
import app.layout.GraphUtils;
import app.graph2.NodeIterator;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.NodeList2;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Rectangle2;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * A class representing a single graph-layout entity: a collection of nodes of
 * an original graph, together with the outgoing, incoming and loop edges of
 * that collection.
 */
class LayoutNode
{
    /**
     * Constructs a new layout node.
     * 
     * @param nodes
     *            the nodes in the original graph that are represented by this
     *            node.
     * @param boundsFromGraph
     *            whether the bounds of the layout node are read from the
     *            underlying graph.
     * @param boundsFixed
     *            whether the bounds of this layout node are fixed entirely.
     *            Only takes effect if boundsFromGraph is true.
     * @param graph a graph whose nodes may be moved
     */
    LayoutNode(NodeList2 nodes, boolean boundsFromGraph,
               boolean boundsFixed, Graph graph)
    {
        _nodes = nodes;
        // A copy taken at construction. containsMember answers against the nodes passed in here,
        // not against extra nodes.
        _members = new HashSet(nodes);
        _boundsFromGraph = boundsFromGraph;
        // A fixed bound is only honoured when bounds come from the graph, otherwise it is forced
        // to false.
        _boundsFixed = boundsFromGraph && boundsFixed;
        _graph = graph;

        _extraNodes = new NodeList2();

        _outEdges = new ElementSet();
        _inEdges = new ElementSet();
        _loopEdges = new ElementSet();

        // The head is the first node of the list. getBounds and setCenter rely on it when bounds
        // are read from the graph.
        _head = _nodes.first();

        // Must run after _nodes and _graph are set, because it reads them through getBinding.
        initBounds();
    }

    /**
     * Whether the bounds of this layout node are fixed in their entirety.
     * 
     * @return true if the bounds are fixed.
     */
    public boolean isBoundsFixed()
    {
        return _boundsFixed;
    }

    /**
     * Whether the bounds of this layout node are read from the underlying
     * graph.
     * 
     * @return true if the bounds of this layout node are read from the graph.
     */
    public boolean isBoundsFromGraph()
    {
        return _boundsFromGraph;
    }

    /**
     * Returns true if the given node is a member of this layout node.
     * 
     * @param node a graph node
     * @return true if the node is a member of this layout node
     */
    public boolean containsMember(Node2 node)
    {
        return _members.contains(node);
    }

    /**
     * Returns a Binding object to iterate over the nodes that make up this
     * layout node.
     * 
     * @return the Binding object for accessing the nodes in this layout node's
     *         part.
     */
    public NodeIterator getBinding()
    {
        // Covers only the original nodes, never the extra nodes. Because of this, initBounds and
        // translate ignore extra nodes.
        return _nodes.iterator4();
    }

    /**
     * Returns the nodes in the original graph that are represented by this
     * layout node.
     * 
     * @return the nodes in the original graph that are represented by this
     *            layout node.
     */
    public NodeList2 getNodes()
    {
        return _nodes;
    }

    /**
     * Returns the center of the bounds of this layout node.
     * 
     * @return the center of the bounds of this layout node.
     */
    public Point getCenter()
    {
        Rectangle2 bounds = getBounds();
        return new Point(bounds.getCenterX(), bounds.getCenterY());
    }

    /**
     * Returns the first node in the set returned by getNodes().
     * 
     * @return the first node in the set returned by getNodes().
     */
    public Node2 getHead()
    {
        return _head;
    }

    /**
     * Returns the extra nodes added to this layout node.
     * 
     * @return the extra nodes of this layout node.
     */
    public NodeList2 getExtraNodes()
    {
        return _extraNodes;
    }
    
    void addExtraNode(Node2 node)
    {
        _extraNodes.add(node);
    }

    /**
     * Returns whether this layout node is marked.
     * @return whether this layout node is marked.
     */
    public boolean isMarked()
    {
        return _marked;
    }
    
    void setMarked(boolean marked)
    {
        _marked = marked;
    }

    /**
     * Returns the outgoing edges in the original graph from the set of nodes
     * represented by this layout node.
     * 
     * @return the outgoing edges in the original graph from the set of nodes
     *            represented by this layout node.
     */
    public ElementSet getOutEdges()
    {
        return _outEdges;
    }

    void addOutEdge(Edge edge)
    {
        _outEdges.add(edge);
    }

    /**
     * Returns the incoming edges in the original graph from the set of nodes
     * represented by this layout node.
     * 
     * @return the incoming edges in the original graph from the set of nodes
     *            represented by this layout node.
     */
    public ElementSet getInEdges()
    {
        return _inEdges;
    }

    void addInEdge(Edge edge)
    {
        _inEdges.add(edge);
    }

    /**
     * Returns the edges that are self-edges in the original graph, which start
     * and end at a node in the set of graph nodes represented by this layout
     * node.
     * 
     * @return the edges that are self-edges in the original graph, which start
     *            and end at a node in the set of graph nodes represented by
     *            this layout node.
     */
    public ElementSet getLoopEdges()
    {
        return _loopEdges;
    }

    /**
     * Returns the edges that connect this layout node with the rest of the graph: its incoming
     * and outgoing edges, without the self-edges.
     * 
     * @return a new set of the incoming and outgoing edges of this layout node.
     */
    public ElementSet getEdges()
    {
        ElementSet edges = new ElementSet(_inEdges);
        edges.addFromCursor(_outEdges.edges());
        return edges;
    }

    void addLoopEdge(Edge edge)
    {
        _loopEdges.add(edge);
    }

    /**
     * Returns the number of nodes in the original graph represented by this
     * layout node.
     * 
     * @return the number of nodes in the original graph represented by this
     * layout node.
     */
    public int size()
    {
        return _nodes.size();
    }

    private SortedSet _order;

    public SortedSet getOrder()
    {
        return _order;
    }

    /**
     * Stores the given set as is, without copying it.
     */
    void setOrder(SortedSet order)
    {
        _order = order;
    }

    /**
     * Returns the current bounds of this layout node. If the bounds are read
     * from the graph, they are recomputed from the head node.
     * 
     * @return the current bounds of this layout node.
     */
    public Rectangle2 getBounds()
    {
        // With graph-read bounds, only the head node's bounding box is used. It replaces the
        // cached value, including any offset applied by translate.
        if (_boundsFromGraph)
        {
            Rect bounds = _graph.getBounds(_head);
            _bounds = toRectangle(bounds);
        }

        return _bounds;
    }

    private static Rectangle2 toRectangle(Rect rect)
    {
        return new Rectangle2(rect.minX, rect.minY, rect.width, rect.height);
    }

    void initBounds()
    {
        _bounds = GraphUtils.collectBounds(_graph, getBinding(), new ElementSet().edges(), false);
    }

    /**
     * Moves the nodes of this layout node and its bounds by the given delta.
     * 
     * @param dx the number of units in the x direction to move the entity
     * @param dy the number of units in the y direction to move the entity
     */
    void translate(double dx, double dy)
    {
        // Moves the member nodes and shifts the cached bounds by the same delta, keeping width and
        // height. Bounds at (10, 20) moved by (5, -3) end at (15, 17).
        GraphUtils.translateNodes(_graph, getBinding(), dx, dy);
        _bounds = new Rectangle2(_bounds.getX() + dx, _bounds.getY() + dy, _bounds.getWidth(),
            _bounds.getHeight());
    }

    /**
     * Moves the graph nodes represented by this layout node "as a body" to be
     * centered at the given center point.
     * 
     * @param center the center to move the layout node to.
     */
    void setCenter(Point center)
    {
        String s=FieldNames.value();

        // With graph-read bounds, only the head node is centered on the point.
        if (isBoundsFromGraph())
        {
        	_graph.setCenter(getHead(), center);
        	
        	if(s==null)return;
        }

        // Otherwise all member nodes shift by the offset from the current bounds center to the
        // point. A target of (50, 50) with a bounds center of (40, 45) translates by (10, 5).
        Rectangle2 bounds = getBounds();
        translate(center.x - bounds.getCenterX(), center.y - bounds.getCenterY());
    }

    private final NodeList2 _nodes;
    private final Node2 _head;
    private final boolean _boundsFromGraph;
    private final boolean _boundsFixed;
    private NodeList2 _extraNodes;
    private ElementSet _outEdges;
    private ElementSet _inEdges;
    private ElementSet _loopEdges;
    private boolean _marked;
    private Set<Object> _members;
    private Rectangle2 _bounds;
    private final Graph _graph;
}
