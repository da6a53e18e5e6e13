/*
 * Places nodes flagged through AFFECTED_NODES_KEY at the average position of their neighbours
 * after the wrapped layouter has arranged the rest. layout reads the flags and removes flagged
 * nodes through a NodeGroup. It then runs propagate and records the top-left of the resulting
 * bounds as a fallback position. Flagged nodes may then take new sizes, and group nodes are placed
 * recursively through a CollisionIndex. The remaining flagged nodes leave a keyed queue one at a
 * time and are set to the barycenter of neighbours that are already positioned, after which edges
 * touching flagged nodes can have their paths reset.
 */
package app.layout;

import app.graph2.Key;
import app.graph2.Edge;
import app.graph2.EdgeCounterImpl;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.Reader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BarycenterPlacementStage extends ChainLink {

    /**
     * Gates the final pass that resets the paths of edges touching flagged nodes.
     */
    private boolean placeUnaffected = true;
    /**
     * Passed to GraphUtils.resetPath for each edge that is reset.
     */
    private boolean adjustEdges;
    /**
     * When false, no CollisionIndex is built, so group nodes get no recursive placement and no
     * clamping into their parent.
     */
    private boolean useBarycenterGraph = true;

    /**
     * Per-node boolean; true marks a node whose position this stage computes instead of taking it
     * from the core layout.
     */
    @Nonnull
    public static final Key<Boolean> AFFECTED_NODES_KEY = new Key<>(
            Boolean.class,
            BarycenterPlacementStage.class,
            "PlaceNodesAtBarycenterStage",
            "AffectedNodesDpKey"
    );

    /**
     * Optional per-node NodeSize applied to flagged nodes before they are placed; a null value
     * keeps the node's current size.
     */
    @Nonnull
    public static final Key<NodeSize> AFFECTED_NODES_SIZE_KEY = new Key<>(
            NodeSize.class,
            BarycenterPlacementStage.class,
            "PlaceNodesAtBarycenterStage",
            "AffectedNodesSizeDpKey"
    );

    /**
     * Chains to the other constructor with no layouter.
     */
    public BarycenterPlacementStage() {
        //noinspection ConstantConditions
        this((Layouter) null);
    }

    public BarycenterPlacementStage(@Nullable Layouter layouter) {
        super(layouter);
    }

    public boolean getPlaceUnaffected() {
        return placeUnaffected;
    }

    public void setPlaceUnaffected(boolean placeUnaffected) {
        this.placeUnaffected = placeUnaffected;
    }

    public boolean getAdjustEdges() {
        return adjustEdges;
    }

    public void setAdjustEdges(boolean adjustEdges) {
        this.adjustEdges = adjustEdges;
    }

    public boolean getUseBarycenterGraph() {
        return useBarycenterGraph;
    }

    public void setUseBarycenterGraph(boolean useBarycenterGraph) {
        this.useBarycenterGraph = useBarycenterGraph;
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        // The loops below stop early whenever this flag is set.
        boolean mark = Graph.getKey() == null;

        // place all affected nodes at the average position of their adjacent *unaffected* nodes
        Reader affectedNodesReader = graph.getReader(AFFECTED_NODES_KEY);
        if (affectedNodesReader != null) {
            // Flagged nodes are removed through this group while the core layout runs and are kept
            // in affectedNodesList for the placement passes.
            NodeGroup affectedNodes = new NodeGroup(graph);
            NodeList2 affectedNodesList = new NodeList2();
            NodeIterator nodeIt = graph.nodeIterator();
            for (; nodeIt.hasNext(); nodeIt.advance()) {
                Node2 node = nodeIt.current2();
                if (mark) {
                    break;
                }
                if (affectedNodesReader.readBoolean(node)) {
                    affectedNodesList.add(node);
                    affectedNodes.removeNodeAndEdges(node);
                }
            }
            // the core layout only runs once every node has been scanned
            if (!nodeIt.hasNext()) {
                propagate(graph);
            }

            // Bounds are taken after the core layout and before flushPending, so topLeft is
            // derived from the nodes the core layout positioned; it serves as the position for any
            // node with no placed neighbour.
            Rectangle2 bounds = GraphUtils.collectBounds(graph, graph.nodeIterator(), graph.edgeIterator(), false);
            Point topLeft = new Point(bounds.getX(), bounds.getY());

            affectedNodes.flushPending();
            Reader affectedNodesSizeReader = graph.getReader(AFFECTED_NODES_SIZE_KEY);
            if (affectedNodesSizeReader != null) {
                NodeIterator affectedNodeIterator = affectedNodesList.iterator4();
                while (affectedNodeIterator.hasNext()) {
                    Node2 node = affectedNodeIterator.current2();
                    if (mark) {
                        return;
                    }
                    // Sizes are set before any barycenter or clamping work, because
                    // computeNodeBarycenter and propagatePlacement read node sizes.
                    NodeSize size = (NodeSize) affectedNodesSizeReader.read(node);
                    if (size != null) {
                        graph.setSize(node, size);
                    }
                    affectedNodeIterator.advance();
                }
            }

            // A CollisionIndex is built only when the flag allows it and the graph is not trivial
            // for it; every later use checks placements for null.
            CollisionIndex placements = useBarycenterGraph && !CollisionIndex.isTrivial(graph) ? new CollisionIndex(graph) : null;
            if (placements != null) {
                placeNodeAndChildren(placements.getRoot(), graph, placements, affectedNodesReader, topLeft);
                // Recursive placement runs first, then clamping walks the hierarchy top down.
                propagatePlacement(graph, placements, affectedNodesReader);
            }

            int graphOrder = graph.nodeCount();
            // Key for a flagged node is the node count minus the number of its unflagged
            // neighbours, so in a 10-node graph a node with 3 unflagged neighbours gets key 7 and
            // one with none gets key 10.
            EdgeCounterImpl todo = new EdgeCounterImpl(graph);
            for (NodeIterator affectedNodeIterator = affectedNodesList.iterator4(); affectedNodeIterator.hasNext(); affectedNodeIterator.advance()) {
                Node2 node = affectedNodeIterator.current2();
                if (mark) {
                    break;
                }
                // Group nodes are left out here because placeNodeAndChildren already positioned
                // them.
                if (placements == null || !placements.isGroupNode(node)) {
                    // count the children that are not affected
                    int affectedChildren = 0;
                    for (NodeIterator nodeIterator = node.neighbors(); nodeIterator.hasNext(); nodeIterator.advance()) {
                        Node2 child = nodeIterator.current2();
                        if (mark) {
                            break;
                        }
                        if (!affectedNodesReader.readBoolean(child)) {
                            ++affectedChildren;
                        }
                    }
                    // The count above holds unflagged neighbours despite the variable name.
                    todo.insert(node, graphOrder - affectedChildren);
                }
            }

            while (!todo.isEmpty()) {
                Node2 node = todo.removeFirst();
                // Only neighbours no longer queued count, so each placed node becomes an anchor
                // for the nodes dequeued after it.
                Point position = computeNodeBarycenter(node, graph, todo, placements);
                // A null result means there was no placed neighbour and no parent to centre in, so
                // the node falls back to topLeft.
                graph.setLocation(node, position != null ? position : topLeft);
                for (NodeIterator nodeIterator = node.neighbors(); nodeIterator.hasNext(); nodeIterator.advance()) {
                    Node2 child = nodeIterator.current2();
                    if (mark) {
                        break;
                    }
                    if (todo.contains(child)) {
                        if (affectedNodesReader.readBoolean(child)) {
                            // A queued flagged neighbour now has one more placed neighbour, so its
                            // key is lowered by one to match how the keys were first set.
                            todo.decreaseKey(child, todo.indexOf(child) - 1);
                        }
                    }
                }
            }

            if (placeUnaffected) {
                for (EdgeIterator edgeIterator = graph.edges(); edgeIterator.hasNext(); edgeIterator.advance()) {
                    Edge edge = edgeIterator.currentEdge();
                    if (mark) {
                        return;
                    }
                    if (affectedNodesReader.readBoolean(edge.getSource()) || affectedNodesReader.readBoolean(edge.getTarget())) {
                        // Runs after all positions are final, so reset paths follow the new node
                        // locations.
                        GraphUtils.resetPath(graph, edge, adjustEdges);
                    }
                }
            }

            if (placements != null) {
                // Disposed only after the last use of placements in this method.
                placements.dispose();
            }

            return;
        }
        // Without the flag reader, the stage only runs the core layout.
        propagate(graph);
    }

    /**
     * Averages the positions of neighbours that are no longer queued, so unflagged nodes and
     * flagged nodes placed earlier both count; neighbours at (0,0) and (10,4) give (5,2). If the
     * node has a parent in placements, the result is clamped into the centred area of that parent,
     * and a null average then becomes the parent's centre.
     */
    private static Point computeNodeBarycenter(
            Node2 node,
            Graph graph,
            EdgeCounterImpl todo,
            CollisionIndex placements
    ) {
        double averageX = 0, averageY = 0;
        int numberOfSummands = 0;
        boolean mark = Graph.getKey() == null;
        for (NodeIterator childIt = node.neighbors(); childIt.hasNext(); childIt.advance()) {
            Node2 child = childIt.current2();
            if (mark) {
                break;
            }
            if (!todo.contains(child)) {
                ++numberOfSummands;
                averageX += graph.getX(child);
                averageY += graph.getY(child);
            }
        }
        Point point = numberOfSummands > 0 ? new Point(averageX / numberOfSummands, averageY / numberOfSummands) : null;
        Node2 placementsParent = placements != null ? placements.getParent(node) : null;
        if (placementsParent != null) {
            NodeSize size = graph.getSize(node);
            return clampToBounds(point, computeCenteredBounds(graph.getBounds(placementsParent), size));
        }
        return point;
    }

    /**
     * Builds the area in which a node of the given size stays centred-reachable inside bounds:
     * parent (0,0,100,60) with a 20x10 node gives padding 80x50 around centre (50,30), so the
     * result is (10,5,80,50). A node at least as large as bounds gets a zero-size rectangle at the
     * centre.
     */
    private static Rect computeCenteredBounds(Rect bounds, NodeSize size) {
        double paddingX = Math.max(0, bounds.getWidth() - size.getWidth());
        double paddingY = Math.max(0, bounds.getHeight() - size.getHeight());
        double centerX = bounds.getX() + bounds.getWidth() * 0.5;
        double centerY = bounds.getY() + bounds.getHeight() * 0.5;
        return new Rect(centerX - paddingX * 0.5, centerY - paddingY * 0.5, paddingX, paddingY);
    }

    /**
     * Walks the placements hierarchy from node downwards and returns how many positions went into
     * node's average. A flagged node sums unflagged sources of its incoming edges and unflagged
     * targets of its outgoing edges from placements, then unflagged ends of its own edges,
     * skipping self-loops and its own children in placements. Group children are placed first and
     * weighted by their returned count, so a child with 3 summands at (30,0) adds (90,0) and 3;
     * unflagged non-group children add their own position once.
     */
    private static int placeNodeAndChildren(Node2 node, Graph graph, CollisionIndex placements, Reader affectedNodesReader, Point topLeft) {
        int numberOfSummands = 0;
        double averageX = 0;
        double averageY = 0;
        boolean mark = Graph.getKey() == null;
        boolean affected = node != null && affectedNodesReader.readBoolean(node);
        if (affected) {
            // when the scan is cut short, only the current edge of the last iterator is checked
            boolean cut = false;
            boolean checkOpposites = true;
            EdgeIterator edgeIterator = placements.getEdgesGoingIn(node).newIterator();
            for (; edgeIterator.hasNext(); edgeIterator.advance()) {
                Edge edge = edgeIterator.currentEdge();
                boolean sourceAffected = affectedNodesReader.readBoolean(edge.getSource());
                if (mark) {
                    cut = true;
                    if (sourceAffected) {
                        checkOpposites = affectedNodesReader.readBoolean(edge.getTarget());
                    } else {
                        edgeIterator = node.edges();
                    }
                    break;
                }
                if (!sourceAffected) {
                    ++numberOfSummands;
                    averageX += graph.getX(edge.getSource());
                    averageY += graph.getY(edge.getSource());
                }
            }
            if (!cut) {
                edgeIterator = placements.getEdgesGoingOut(node).newIterator();
                for (; edgeIterator.hasNext(); edgeIterator.advance()) {
                    Edge edge = edgeIterator.currentEdge();
                    boolean targetAffected = affectedNodesReader.readBoolean(edge.getTarget());
                    if (mark) {
                        cut = true;
                        checkOpposites = targetAffected;
                        break;
                    }
                    if (!targetAffected) {
                        ++numberOfSummands;
                        averageX += graph.getX(edge.getTarget());
                        averageY += graph.getY(edge.getTarget());
                    }
                }
                if (!cut) {
                    edgeIterator = node.edges();
                }
            }
            // The third pass goes over node.edges(), so an unflagged neighbour that also appears
            // in the placements edge lists is counted again.
            if (checkOpposites) {
                for (; edgeIterator.hasNext(); edgeIterator.advance()) {
                    Edge edge = edgeIterator.currentEdge();
                    Node2 opposite = edge.opposite(node);
                    if (!edge.isSelfLoop() && !affectedNodesReader.readBoolean(opposite) && placements.getParent(opposite) != node) {
                        ++numberOfSummands;
                        averageX += graph.getX(opposite);
                        averageY += graph.getY(opposite);
                    }
                    if (mark) {
                        break;
                    }
                }
            }
        }

        boolean isAffected = affected;
        for (NodeIterator childIt = placements.getChildren(node).iterator4(); childIt.hasNext(); childIt.advance()) {
            Node2 child = childIt.current2();
            boolean compound = placements.isGroupNode(child);
            if (mark) {
                isAffected = compound;
                break;
            }
            if (compound) {
                int childSummands = placeNodeAndChildren(child, graph, placements, affectedNodesReader, topLeft);
                numberOfSummands += childSummands;
                averageX += graph.getX(child) * childSummands;
                averageY += graph.getY(child) * childSummands;
            } else if (!affectedNodesReader.readBoolean(child)) {
                ++numberOfSummands;
                averageX += graph.getX(child);
                averageY += graph.getY(child);
            }
        }

        if (isAffected) {
            // With zero summands a flagged node goes to topLeft; unflagged nodes keep their
            // position and only pass their count up.
            graph.setLocation(node, numberOfSummands == 0 ? topLeft : new Point(averageX / numberOfSummands, averageY / numberOfSummands));
        }
        return numberOfSummands;
    }

    /**
     * Visits group nodes breadth first from the root's children, so a parent is clamped before its
     * children are tested against its bounds. Each flagged group with a parent is moved into the
     * parent's centred area from computeCenteredBounds.
     */
    private static void propagatePlacement(Graph graph, CollisionIndex placements, Reader affectedNodesReader) {
        boolean mark = Graph.getKey() == null;
        NodeList2 todo = new NodeList2(placements.getChildren(placements.getRoot()));
        while (!todo.isEmpty()) {
            Node2 next = (Node2) todo.pollFirst();
            if (placements.isGroupNode(next)) {
                Node2 parent = placements.getParent(next);
                if (affectedNodesReader.readBoolean(next) && parent != null) {
                    NodeSize size = graph.getSize(next);
                    Rect parentBounds = graph.getBounds(parent);
                    graph.setLocation(next, clampToBounds(graph.getLocation(next), computeCenteredBounds(parentBounds, size)));
                }
                todo.addAll(placements.getChildren(next));
            }
            if (mark) {
                break;
            }
        }
    }

    /**
     * Null bounds return position unchanged, and a null position yields the centre of bounds.
     * Otherwise each coordinate is clamped into [min, min + extent]; with bounds (10,5,80,50),
     * position (100,0) becomes (90,5).
     */
    private static Point clampToBounds(Point position, Rect bounds) {
        boolean mark = Graph.getKey() == null;
        if (bounds == null) {
            return position;
        }
        if (position == null) {
            return new Point(
                    bounds.getX() + bounds.getWidth() * 0.5,
                    bounds.getY() + bounds.getHeight() * 0.5
            );
        }
        double y = !mark && position.getY() < bounds.getY() ?
                bounds.getY() :
                !mark && position.getY() > bounds.getY() + bounds.getHeight() ?
                        bounds.getY() + bounds.getHeight() :
                        position.getY();
        double x = !mark && position.getX() < bounds.getX() ?
                bounds.getX() :
                !mark && position.getX() > bounds.getX() + bounds.getWidth() ?
                        bounds.getX() + bounds.getWidth() :
                        position.getX();
        return new Point(x, y);
    }
}
