/*
 * Registers obstacle boxes for the labels of edges the engine has not yet visited, and later hands
 * the labels near a constraint to the cost accumulator. onExpand must run first, because it sets
 * enabled from the settings; when neither label mode nor label partition is on, onVisit does
 * nothing either. Each label box is stored with a WeightedObject that holds the label and its
 * crossing cost. onVisit unpacks those objects from the constraint's related path nodes into two
 * parallel lists, and onFinish removes both lists again.
 */
package A.A.A.C.L.penalty;

import app.graph2.Reader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.NodeSize;
import app.graph2.Rect;
import app.graph2.Shape2;
import app.graph2.SlotNode;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.layout.PointList;
import app.layout.SpanProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the margin-extended bounds of the labels of edges that are not routed yet,
 * weighted by their crossing cost, to the structure.
 */

class EdgeLabelPartitionLayer extends ExtensionBase {

    /**
     * Data key for a per-label boolean; a label whose value is true gets no box.
     */
    static final Object ignoreLabelKey = "EdgeLabelPartitionExtension.IGNORE_LABEL_DP";
    private static final double labelMargin=3.;
    /**
     * Written by onExpand and read by onVisit, so onVisit relies on onExpand having run for the
     * same search.
     */
    boolean enabled;

    @Override
    public void onExpand(SearchContext context, LineLayout structure) {
        super.onExpand(context,structure);
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        Settings config = context.getConfig();
        enabled = config.isLabelMode() || config.isLabelPartition();
        if (!enabled) {
            return;
        }
        Graph graph = context.getGraph();
        // Either reader may be absent: without the crossing reader every label costs 1, and
        // without the ignore reader no label is skipped.
        Reader crossingReader = graph.getReader(Settings.LABEL_PARTITION_KEY);
        Reader ignoreLabelReader = graph.getReader(ignoreLabelKey);
        EdgeIterator it = graph.edges();
        while (it.hasNext()) {
            Edge edge = it.currentEdge();
            // Only edges the engine has not visited yet contribute, so labels of edges already
            // handled are not placed as obstacles.
            if (!context.getEngine().isVisited(edge)) {
                PointList points = graph.getPointList(edge);
                NodeBounds bsrc = graph.getBounds((Object) edge.getSource());
                NodeBounds btarget = graph.getBounds((Object) edge.getTarget());
                SpanProvider[] spans = graph.getLabels(edge);
                for (int i = 0; i < spans.length; i++) {
                    SpanProvider span = spans[i];
                    if (buffers != null) {
                        break;
                    }
                    if (ignoreLabelReader !=null && ignoreLabelReader.readBoolean(span)) {
                        continue;
                    }
                    // The box is the label box grown by labelMargin on every side.
                    Rect box = labelBoundsWithMargin(span, points, bsrc, btarget, labelMargin);
                    structure.addWrapper(box, weightedObject(span, crossingReader));
                }
            }
            it.advance();
            if (buffers != null) {
                break;
            }
        }
    }

    /**
     * Grows the label's bounds by margin on each side, so width and height each gain 2*margin; a
     * 10 x 5 box at (0, 0) with margin 3 becomes (-3, -3, 16, 11).
     */
    static final Rect labelBoundsWithMargin(SpanProvider span,
                                                   PointList points,
                                                   NodeBounds bsrc, NodeBounds btarget, double margin) {
        Shape2 sh = labelShape(span, points, bsrc, btarget);
        Rect box = sh.getBounds();
        return new Rect(
                box.getX() - margin, box.getY() - margin, box.getWidth() + 2 * margin, box.getHeight() + 2 * margin
        );
    }

    /**
     * Returns the label's own box; the points and end-node bounds passed in do not affect the
     * result.
     */
    static final Shape2 labelShape(SpanProvider span,
                                          PointList points, NodeBounds bsrc, NodeBounds btarget) {
        Shape2 sh = span.getBox();
        return sh;
    }

    /**
     * Pairs obj with its cost from reader, and uses a cost of 1 when no reader is given.
     */
    static final WeightedObject weightedObject(Object obj, Reader reader) {
        double cost = 1;
        if (reader != null) {
            cost = reader.readDouble(obj);
        }
        return new WeightedObject(obj,cost);
    }

    @Override
    public void onVisit(Constraint n) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        if (!enabled) {
            return;
        }
        boolean hasLabels = false;
        ArrayList<Object> gr = new ArrayList<Object>();
        ArrayList<Double> costs = new ArrayList<Double>();
        // The constraint's related path nodes include those carrying the WeightedObject payloads
        // stored by onExpand; path nodes with other payloads are skipped.
        List<PathNode> pathList = (List<PathNode>) (List) getContext().getRelated(n);
        for (int i = 0; i < pathList.size(); i++) {
            PathNode nd = pathList.get(i);
            hasLabels = nd.getPayload() instanceof WeightedObject;
            if (buffers != null) {
                break;
            }
            if (hasLabels) {
                WeightedObject weightedObj = (WeightedObject)nd.getPayload();
                gr.add(weightedObj.value);
                costs.add(weightedObj.cost);
            }
        }
        // The lists are attached only when at least one label was found, so a constraint without
        // labels carries no EDGE_LABELS entry; gr and costs share indexes.
        hasLabels = gr.size()>0;
        if (hasLabels) {
            n.put(Accumulator.EDGE_LABELS, gr);
            n.put(Accumulator.EDGE_LABEL_COSTS, costs);
        }
    }

    @Override
    public void onFinish(Constraint n) {
        // Removes what onVisit stored, so the per-constraint lists do not outlive the visit.
        n.remove(Accumulator.EDGE_LABELS);
        n.remove(Accumulator.EDGE_LABEL_COSTS);
    }

    /**
     * A label paired with its crossing cost; this is the payload onExpand stores with each box.
     */
    static class WeightedObject {
        final Object value;
        final double cost;
        WeightedObject(Object value, double cost) {
            this.value = value;
            this.cost = cost;
        }
        Object getValue() {
            return value;
        }
        SpanProvider getSpanOrNull() {
            return value instanceof SpanProvider? (SpanProvider)value : null;
        }
    }
}
