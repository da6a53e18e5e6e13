/*
 * Raises the cost of the edges attached to non-dummy, non-leaf nodes before the inherited label
 * preparation runs. prepareLabels copies each edge's diagram weight into a temporary cost map and
 * gives the edges found by collectLabelNodes a cost above the largest weight. It also marks those
 * edges in a boolean map and registers that map under GROUP_BORDER_KEY only while
 * super.prepareLabels runs. collectLabelNodes needs setGraph and setContext to have been called,
 * since its Collector reads the graph and is run with the solver.
 */
package app.graph.cluster;

class LabelCollector extends AreaSection {

    private GraphContext graph;
    private RouteSolver context;

    public void setGraph(GraphContext graph){
        this.graph = graph;
    }

    public void setContext(RouteSolver context) {
        this.context = context;
    }

    /**
     * Whether the layout it serves is orthogonal: then a node of at most four edges gets no corner
     * constraints ({@link #setCompact(boolean)}), so that no two of its edges leave it on one side.
     */
    public void setOrthogonal(boolean orthogonal) {
        setCompact(orthogonal);
    }

    @Override
    public void prepareLabels() {
        app.graph2.EdgeMap span = network.getGraph().createEdgeMap();
        int span_ZERO = 0;
        Diagram diagram = network.getModel();

        for(app.graph2.EdgeIterator iter = network.getGraph().edges(); iter.hasCurrent(); iter.next()){
            app.graph2.Edge e = iter.currentEdge();

            int w = diagram.getWeight(e);

            // The running maximum is kept so that the cost given to collected edges below exceeds
            // every weight.
            span_ZERO = Math.max(span_ZERO,w);
            span.setInt(e,w);
        }

        app.graph2.EdgeMap protected_edge_marks = app.graph2.Factory.createSourceProperty();

        // Collected edges get a cost above every existing one.
        int bigValue = 50000 + span_ZERO;

        // For example, with a largest weight of 7 the collected edges cost 50007; a graph without
        // edges leaves the maximum at 0, giving 50000.
        for (app.graph2.EdgeIterator iter = collectLabelNodes().newIterator(); iter.hasCurrent(); iter.next()) {
            app.graph2.Edge e = iter.currentEdge();
            // The cost goes on the network's mapped edge, while the mark goes on the collected
            // edge itself.
            span.setInt(network.getMappedEdge(e), bigValue);
            protected_edge_marks.setBoolean(e, true);
        }

        setEdgeCosts(span);
        dataStore.addDataProvider(GroupBorderFlipper.GROUP_BORDER_KEY, protected_edge_marks);

        super.prepareLabels();

        // The provider is removed and the cost map disposed only after the superclass has used
        // them.
        dataStore.removeDataProvider(GroupBorderFlipper.GROUP_BORDER_KEY);
        network.getGraph().disposeEdgeMap(span);
    }

    private app.graph2.ElementSet collectLabelNodes() {
        Collector collector = new Collector(this);
        EndpointStyleKind.tempBounds(collector, context);
        return collector.result;
    }

    private static class Collector implements Visitor {
        private final LabelCollector outer;
        app.graph2.ElementSet result;

        public Collector(LabelCollector outer) {
            this.outer = outer;
            result = new app.graph2.ElementSet();
        }

        @Override
        public void visit(Element2 e) {
            // Dummy and leaf elements contribute no edges.
            if (e.isDummy()) {
                return;
            }
            if (e.isLeaf()) {
                return;
            }
            ElementHandle c = (ElementHandle)e;
            app.graph2.Node2 v = c.getNode();
            for(app.graph2.EdgeIterator iter = outer.graph.getAttachedEdges(v).newIterator(); iter.hasCurrent(); iter.next()){
                app.graph2.Edge edge = iter.currentEdge();
                result.add(edge);

            }
        }
    }
}
