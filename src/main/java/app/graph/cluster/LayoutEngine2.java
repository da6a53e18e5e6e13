/*
 * Builds a routing graph for a Diagram and copies the geometry computed there back onto the layout
 * Graph. layout makes one factory node for each node whose getSize is below 5, and a ring of side
 * nodes joined by port edges for each larger node. It mirrors every graph edge as a factory edge
 * between its two side nodes and builds an output Diagram in which the rings are marked faces.
 * finish calls assignCoordinates, which reads factory centers back and sets node boxes or centers
 * and edge points according to mode. setDiagram must come first, and layout must run before finish
 * because assignCoordinates reads the maps that layout fills.
 */
package app.graph.cluster;

import app.layout.LayeredGraphImpl;
import app.layout.Graph;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Placement;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Sorting;
import java.util.Comparator;
import java.util.List;

class LayoutEngine2 implements Router {
    private Graph graph;
    private EditableDiagram spanningTree;
    private LayeredGraphImpl factory;
    private Diagram output;
    /**
     * Selects what assignCoordinates writes; it starts as 0, which equals MODE_NONE.
     */
    private short mode;
    private int spacing;
    /**
     * Per graph node this holds its single factory node when getSize is below 5; for a larger node
     * it holds a port edge after the side walk and then the ring face once the output is
     * refreshed.
     */
    private NodeMap nodeData;
    /**
     * Maps each graph edge to the factory edge that stands for it in the output diagram.
     */
    private EdgeMap bends;
    /**
     * These two map each graph edge to the factory node on its source side and on its target side;
     * an edge's target side is its partner's source side.
     */
    private EdgeMap sourceEdges;
    private EdgeMap targetEdges;
    private Point2 margin;
    
    public static final short MODE_NONE = 0;
    public static final short MODE_FULL = 1;
    
    public LayoutEngine2() {
    }
    
    @Override
    public void setDiagram(Diagram diagram) {
        // Both casts must hold for the given diagram: its graph must be the layout Graph and the
        // diagram itself an EditableDiagram.
        graph = (Graph) diagram.getGraph();
        spanningTree = (EditableDiagram) diagram;
    }
    
    @Override
    public void setSweep(Point2 sweep) {
        setMargin(sweep);
    }

    @Override
    public void route() {
        layout();
    }

    @Override
    public Diagram result() {
        return getOutput();
    }

    @Override
    public void finish() {
        assignCoordinates();
    }

    public void setMode(short newMode) {
        mode = newMode;
    }
    
    @Override
    public void setSpacing(int s) {
        spacing = s;
    }
    
    @Override
    public Diagram getOutput() {
        return output;
    }
    
    @Override
    public void setMargin(Point2 m) {
        margin = m;
    }
    
    @Override
    public void layout() {
        // The first outer-face edge is kept so that the output's outer face can later be set to
        // the face holding that edge's factory copy.
        PathCandidate y = spanningTree.getOuterFace();
        EdgeIterator chain = y.iterator();
        Edge main = chain.currentEdge();
        // Each call builds a new factory, output and maps, sized by the graph's current node and
        // edge counts, so nothing from an earlier layout carries over.
        factory = new LayeredGraphImpl();
        output = new Diagram(factory);
        nodeData = Factory.nodeObjects(new Object[graph.nodeCount()]);
        bends = Factory.edgeObjects(new Object[graph.edgeCount()]);
        // small nodes are represented by a single node of the routing graph
        for (NodeIterator i = graph.nodes(); i.hasMore(); i.advance()) {
            Node2 node = i.current2();
            if (node.getSize() < 5) {
                Node2 block = factory.createNode();
                nodeData.set(node, block);
            }
        }
        // linkSides has to run after the small-node loop above, because lookupBend reads their
        // blocks from nodeData.
        sourceEdges = Factory.edgeObjects(new Object[graph.edgeCount()]);
        targetEdges = Factory.edgeObjects(new Object[graph.edgeCount()]);
        linkSides(sourceEdges, targetEdges);
        for (NodeIterator i = graph.nodes(); i.hasMore(); i.advance()) {
            Node2 node = i.current2();
            if (node.getSize() == 0) {
                continue;
            }
            EdgeIterator j = node.backwardCursorFrom(null);
            Edge first = j.currentEdge();
            Node2 prev = (Node2) sourceEdges.read(first);
            // walk once around the node, ending back at the first edge
            for (j.rewind(); j.hasMore(); ) {
                Edge current = j.currentEdge();
                Node2 s = (Node2) sourceEdges.read(current);
                Node2 t = (Node2) targetEdges.read(current);
                // assignPorts links the previous side node to this edge's side node; for a node
                // whose getSize is above 4, the returned edge is kept as the way into its ring.
                Edge port = assignPorts(prev, s);
                if (node.getSize() > 4) {
                    nodeData.set(node, port);
                }
                prev = (Node2) sourceEdges.read(current);
                // The bend edge runs from this edge's source side to its target side and is what
                // the output diagram holds for the graph edge.
                Edge bendEdge = factory.createEdge(s, t);
                bends.set(current, bendEdge);
                if (current == first) {
                    break;
                }
                j.rewind();
            }
        }
        for (EdgeIterator k = graph.edges(); k.hasMore(); k.advance()) {
            Edge e = k.currentEdge();
            // Edges that spanningTree reports as reversed go in as direct edges and all others as
            // plain edges; each bend edge is then linked to the bend edge of its partner.
            if (spanningTree.isReversed(e)) {
                ((EditableDiagram) output).addDirectEdge((Edge) bends.read(e));
            } else {
                output.addEdge((Edge) bends.read(e));
            }
            Edge partner = spanningTree.reverseOf(e);
            ((EditableDiagram) output).linkEdges((Edge) bends.read(e),
                            (Edge) bends.read(partner));
        }
        // The map is registered on the factory under MARKED_FACES, and refresh runs before any
        // faceOf or segments call on the output.
        Dominators m = output.newSegmentMap();
        factory.addDataProvider(LayoutKeys.MARKED_FACES, m);
        output.refresh();
        Edge outline = (Edge) bends.read(main);
        ((EditableDiagram) output).setOuterFace(output.faceOf(outline));
        SegmentIterator segmentIterator = output.segments();
        // Every segment is first marked false, so only the rings found in the next loop end up
        // marked.
        for (; segmentIterator.hasMore(); segmentIterator.advance()) {
            PathCandidate segment =
                            segmentIterator.currentSegment();
            m.mark(segment, false);
        }
        for (NodeIterator i = graph.nodes(); i.hasMore(); i.advance()) {
            Node2 node = i.current2();
            // The stored port edge is replaced by the face that contains it, and assignCoordinates
            // later walks this face as the node's boundary.
            if (node.getSize() > 4) {
                Edge port = (Edge) nodeData.read(node);
                PathCandidate ring = output.faceOf(port);
                nodeData.set(node, ring);
                m.mark(ring, true);
            }
        }
        // edges of the marked rings are added as direct edges
        for (segmentIterator = output.segments();
                        segmentIterator.hasMore(); segmentIterator.advance()) {
            PathCandidate segment =
                            segmentIterator.current();
            // Each edge of a marked ring is added twice: its reverse as a direct edge and the edge
            // itself as a plain edge.
            if (m.isMarked(segment)) {
                for (EdgeIterator j = segment.iterator(); j.hasMore();
                                j.advance()) {
                    Edge e = j.currentEdge();
                    ((EditableDiagram) output).addDirectEdge(output
                                    .getReverse(e));
                    output.addEdge(e);
                }
            }
        }
    }
    
    /**
     * Returns null and creates nothing when both ends are the same node. Otherwise it creates
     * start to finish and a return edge finish to start; when finish already has edges, the return
     * edge is placed BEFORE the edge reached after one advance of finish's backward cursor. The
     * two edges are linked as a pair, and the return edge is what callers keep.
     */
    private Edge assignPorts(Node2 start, Node2 finish) {
        if (start.equals(finish)) {
            return null;
        }
        Edge next = null;
        Edge seed = factory.createEdge(start, finish);
        EdgeIterator entries = finish.backwardCursorFrom(null);
        if (!entries.hasMore()) {
            next = factory.createEdge(finish, start);
        } else {
            entries.advance();
            Edge current = entries.currentEdge();
            next = factory.createEdge(finish, current, start, null,
                            Placement.BEFORE, Placement.fromValue(0));
        }
        ((EditableDiagram) output).linkEdges(seed, next);
        return next;
    }
    
    private void linkSides(EdgeMap sourceMap, EdgeMap targetMap) {
        for (NodeIterator j = graph.nodes(); j.hasMore(); j.advance()) {
            Node2 node = j.current2();
            EdgeIterator i = node.backwardCursorFrom(null);
            for (; i.hasMore(); i.advance()) {
                Edge current = i.currentEdge();
                // All edges leaving a node whose getSize is below 5 share that node's block, while
                // each edge leaving a larger node gets its own new factory node.
                Node2 bend = lookupBend(current);
                sourceMap.set(current, bend);
            }
        }
        // each edge's target side is the source side of its partner
        for (EdgeIterator i = graph.edges(); i.hasMore(); i.advance()) {
            Edge current = i.currentEdge();
            Edge partner = spanningTree.reverseOf(current);
            // Both directions are written, so a pair is set again when the loop reaches the
            // partner, with the same values.
            targetMap.set(current, sourceMap.read(partner));
            targetMap.set(partner, sourceMap.read(current));
        }
    }
    
    private Node2 lookupBend(Edge e) {
        if (e.getSource().getSize() < 5) {
            return (Node2) nodeData.read(e.getSource());
        }
        return factory.createNode();
    }
    
    @Override
    public void assignCoordinates() {
        // The first pass gathers the factory centers of each node: the source of every ring edge
        // for a large node, the single block for a small one.
        NodeMap m = graph.createNodeMap();
        for (NodeIterator i = graph.nodes(); i.hasMore(); i.advance()) {
            Node2 node = i.current2();
            Guard coordinates = new Guard();
            if (node.getSize() > 4) {
                PathCandidate boundary = (PathCandidate) nodeData.read(node);
                EdgeIterator j = boundary.iterator();
                for (; j.hasMore(); j.advance()) {
                    Edge c = j.currentEdge();
                    coordinates.add(factory.getCenter(c.getSource()));
                }
            } else {
                Node2 block = (Node2) nodeData.read(node);
                coordinates.add(factory.getCenter(block));
            }
            m.set(node, coordinates);
        }
        for (NodeIterator k = graph.nodes(); k.hasMore(); k.advance()) {
            Node2 node = k.current2();
            // The bounds start at the extreme int values so that the first point sets all four; a
            // node with no points keeps these values.
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            Guard coordinates = (Guard) m.read(node);
            for (Cursor2 c = coordinates.cursor(); c.hasMore(); c.advance()) {
                Point v = (Point) c.current();
                if (v.getX() < minX) {
                    // Coordinates are truncated to int as they are stored.
                    minX = (int) v.getX();
                }
                if (v.getY() < minY) {
                    minY = (int) v.getY();
                }
                if (v.getX() > maxX) {
                    maxX = (int) v.getX();
                }
                if (v.getY() > maxY) {
                    maxY = (int) v.getY();
                }
            }
            // MODE_FULL shrinks each node to a square of half the spacing and centers it; a small
            // node has one point, so its center is that point.
            if (mode == MODE_FULL) {
                graph.setSize(node, (spacing * 0.5), (spacing * 0.5));
                NodeList2 l1 = new NodeList2();
                NodeList2 l2 = new NodeList2();
                NodeList2 l3 = new NodeList2();
                NodeList2 l4 = new NodeList2();
                int x = minX;
                int y = minY;
                if (node.getSize() > 4) {
                    EdgeIterator j = ((PathCandidate) nodeData.read(node))
                                    .iterator();
                    // collect the inner coordinates lying on the bounding box sides
                    for (; j.hasMore(); j.advance()) {
                        Edge c = j.currentEdge();
                        Point v = factory.getCenter(c.getSource());
                        // Only points strictly inside one axis of the box that lie on a side
                        // count: l1 and l2 take x values on the top and bottom sides, l3 and l4
                        // take y values on the left and right sides.
                        if (v.getX() > minX && v.getX() < maxX) {
                            if (v.getY() == minY) {
                                l1.add(Integer.valueOf((int) v.getX()));
                            }
                            if (v.getY() == maxY) {
                                l2.add(Integer.valueOf((int) v.getX()));
                            }
                        }
                        if (v.getY() > minY && v.getY() < maxY) {
                            if (v.getX() == minX) {
                                l3.add(Integer.valueOf((int) v.getY()));
                            }
                            if (v.getX() == maxX) {
                                l4.add(Integer.valueOf((int) v.getY()));
                            }
                        }
                    }
                    // Example: a box from x 10 to 30 with no side points is centered at x 20; top
                    // points at 14 and 22 alone give the median 22.
                    x = medianCoordinate(l1, l2, minX, maxX);
                    y = medianCoordinate(l3, l4, minY, maxY);
                }
                graph.setCenter(node, x, y);
            }
            if (mode == MODE_NONE) {
                // MODE_NONE grows the box by a quarter of the spacing on each side: minX 10, maxX
                // 30 and spacing 8 give a width of 24 at left 8. Mode values other than MODE_NONE
                // and MODE_FULL write no node or edge geometry.
                graph.setSize(node,
                                (maxX - minX) + (spacing * 0.5),
                                (maxY - minY) +
                                                (spacing * 0.5));
                graph.setLocation(node, minX - (spacing * 0.25),
                                minY -
                                                (spacing * 0.25));
            }
        }
        // The output is released before edges are written; the loops below read only the factory
        // and the maps.
        output.release();
        if (mode == MODE_FULL) {
            for (EdgeIterator e = graph.edges(); e.hasMore(); e.advance()) {
                Edge edge = e.currentEdge();
                List bendCoordinates = factory.getBendPointList((Edge) bends.read(edge)).toList();
                // At an end whose node has getSize above 4, the center of that end's ring side
                // node is added in front of or after the factory bends, so the path reaches the
                // ring.
                if (edge.getSource().getSize() > 4) {
                    bendCoordinates.add(0, factory.getCenter((Node2)
                                    sourceEdges.read(edge)));
                }
                if (edge.getTarget().getSize() > 4) {
                    bendCoordinates.add(factory.getCenter((Node2)
                                    targetEdges.read(edge)));
                }
                graph.setBendPoints(edge, new PointPath(bendCoordinates));
                graph.setTargetOffset(edge, new Point(0.0, 0.0));
                graph.setSourceOffset(edge, new Point(0.0, 0.0));
            }
        }
        if (mode == MODE_NONE) {
            for (EdgeIterator e = graph.edges(); e.hasMore(); e.advance()) {
                Edge edge = e.currentEdge();
                // MODE_NONE writes the side node centers as end points and the factory bend list
                // as the bends.
                graph.setSourcePoint(edge,
                                factory.getCenter((Node2) sourceEdges
                                .read(edge)));
                graph.setTargetPoint(edge,
                                factory.getCenter((Node2) targetEdges
                                .read(edge)));
                graph.setBendPoints(edge,
                                factory.getBendPointList((Edge) bends
                                .read(edge)));
            }
        }
        // The temporary node map is given back to the graph once every node has been handled.
        graph.disposeNodeMap(m);
    }
    
    /**
     * Picks one coordinate from the points on two opposite sides of the box: the midpoint of min
     * and max when both lists are empty, the median of the one non-empty list, or the median of
     * both lists joined. Example: min 10 and max 30 with no points give 20.
     */
    private int medianCoordinate(Guard horizList, Guard vertList, 
                    int min, int max) {
        Guard pseudoCoords = new Guard();
        if (horizList.size() == 0 && vertList.size() == 0) {
            return (min + max) / 2;
        }
        if (horizList.size() > 0 && vertList.size() == 0) {
            return medianOf(horizList);
        }
        if (horizList.size() == 0 && vertList.size() > 0) {
            return medianOf(vertList);
        }
        Cursor2 cursor = horizList.cursor();
        for (; cursor.hasMore(); cursor.advance()) {
            pseudoCoords.add((Integer) cursor.current());
        }
        cursor = vertList.cursor();
        for (; cursor.hasMore(); cursor.advance()) {
            pseudoCoords.add((Integer) cursor.current());
        }
        return medianOf(pseudoCoords);
    }
    
    // sorts the list and returns its middle value
    private int medianOf(Guard data) {
        data.sort(new IntAscending());
        Cursor2 cursor = data.cursor();
        // Advancing size/2 times takes the upper middle value for even sizes, so 1, 3, 5, 7 yields
        // 5; medianCoordinate never passes an empty list.
        for (int i = 0; i < (data.size() / 2); cursor.advance(), i++) {
        }
        return ((Number) cursor.current()).intValue();
    }
    
    /**
     * Orders Integer elements in ascending order; an element of any other type fails the cast.
     */
    private static final class IntAscending implements Comparator<Object> {
        public IntAscending() {
            super();
        }

        @Override
        public final int compare(final Object o1, final Object o2) {
            final int d1 = ((Integer) o1).intValue();
            final int d2 = ((Integer) o2).intValue();
            return Sorting.compareInts(d1, d2);
        }
    }
}
