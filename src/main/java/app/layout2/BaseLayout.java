/*
 * Collapses a node list into one proxy node created in the context, runs a layout step over it,
 * and then puts the nodes back around the proxy. layout creates the proxy and reroutes each edge
 * crossing the group boundary onto it. It then runs the step from createStep, sizes the proxy to a
 * square around the nodes and stores each node's center relative to the proxy. finish must come
 * afterwards: it returns the crossing edges to their recorded group endpoints, adds the proxy's
 * final center to the stored offsets and deletes the proxy. The fields root, edges and tree carry
 * this state from one call to the other.
 */
package app.layout2;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.PortAssignment;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;
import app.layout.Keys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lays out a group of nodes behind a single proxy node and moves the group's nodes back around the proxy afterwards.
 */
abstract class BaseLayout
{
    /**
     * Sentinel from findValue meaning no value: both a missing reader and a null read return it.
     */
    static final Object NOT_FOUND = new Object();
    protected final NodeList2 graph;
    protected final Graph context;
    protected final List<Object> pending;
    boolean changed;
    protected boolean ready;
    private final AttributeMap moveHandler;
    private final NodeMap edgeHandler;
    private final Reader nodeFilter;
    private final Reader leftFilter;
    private final Reader rightFilter;
    private final PortAssignment prepass;
    protected Node2 root;
    /**
     * Crossing edges found by collectNodes. It stays null when there are none, and then
     * placeChildren and fixProxyEdges do nothing.
     */
    protected ElementSet edges;
    /**
     * Maps each crossing edge to the endpoint inside the group that it had before placeChildren
     * attached it to root; fixProxyEdges reads it back.
     */
    EdgeMap tree;

    protected BaseLayout(final NodeList2 graph, final Graph context) {
        super();
        this.graph = graph;
        this.pending = new ArrayList<>();
        this.context = context;
        // Readers and maps are read from the context once here. Any of them may be null, and each
        // use below checks before touching it.
        this.nodeFilter = context.getProperty(GroupingDataKeys.PARENT_NODE_ID_KEY);
        this.edgeHandler = (NodeMap)context.getProperty(DataKeys.NODE_MAP_KEY);
        this.moveHandler = (AttributeMap)context.getProperty(DataKeys.ATTRIBUTE_MAP_KEY);
        this.prepass = (PortAssignment)context.getProperty(FilterMode.nodeTypeKey);
        this.leftFilter = context.getProperty(Keys.SOURCE_GROUP_KEY);
        this.rightFilter = context.getProperty(Keys.TARGET_GROUP_KEY);
    }

    Object findValue(final Edge e, final boolean left) {
        // left selects the source-group reader; otherwise the target-group reader is used.
        final Reader filter = left ? this.leftFilter
                : this.rightFilter;
        if (filter != null) {
            final Object value = filter.read(e);
            if (value != null) {
                return value;
            }
        }
        return BaseLayout.NOT_FOUND;
    }

    boolean hasFilters() {
        return this.leftFilter != null || this.rightFilter != null;
    }
    
    Node2 createNode(final Node2 source) {
        // The proxy starts at 1 by 1 so it has a size until layout resizes it from computeBounds.
        final Node2 root = this.context.addNode();
        this.context.setSize(root, 1.0d, 1.0d);
        if (source != null) {
            // The parent id read from source is copied onto the proxy only when both the reader
            // and the map exist.
            if (this.nodeFilter != null && this.edgeHandler != null) {
                this.edgeHandler.set(root, this.nodeFilter.read(source));
            }
        }
        if (this.moveHandler != null) {
            this.moveHandler.set(root, true);
        }
        return root;
    }

    /**
     * Replaces the group by a proxy node, lays it out and moves the group's nodes relative to the proxy's center.
     */
    public void layout(final NodeGroup output) {
        this.root = this.createNode(this.graph.first());
        // A value is copied only when the group's nodes agree on it. Disagreement, or no node
        // having a value, leaves the proxy without one.
        if (this.prepass != null) {
            final Object value = BaseLayout.firstMatch(this.graph, this.prepass);
            if (value != null) {
                ((NodeMap)this.prepass.getMap()).set(this.root, value);
            }
        }
        // Edges must be moved onto root before the step runs, so the step sees the whole group as
        // the single proxy node.
        this.placeChildren();
        this.createStep().layoutGraph(this);
        
        final Rect r = this.computeBounds();
        this.context.setSize(this.root, r.getWidth(), r.getHeight());
        this.context.setLocation(this.root, r.getMinPoint());
        // The center is read after setSize and setLocation so it matches the final square.
        // Subtracting it turns each node's center into an offset from the proxy, which shiftNodes
        // later turns back into an absolute position.
        final Point c = this.context.getCenter(this.root);
        final NodeIterator it = this.graph.iterator4();
        while (it.hasMore()) {
            final Node2 node = it.current2();
            this.context.setCenter(node, this.context.getCenterX(node) - c.getX(), this.context.getCenterY(node) - c.getY());
            it.advance();
        }
        // The group's nodes are taken out of output only after their offsets are stored.
        output.removeNodeList(this.graph);
    }
    
    /**
     * Returns a square around r0's center whose half side is the largest value, over all nodes, of
     * the center distance plus half of distanceFromCenter. Example: if r0's center is (5,0) and a
     * node sits at (10,0) with distanceFromCenter 4, that node gives 5 + 2 = 7, so the square
     * starts at (-2,-7) and is 14 wide.
     */
    protected Rect computeBounds() {
        final Rectangle2 r0 = GraphUtils.collectBounds(this.context, this.graph.iterator4(), new ElementSet().edges(), false);
        final double cx = r0.getCenterX();
        final double cy = r0.getCenterY();
        double max = 0.0d;
        final NodeIterator it = this.graph.iterator4();
        while (it.hasMore()) {
            final Node2 node = it.current2();
            final Point c = this.context.getCenter(node);
            max = Math.max(max, Point.distance(cx, cy, c.getX(), c.getY()) + GeometryUtil.distanceFromCenter(this.context, node) * 0.5d);
            it.advance();
        }
        return new Rect(cx - max, cy - max, max * 2.0d, max * 2.0d);
    }
    
    protected boolean shouldLayout() {
        return true;
    }
    
    // Returns the value shared by all nodes that have one, or null if they disagree.
    private static Object firstMatch(final NodeList2 graph, final Reader reader) {
        Object value = null;
        NodeIterator it = graph.iterator4();
        while (it.hasMore()) {
            final Object nodeId = reader.read(it.current2());
            if (nodeId != null) {
                if (value == null) {
                    value = nodeId;
                }
                else if (!value.equals(nodeId)) {
                    return null;
                }
            }
            it.advance();
        }
        return value;
    }

    public void placeChildren() {
        final HashSet col = this.collectNodes();
        if (this.edges != null) {
            this.tree = Factory.createSourceProperty();
            for (EdgeIterator it2 = this.edges.newIterator(); it2.hasMore(); it2.advance()) {
                final Edge e2 = it2.currentEdge();
                // Whichever end lies in the group is replaced by root, and the replaced node is
                // stored in tree so it can be restored later.
                if (col.contains(e2.getSource())) {
                    this.tree.set(e2, e2.getSource());
                    this.context.changeEdge(e2, this.root, e2.getTarget());
                }
                else {
                    this.tree.set(e2, e2.getTarget());
                    this.context.changeEdge(e2, e2.getSource(), this.root);
                }
            }
        }
    }
    
    protected HashSet collectNodes() {
        // col holds the group's nodes for membership tests.
        final HashSet col = new HashSet<>(this.graph);
        for (NodeIterator it = this.graph.iterator4(); it.hasMore(); it.advance()) {
            final Node2 node = it.current2();
            for (EdgeIterator it2 = node.headCursor(); it2.hasMore(); it2.advance()) {
                final Edge e = it2.currentEdge();
                // Edges whose other end is also in the group are internal and are left untouched.
                if (col.contains(e.opposite(node))) {
                    continue;
                }
                if (this.edges == null) {
                    this.edges = new ElementSet();
                }
                this.edges.add(e);
            }
        }
        return col;
    }
    
    protected void onLayoutComplete(final NodeGroup output, final Point point) {
    }
    
    abstract AbstractGraphCopier createStep();
    
    public void fixProxyEdges() {
        if (this.edges != null) {
            final EdgeIterator it = this.edges.newIterator();
            while (it.hasMore()) {
                final Edge e = it.currentEdge();
                final Node2 proxy = (Node2)this.tree.read(e);
                // The node stored in tree takes back the end that currently points at root.
                if (e.getSource() == this.root) {
                    this.context.changeEdge(e, proxy, e.getTarget());
                }
                else {
                    if (e.getTarget() != this.root) {
                        // Every edge in edges was attached to root by placeChildren, so an edge
                        // touching root on neither end breaks that rule and raises
                        // IllegalStateException.
                        throw new IllegalStateException("Neither source nor target are equal to the proxy node");
                    }
                    this.context.changeEdge(e, e.getSource(), proxy);
                }
                it.advance();
            }
        }
    }
    
    /**
     * Order matters. The edges are restored first. Then the proxy's final center is read and added
     * to the relative coordinates stored by layout, before the proxy is removed.
     */
    public void finish(final NodeGroup output) {
        output.removeNodesCascading(this.graph, true);
        this.fixProxyEdges();
        final Point pivot = this.context.getCenter(this.root);
        this.shiftNodes(pivot);
        // root is removed only after fixProxyEdges, so no crossing edge still ends at it.
        this.context.removeNode(this.root);
        this.onLayoutComplete(output, pivot);
    }
    
    private void shiftNodes(final Point pivot) {
        final NodeIterator it = this.graph.iterator4();
        while (it.hasMore()) {
            final Node2 node = it.current2();
            // Adds the pivot to the offsets stored by layout; a second call would shift the nodes
            // a second time.
            this.context.setCenter(node, pivot.x + this.context.getCenterX(node), pivot.y + this.context.getCenterY(node));
            it.advance();
        }
    }
    
    public void prepare(final NodeGroup output) {
    }
    
    public void finalizeLayout(final NodeGroup output) {
    }
    
    public void reset(final NodeGroup output) {
    }
}
