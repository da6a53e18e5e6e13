/*
 * Computes which edges of a Graph stay after spanning-tree edges are taken out. The result starts
 * as every graph edge, and EdgeMerger merges and rebuilds edges. A visitor then gathers Kruskal
 * spanning-tree edges per edge group into pending, merged edges in pending are swapped for the
 * edges they map to, and pending is subtracted from the result. The static route runs
 * computeRoutes and then finish, which calls cleanup on the merger.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.SpanningTree;

class EdgeRouting2 {
    private Graph graph;
    private RouteSolver config;
    private EdgeMerger router;
    private ElementSet pending;
    private ElementSet result;
    
    public EdgeRouting2(Graph network, RouteSolver options) {
        graph = network;
        config = options;
        router = new EdgeMerger(graph, config);
        pending = new ElementSet();
        result = new ElementSet();
    }
    
    public void finish() {
        router.cleanup();
    }
    
    public ElementSet getResult() {
        return result;
    }
    
    public ElementSet getPending() {
        return pending;
    }
    
    /**
     * Runs the whole sequence on a new instance and returns the result after the merger's cleanup
     * has run.
     */
    public static final ElementSet route(Graph network, RouteSolver router) {
        EdgeRouting2 s = new EdgeRouting2(network, router);
        s.computeRoutes();
        s.finish();
        return s.getResult();
    }
    
    public void computeRoutes() {
        // Both sets are cleared first, so a repeated call does not mix in the previous run's
        // edges.
        pending.clear();
        result.clear();
        result.addFromCursor(graph.edges());
        router.mergeEdges();
        router.rebuildEdges();
        sweepAll();
        // replace merged edges by the edges they map to
        EdgeIterator b = pending.newIterator();
        // Walks pending from its last element back toward the first; an edge with a mapping is
        // swapped for the mapped edge, and an edge whose mapping is null stays as it is.
        b.toLast();
        for (; b.hasMore(); b
                        .prev()) {
            Edge e = b.currentEdge();
            Edge mapped = router.mapEdge(e);
            if (mapped != null) {
                pending.addLast(mapped);
                pending.remove(e);
            }
        }
        // Every pending edge, now in mapped form, leaves the result; flushMerged runs only after
        // the last mapEdge call.
        result.removeAll(pending);
        router.flushMerged();
    }
    
    /**
     * attachAll and detachAll enclose the traversal, so the visitor runs only while the merger is
     * attached.
     */
    private void sweepAll() {
        router.attachAll();
        EndpointStyleKind.tempBounds(new SweepVisitor(this), router);
        router.detachAll();
    }
    
    private static class SweepVisitor implements Visitor {
        EdgeGroup currentNode;
        ElementSet pathResult;
        private final EdgeRouting2 owner;
        
        SweepVisitor(EdgeRouting2 owner) {
            this.owner = owner;
        }
        
        @Override
        public void visit(Element2 e) {
            currentNode = (EdgeGroup) e;
            if (currentNode.isProcessed()) {
                return;
            }
            currentNode.prepare(owner.graph);
            pathResult = SpanningTree.kruskal(owner.graph);
            owner.pending.addFromCursor(pathResult.newIterator());
            currentNode.complete(owner.graph);
        }
    }
}
