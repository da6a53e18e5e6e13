package app.filter;

import app.graph2.Guard;
import app.layout.EdgeRoute;
import app.layout.ElementFactory;
import app.layout.Graph;

/**
 * Placement of one node label. A done step yields one candidate at the label's current position,
 * any other step the candidates of the label's model around its node.
 */
class LabelOptions extends PlacementStep {
    EdgeRoute source;

    public LabelOptions(int id, EdgeRoute label) {
        super(id);
        // A new step starts active.
        this.mode = STATE_ACTIVE;
        this.source = label;
    }

    @Override
    public void apply(Graph graph) {
        // A done step yields only the candidate at the label's current position. No element
        // factory is passed.
        result = PlacementCandidates.collectCandidates(graph, graph.getNode(source), source, (ElementFactory) null, isDone());
    }

    @Override
    public void reset() {
        // Replaces the value with the model's default.
        source.setValue(source.getLabelPlacer().create());
    }

    @Override
    public String toString() {
        return source.toString();
    }
}
