package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.Graph;
import app.graph2.Node2;
import java.util.ArrayList;
import java.util.List;

/**
 * The edges of one element of a cluster tree ({@link EdgeMerger}): those that join two of the
 * element's children. Attached to a graph, the group leaves there only its level: the children of
 * its element and the edges between them; detached, it puts that level back.
 */
class EdgeGroup implements Element2, StoreBound {

    private final List<Edge> edges = new ArrayList<>();
    private ElementHandle handle;
    private ElementStore store;
    private boolean processed;

    void addEdge(Edge e) {
        edges.add(e);
    }

    @Override
    public void bindHandle(ElementHandle handle) {
        this.handle = handle;
    }

    @Override
    public void bindStore(ElementStore store) {
        this.store = store;
    }

    @Override
    public boolean isLeaf() {
        // bindHandle must run before this and before any level method; until then handle is null.
        return handle.isLeaf();
    }

    /** The groups of the elements right below this group's element. */
    @Override
    public List<EdgeGroup> getChildren() {
        List<EdgeGroup> children = new ArrayList<>();
        for (ElementHandle child : handle.getChildren()) {
            // Every child's entry in the store must be an EdgeGroup, or the cast throws.
            children.add((EdgeGroup) store.get(child));
        }
        return children;
    }

    /** Hides every node that is not a child of the element, then shows this group's level. */
    void attachTo(Graph graph) {
        List<Node2> level = levelNodes();
        for (Node2 v : graph.getNodeArray()) {
            // This hides the nodes of every other level too. contains scans the list, so the cost
            // grows with nodes times children.
            if (!level.contains(v)) {
                graph.hideNode(v);
            }
        }
        // Shows the level's nodes that an earlier attach hid, and then the group's edges.
        detachFrom(graph);
    }

    /** Shows the children of the element and this group's edges where they are hidden. */
    void detachFrom(Graph graph) {
        for (Node2 v : levelNodes()) {
            // A null graph marks a hidden node; nodes still in the graph are left as they are.
            if (v.getGraph() == null) {
                graph.unhideNode(v);
            }
        }
        for (Edge e : edges) {
            if (e.getGraph() == null) {
                graph.unhideEdge(e);
            }
        }
    }

    /** True once {@link #complete(Graph)} ran for the group. */
    boolean isProcessed() {
        return processed;
    }

    /** Leaves only this group's level in the graph. */
    void prepare(Graph graph) {
        attachTo(graph);
    }

    void complete(Graph graph) {
        detachFrom(graph);
        // The flag is set only here, and prepare never clears it.
        processed = true;
    }

    private List<Node2> levelNodes() {
        List<Node2> level = new ArrayList<>();
        for (ElementHandle child : handle.getChildren()) {
            // Children without a node add nothing to the level.
            if (child.getNode() != null) {
                level.add(child.getNode());
            }
        }
        return level;
    }
}
