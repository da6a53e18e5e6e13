/*
 * Reorders the edge lists around the nodes of a GraphContext. run resets the context, then passes
 * a Listener to EndpointStyleKind.tempBounds together with the solver. For each non-dummy element
 * the Listener gets, it marks the node done. Before that, unless the element is a leaf or its node
 * has no edges, it rebuilds the node's incoming list with rotateEdges and then its outgoing list
 * with sortEdges.
 */
package app.graph.cluster;

class EdgeRewriter {
    private GraphContext graph;
    private app.graph2.Graph nodeMap;
    private RouteSolver context;

    public EdgeRewriter(GraphContext graphContext) {
        graph = graphContext;
        nodeMap =graph.getGraph();

        context = graph.getSolver();
    }

    public static final void execute(GraphContext graph) {
        new EdgeRewriter(graph).run();
    }

    public void run() {
        graph.reset();

        EndpointStyleKind.tempBounds(new Listener(this), context);
    }

    public void sortEdges(app.graph2.Node2 v) {
        app.graph2.ElementSet edgeSet = graph.getEdges(v);

        app.graph2.ElementSet available = graph.getAllEdges(v);


        app.graph2.ElementSet result = new app.graph2.ElementSet();
        for(app.graph2.EdgeIterator iter = edgeSet.newIterator(); iter.hasCurrent(); iter.next()){
            app.graph2.Edge e1 = iter.currentEdge();

            app.graph2.Edge e = graph.getMate(e1);
            // If the mate leaves v, its own mate is used instead.
            if (v == e.source()) {
                e = graph.getMate(e);
            }

            result.add(e);
            // Removing each placed edge from available keeps it from being appended a second time
            // below.
            available.remove(e);
        }

        // Edges not reached above keep their order behind the sorted ones.
        result.addAll(available);

        graph.setOutgoingEdges(v, result);
    }

    /**
     * Requires v to have at least one edge, since firstEdge is used directly; the Listener checks
     * the size before calling.
     */
    public void rotateEdges(app.graph2.Node2 v) {
        app.graph2.ElementSet edgeSet = graph.getEdges(v);

        app.graph2.ElementSet result = new app.graph2.ElementSet();


        // Walk the edge sequence from the first edge of v until it is reached again.
        app.graph2.Edge e = edgeSet.firstEdge();
        app.graph2.Edge f = graph.nextEdge(e);

        // The starting edge is added up front because the loop stops as soon as the walk returns
        // to it.
        result.add(e);

        while(e != f){
            // An edge leaving v whose mate does not leave v is swapped for that mate without
            // advancing, so only edges entering v are collected.
            if (f.source() == v && graph.getMate(f).source() != v) {
                f = graph.getMate(f);
                continue;
            }

            if (f.target() == v) {
                result.add(f);
            }
            f = graph.nextEdge(f);
        }

        graph.setIncomingEdges(v, result);
    }

    private static class Listener implements Visitor {
        private final EdgeRewriter owner;

        Listener(EdgeRewriter edgeRewriter) {
            owner = edgeRewriter;

        }

        @Override
        public void visit(Element2 e1) {
            ElementHandle e = (ElementHandle)e1;
            app.graph2.Node2 v = e.getNode();
            // Dummy elements are skipped without being marked done.
            if (e.isDummy()) {
                return;
            }


            app.graph2.ElementSet edgeSet = owner.graph.getEdges(v);

            if (e.isLeaf() || edgeSet.size()== 0){
                owner.graph.markDone(v);
                return;
            }

            // Rotation runs before sorting, and both only for nodes with edges.
            owner.rotateEdges(v);
            owner.sortEdges(v);

            owner.graph.markDone(v);
        }
    }
}
