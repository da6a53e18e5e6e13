package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeList2;
import java.util.ArrayList;
import java.util.Random;

/**
 * Orders the nodes of a graph by taking them out one at a time: each step keeps the remaining
 * nodes of the smallest remaining degree as candidates (those next to a taken node first), takes
 * one of them (the first, or a random one when the chooser is on) and lowers the degrees of its
 * remaining neighbours. Subclasses narrow the candidates.
 */
class Layerer {

    protected Graph graph;
    /** The degree of each node (by index) counting only edges to nodes not yet taken. */
    protected int[] degrees;
    /** Whether each node (by index) was taken. */
    protected boolean[] removed;
    protected boolean useChooser;
    private final Random random = new Random(0);

    void prepare(Graph g) {
        graph = g;
    }

    /** Reversed, a random candidate is taken instead of the first, so that repeated layerings differ. */
    void setReversed(boolean reversed) {
        this.useChooser = reversed;
    }

    public void initialize(Graph g) {
        graph = g;
        degrees = new int[g.nodeCount()];
        removed = new boolean[g.nodeCount()];
    }

    /** Sets every node's degree and marks none taken. */
    protected void countPending() {
        for (Node2 n : graph.getNodeArray()) {
            degrees[n.getIndex()] = n.degree();
            removed[n.getIndex()] = false;
        }
    }

    /**
     * Keeps the remaining nodes of the smallest degree, among those next to a taken node where
     * there are any, so that the order runs along the edges.
     */
    protected void collectCandidates(ArrayList all, ArrayList candidates) {
        candidates.clear();
        int nd = Integer.MAX_VALUE;
        boolean near = false;
        for (Object o : all) {
            int ndn = degrees[((Node2) o).getIndex()];
            boolean next = ndn < ((Node2) o).degree();
            if (next && !near || next == near && ndn < nd) {
                nd = ndn;
                near = next;
                candidates.clear();
            }
            if (next == near && ndn == nd) {
                candidates.add(o);
            }
        }
    }

    protected Node2 chooseNode(ArrayList candidates) {
        return (Node2) candidates.get(random.nextInt(candidates.size()));
    }

    /** Takes a candidate out, appends it to the order and lowers its remaining neighbours' degrees. */
    public void selectNext(ArrayList all, ArrayList candidates, ArrayList updatedNodes, NodeList2 sortedNodes) {
        Node2 next = useChooser ? chooseNode(candidates) : (Node2) candidates.get(0);
        all.remove(next);
        sortedNodes.add(next);
        updatedNodes.clear();
        removed[next.getIndex()] = true;
        for (EdgeIterator i = next.headCursor(); i.hasCurrent(); i.advance()) {
            Edge e = i.currentEdge();
            Node2 other = e.opposite(next);
            if (!removed[other.getIndex()]) {
                --degrees[other.getIndex()];
                updatedNodes.add(other);
            }
        }
    }

    /** Fills the output with all nodes of the prepared graph in the order they are taken. */
    public void traverse(NodeList2 output) {
        output.clear();
        initialize(graph);
        countPending();
        ArrayList all = new ArrayList();
        for (Node2 n : graph.getNodeArray()) {
            all.add(n);
        }
        ArrayList candidates = new ArrayList();
        ArrayList updatedNodes = new ArrayList();
        while (!all.isEmpty()) {
            collectCandidates(all, candidates);
            selectNext(all, candidates, updatedNodes, output);
        }
    }
}
