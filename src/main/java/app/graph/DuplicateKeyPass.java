/*
 * Ties together nodes that carry the same PartitionGraph.KEY value, so that a wrapped layout
 * algorithm treats them as connected, and takes those edges out again afterwards. layout adds one
 * edge from each repeated node to the first node seen with that key. It records each added edge in
 * an edge map and a set, then runs the algorithm with a RestorePass set as its parent. RestorePass
 * reads the same edge map to hide the added edges around the next layouter in the chain when
 * enabled is set. When the algorithm returns, the added edges are removed, the map is disposed and
 * the algorithm's earlier parent is restored.
 */
package app.graph;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Reader;
import app.layout.ChainLink;
import app.layout.LayoutAlgorithm;
import app.layout.Graph;
import app.layout.Layouter;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * A pass that connects nodes sharing the same key by temporary edges while the layout runs,
 * and removes these edges afterwards.
 */
class DuplicateKeyPass extends ChainLink
{
    /**
     * Algorithm run by layout; its parent is swapped to a RestorePass for each layout call and set
     * back afterwards.
     */
    LayoutAlgorithm runner;

    public DuplicateKeyPass(LayoutAlgorithm runner)
    {
        // No next layouter is passed here; layout reads whatever getNext() holds at the time it is
        // called.
        super((Layouter) null);
        this.runner = runner;
    }

    /**
     * If {@code true}, the added edges are hidden while the inner layouter runs.
     */
    private boolean enabled = false;

    boolean isEnabled()
    {
        return enabled;
    }

    void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public void layout(@Nonnull final Graph graph)
    {
        // Marks each added edge true; RestorePass reads it during the run, so it is disposed only
        // after runner.layout returns.
        EdgeMap edgeMap = graph.createEdgeMap();
        ElementSet addedSet = new ElementSet();

        int[] guard = Guard.getGuard();
        Reader reader = graph.getReader(PartitionGraph.KEY);
        // Without a key reader no edges are added, but the algorithm still runs through
        // RestorePass.
        if (reader != null) {
            // Connect every node to the first node seen with the same key
            HashMap<Object, Node2> map = new HashMap<Object, Node2>();
            NodeIterator iterator = graph.nodes();
            do {
                if (!iterator.valid())
                    break;
                Node2 node = iterator.current2();
                Object key = reader.read(node);
                if (key != null) {
                    if (map.containsKey(key)) {
                        Node2 first = map.get(key);
                        // An edge is added only when the node has no edge to the first node yet,
                        // so existing connections are not doubled. Example: A, B and C with key k
                        // give B->A and C->A.
                        if (node.edgeTo(first) == null) {
                            Edge added = graph.createEdge(node, first);
                            edgeMap.set(added, true);
                            addedSet.add(added);
                        }
                        if (guard == null)
                            map.put(key, node);
                    } else {
                        map.put(key, node);
                    }
                }
                iterator.advance();
            } while (guard != null);
        }
        // The current next layouter becomes the inner pass of RestorePass and is restored as the
        // algorithm's parent at the end.
        Layouter previous = getNext();
        RestorePass restorePass = new RestorePass(this, edgeMap, previous);
        runner.setParent(restorePass);
        runner.layout(graph);

        // Removes exactly the edges recorded in addedSet, so the graph gets back the edge set it
        // had before the call.
        EdgeIterator iterator = addedSet.newIterator();
        while (iterator.valid()) {
            graph.removeEdge(iterator.currentEdge());
            iterator.advance();
            if (guard == null)
                return;
            if (guard == null)
                break;
        }
        graph.disposeEdgeMap(edgeMap);
        runner.setParent(previous);
    }

    /**
     * A pass that hides the added edges while the inner layouter runs and restores them afterwards.
     */
    private final static class RestorePass extends ChainLink
    {
        /**
         * Edge map shared with the enclosing layout call; true marks an edge that the call added.
         */
        private final EdgeMap marks;
        private final Layouter innerPass;
        private final DuplicateKeyPass outer;

        public RestorePass(DuplicateKeyPass outer, EdgeMap marks, Layouter innerPass)
        {
            super((Layouter) null);
            this.outer = outer;
            this.marks = marks;
            this.innerPass = innerPass;
        }

        @Override
        public void layout(Graph graph)
        {
            int[] guard = Guard.getGuard();
            ElementSet addedSet = new ElementSet();
            boolean hide;
            hiding: {
                // When disabled, nothing is hidden and the inner pass sees the added edges.
                if (outer.enabled) {
                    EdgeIterator edges = graph.edges();
                    do {
                        if (!edges.valid())
                            break;
                        Edge edge = edges.currentEdge();
                        hide = marks.readBoolean(edge);
                        if (guard == null)
                            break hiding;
                        if (hide) {
                            addedSet.add(edge);
                            graph.hideEdge(edge);
                        }
                        edges.advance();
                    } while (guard != null);
                }
                // Runs between hiding and unhiding, so with the flag set the inner pass does not
                // see the edges marked in the map.
                innerPass.layout(graph);
                hide = outer.enabled;
            }
            // addedSet stays empty when nothing was hidden, so unhiding then does nothing.
            if (hide) {
                EdgeIterator edges = addedSet.newIterator();
                do {
                    if (!edges.valid())
                        return;
                    graph.unhideEdge(edges.currentEdge());
                    edges.advance();
                } while (guard != null);
            }
        }
    }
}
