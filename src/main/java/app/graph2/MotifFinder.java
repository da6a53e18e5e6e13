package app.graph2;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds stars: a center node with leaves, the neighbours whose only edge joins them to the center.
 * A star holds at least minSize nodes, the center included. Leaves over undirected edges, over
 * edges out of the center and over edges into the center form separate stars. Each star is a
 * PathSet of kind 2 holding the center first, then its leaves.
 */
class MotifFinder extends GraphWalker {

    private int minSize = 3;

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    @Override
    List<Object> collectValues(Graph graph) {
        ArrayList<Object> list = new ArrayList<Object>();
        // A star of minSize nodes needs minSize nodes and minSize - 1 edges.
        if (graph.nodeCount() < minSize || graph.edgeCount() < minSize - 1) {
            return list;
        }
        NodeGroup blocker = new NodeGroup(graph);
        forEachMatching(graph, blocker);
        Reader flags = graph.getReader(Substructures.EDGE_DIRECTEDNESS_DPKEY);
        List<Object> types = collectDistinct(graph);
        Bucket bucket = null;
        if (types.size() > 1) {
            bucket = new Bucket(graph, graph.getReader(Substructures.NODE_TYPE_DPKEY));
        }
        for (Object type : types) {
            if (bucket != null) {
                bucket.removeUnmatched(type);
            }
            for (NodeIterator it = graph.nodes(); it.ok(); it.advance()) {
                Node2 center = it.node();
                // 0: undirected spokes, 1: spokes out of the center, 2: spokes into the center
                NodeList2[] leaves = {new NodeList2(), new NodeList2(), new NodeList2()};
                for (EdgeIterator edges = center.edges(); edges.ok(); edges.advance()) {
                    Edge edge = edges.edge();
                    Node2 leaf = edge.opposite(center);
                    // A self-loop's opposite is the center itself. A leaf must have no edge but
                    // the spoke.
                    if (leaf == center || leaf.degree() != 1) {
                        continue;
                    }
                    // Without a directedness reader every edge counts as undirected; any nonzero
                    // value counts as directed.
                    double direction = flags == null ? 0 : flags.readDouble(edge);
                    leaves[direction == 0 ? 0 : edge.source() == center ? 1 : 2].add(leaf);
                }
                for (NodeList2 star : leaves) {
                    // The + 1 counts the center. For example, minSize 3 needs 2 leaves of the same
                    // kind.
                    if (star.size() + 1 >= minSize) {
                        // The center goes first, ahead of its leaves.
                        star.addFirst(center);
                        list.add(new PathSet((byte) 2, star));
                    }
                }
            }
        }
        if (bucket != null) {
            bucket.clear();
        }
        blocker.flushPending();
        return list;
    }
}
