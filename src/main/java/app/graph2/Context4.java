/*
 * Builds a rooted forest from the labels of an input graph's nodes and answers ancestor queries on
 * it. The constructor runs build once. The first pass gives each input node its own forest node
 * and records the mappings both ways. The second pass hangs these nodes under the nodes of their
 * labels' parent chains, creating nodes for parent labels that no input node carries, and then
 * depths are assigned from the root. The lookup methods and PathBetween read these maps and the
 * forest's incoming edges afterwards, and clearMaps disposes the node maps.
 */
package app.graph2;

/**
 * <p>
 * Builds a forest over the labels of a graph's nodes: every node becomes a leaf
 * that is linked upwards through the chain of parent labels to a common root.
 * </p>
 */
class Context4 {
    /**
     * Every edge is created from parent to child, so a forest node's incoming edge leads to its
     * parent.
     */
    final Graph forest;
    /**
     * Starts as an unlabelled node created in build, and is replaced by its single child when
     * getSize reports one edge.
     */
    private Node2 rootNode;

    private final Graph inputGraph;

    /**
     * Maps an input node to its forest leaf, which mapToLeaf reads.
     */
    private final NodeMap nodeToLeaf;
    private final NodeMap edgeToVertex;
    /**
     * Maps a forest node to the label it stands for; the first root and the leaves of unlabelled
     * input nodes hold null here.
     */
    private final NodeMap leafToEdge;

    /**
     * Maps a forest leaf back to the input node it was created for.
     */
    private final NodeMap leafToNode;

    /**
     * Holds each forest node's value as written by RankBuilder.assignRanks, which PathBetween
     * compares to level its two sides.
     */
    private final NodeMap depths;

    /**
     * Maps a label to its forest node; parent labels that no input node carries get a node created
     * in the second pass.
     */
    private final java.util.HashMap vertexToLeaves;

    private final java.util.HashMap leafToVertex;

    Context4(Graph b, Reader r) {
        inputGraph = b;
        forest = new Graph();
        nodeToLeaf = b.createNodeMap();
        edgeToVertex = b.createNodeMap();
        leafToVertex = new java.util.HashMap();
        leafToNode = forest.createNodeMap();
        depths = forest.createNodeMap();
        leafToEdge = forest.createNodeMap();
        vertexToLeaves = new java.util.HashMap();
        build(b, r);
    }

    private void build(Graph graph, Reader reader) {
        rootNode = forest.createNode();
        // first pass: create leaves
        NodeIterator edgeIt = graph.nodes();
        while (edgeIt.ok()) {
            Node2 edge = edgeIt.current2();
            // When two input nodes share a label, the later one overwrites that label's entries in
            // vertexToLeaves and leafToVertex.
            Label vertex = ((Label) reader.read(edge));
            edgeToVertex.set(edge, vertex);
            leafToVertex.put(vertex, edge);

            Node2 leaf = forest.createNode();
            nodeToLeaf.set(edge, leaf);
            leafToNode.set(leaf, edge);

            vertexToLeaves.put(vertex, leaf);
            leafToEdge.set(leaf, vertex);
            edgeIt.next();
        }

        // second pass: construct parent-child relation
        java.util.HashSet verticses = new java.util.HashSet();
        edgeIt = graph.nodes();

        while (edgeIt.ok()) {
            Node2 edge = edgeIt.current2();
            Label vertex = (Label) reader.read(edge);

            // Only a label seen for the first time is attached here. The set also holds parent
            // labels whose node got its upward edge during an earlier climb, and a HashSet accepts
            // null once.
            if (verticses.add(vertex)) {
                Node2 leaf = (Node2) nodeToLeaf.read(edge);
                // a node without label hangs directly below the root
                if (vertex == null) {
                    forest.createEdge(rootNode, leaf);
                    edgeIt.next();
                    continue;
                }
                Label parent = vertex.getParent();
                if (parent == null)
                    forest.createEdge(rootNode, leaf);
                else
                    while (parent != null) {
                        // Adding the parent here also marks it before its own upward edge exists,
                        // but that edge is made later in this same climb.
                        if (!verticses.add(parent)) {
                            // the rest of the parent chain is already linked
                            Node2 parentNode = (Node2) vertexToLeaves.get(parent);
                            forest.createEdge(parentNode, leaf);
                            break;
                        }
                        // Example: a node labelled a has parent label p, p has no parent, and no
                        // input node carries p. Then p is new, so node P is created and P gets an
                        // edge to a's leaf. The climb moves to P, and since p has no parent, the
                        // root gets an edge to P.
                        Node2 vertexParent = (Node2) vertexToLeaves.get(parent);
                        // A node is already present when the parent label also labels an input
                        // node, so that node's leaf is reused instead of a new node.
                        if (vertexParent == null) {
                            vertexParent = forest.createNode();
                            vertexToLeaves.put(parent, vertexParent);
                            leafToEdge.set(vertexParent, parent);
                        }
                        forest.createEdge(vertexParent, leaf);
                        // Moving leaf up makes the next parent edge target the node just attached,
                        // one level per iteration.
                        leaf = vertexParent;
                        parent = parent.getParent();
                        // root

                        if (parent == null) {
                            forest.createEdge(rootNode, leaf);
                        }
                    }
            }
            edgeIt.next();
        }

        // In the example the root has a single edge to P, so P becomes the root and the unlabelled
        // first root is removed from the forest.
        if (rootNode.getSize() == 1) {
            final Node2 oldRoot = rootNode;
            rootNode = rootNode.getHead().target();
            forest.removeNode(oldRoot);
        }

        // Ranks start from the final root, after any replacement above.
        RankBuilder.assignRanks(forest, new NodeList2(rootNode),
                depths);

    }

    /**
     * The argument is looked up in leafToNode, which is keyed by forest nodes, so it must be a
     * forest leaf and the result is its input node.
     */
    Node2 findLeaf(Node2 node) {
        return (Node2) leafToNode.read(node);
    }

    /**
     * Throws IllegalStateException when the map yields null for b.
     */
    Node2 mapToLeaf(Node2 b) throws IllegalStateException {
        Node2 r = (Node2) nodeToLeaf.read(b);
        if (r == null)
            throw new IllegalStateException();
        return r;
    }

    /**
     * A null label is accepted only for the current root; any other node without one, including
     * leaves of unlabelled input nodes, throws IllegalStateException.
     */
    Label getEdgeOf(Node2 forestLeaf)
            throws IllegalStateException {
        Label edge = (Label) leafToEdge.read(forestLeaf);
        if (forestLeaf != rootNode && edge == null)
            throw new IllegalStateException();
        return edge;
    }

    Node2 getRoot() {
        return rootNode;
    }

    Graph getForest() {
        return forest;
    }

    int depthOf(Node2 b) {
        return depths.readInt(b);
    }

    PathBetween pathBetween(Node2 a, Node2 b) {
        return new PathBetween(this, a, b);
    }

    /**
     * Returns the source of the first incoming edge, or null for a node with none, such as the
     * root.
     */
    Node2 getParent(Node2 b) {
        if (b.getSecondSize() == 0)
            return null;
        return b.getSecondHead().source();
    }

    NodeList2 edgesOf(Node2 b) {
        return new NodeList2(b.primaryCursorView());
    }

    /**
     * Disposes the five node maps with the graphs that created them; the two HashMaps and the
     * forest are not touched.
     */
    void clearMaps() {
        inputGraph.disposeNodeMap(nodeToLeaf);
        inputGraph.disposeNodeMap(edgeToVertex);
        forest.disposeNodeMap(leafToNode);
        forest.disposeNodeMap(leafToEdge);
        forest.disposeNodeMap(depths);
    }

    /**
     * Finds, on construction, the lowest common ancestor of two forest nodes by climbing incoming
     * edges, using depthOf to keep both sides level.
     */
    static class PathBetween {
        private final Context4 owner;
        private final Node2 from;
        private final Node2 to;

        /**
         * When the endpoints are equal, lca is that node and both cursors stay null.
         */
        private Node2 lca;
        /**
         * These cursors are updated to the node reached on each side after every climbing step.
         */
        private Node2 leftCursor;
        private Node2 rightCursor;

        PathBetween(Context4 c, Node2 from, Node2 to) {
            owner = c;
            this.from = from;
            this.to = to;
            seekLca();
        }

        private void seekLca() {
            if (from != to) {
                // The deeper side climbs first. Example: from at depth 3 and to at depth 1. Left
                // climbs twice to depth 1, and then both sides climb together until they reach the
                // same node.
                Node2 left = from;
                Node2 right = to;
                leftCursor = left;
                rightCursor = right;
                while (true) {
                    // bring both sides to the same depth
                    while (owner.depthOf(left) < owner.depthOf(right)) {
                        right = right.getSecondHead().source();
                        rightCursor = right;
                    }
                    while (owner.depthOf(left) > owner.depthOf(right)) {
                        left = left.getSecondHead().source();
                        leftCursor = left;
                    }
                    // climb both sides until they meet
                    while (left != right) {
                        left = left.getSecondHead().source();
                        leftCursor = left;
                        right = right.getSecondHead().source();
                        rightCursor = right;
                    }
                    // The outer loop body runs once, and this break ends it after the sides meet.
                    break;
                }
                // After the joint climb, left and right are the same node, and both cursors point
                // to it too.
                lca = left;
            } else {
                lca = from;
            }
        }

        public Node2 getLca() {
            return lca;
        }

        public Node2 getLeft() {
            return leftCursor;
        }

        public Node2 getRight() {
            return rightCursor;
        }
    }
}
