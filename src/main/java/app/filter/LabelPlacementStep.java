/*
 * Produces placement data for one edge label into the inherited result. For a done step with a
 * model, result holds a single slot for the label's current value. For a step that is not done,
 * the model builds result from the edge's point list and the bounds of both end nodes.
 */
package app.filter;

import app.graph2.Edge;
import app.graph2.Guard;
import app.layout.NodeBounds;
import app.layout.LabelFactory;
import app.layout.LabelSlot;
import app.layout.Graph;
import app.layout.PathValue;
import app.layout.PointList;
import app.layout.SpanProvider;

class LabelPlacementStep extends PlacementStep {
    SpanProvider source;

    public LabelPlacementStep(int id, SpanProvider label) {
        super(id);
        this.mode = STATE_ACTIVE;
        this.source = label;
    }

    @Override
    public void apply(Graph graph) {
        LabelFactory model = source.getStart();

        Object labelValue = source.getValue();

        Edge edge = graph.getEdge(source);

        if (isDone()) {

            // With no model, the step returns and result is left as it was.
            if (model == null) {

                return;


            }

            if (labelValue == null) {

                // Creates a fresh tag when the label has no value, so the model always receives a
                // value.
                labelValue = model.newLabelTag();
            }

            PointList points = graph.getPadding((Object) edge);
            NodeBounds sourceBox = graph.getNodeBounds(edge.getSource());
            NodeBounds targetBox = graph.getNodeBounds(edge.getTarget());

            PathValue style = source.getEnd();

            result = new Guard();

            result.add(new LabelSlot(model.createBounds(
                    source.getBox().getSize(), points, sourceBox, targetBox, labelValue), labelValue, source, style.isOnEdge()));

        } else {

            result = model.createPlacement(
                    source, graph.getPointList(edge), graph.getNodeBounds(edge.getSource()), graph.getNodeBounds(edge.getTarget()));


        }
    }

    @Override
    public void reset() {
        // Replaces the label's value with a new tag from its start model.
        source.setValue(source.getStart().newLabelTag());
    }

    @Override
    public String toString() {
        return source.toString();
    }
}
