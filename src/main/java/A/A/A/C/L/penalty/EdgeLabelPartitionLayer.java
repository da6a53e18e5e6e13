package A.A.A.C.L.penalty;

import app.graph2.DataReader;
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
     * Spans listed under this key are never added as obstacles.
     */
    static final Object ignoreLabelKey = "EdgeLabelPartitionExtension.IGNORE_LABEL_DP";
    private static final double labelMargin=3.;
    boolean enabled;

    @Override
    public void process(SearchContext context, Connection structure) {
        super.process(context,structure);
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        Settings config = context.getConfig();
        // Active in either label mode or label partition mode. Otherwise neither process nor
        // applyProperties does anything.
        enabled = config.isLabelMode() || config.isLabelPartition();
        if (!enabled) {
            return;
        }
        Graph graph = context.getGraph();
        DataReader crossingReader = graph.getReader(Settings.LABEL_PARTITION_KEY);
        DataReader ignoreLabelReader = graph.getReader(ignoreLabelKey);
        EdgeIterator it = graph.edges();
        while (it.hasNext()) {
            Edge edge = it.next();
            // Only edges not yet routed add label boxes, because routed labels are fixed
            // elsewhere.
            if (!context.getEngine().isRouted(edge)) {
                PointList points = graph.getPointList((Object) edge);
                NodeBounds bsrc = graph.getBounds(edge.getSource());
                NodeBounds btarget = graph.getBounds(edge.getTarget());
                SpanProvider[] spans = graph.getSpans((Object) edge);
                for (int i = 0; i < spans.length; i++) {
                    SpanProvider span = spans[i];
                    if (buffers != null) {
                        break;
                    }
                    if (ignoreLabelReader !=null && ignoreLabelReader.contains(span)) {
                        continue;
                    }
                    Rect box = labelBoundsWithMargin(span, points, bsrc, btarget, labelMargin);
                    // Each box carries its span and its crossing weight. The weight defaults to 1
                    // when there is no reader.
                    structure.add(box, weightedObject(span, crossingReader));
                }
            }
            it.advance();
            if (buffers != null) {
                break;
            }
        }
    }

    static final Rect labelBoundsWithMargin(SpanProvider span,
                                                   PointList points,
                                                   NodeBounds bsrc, NodeBounds btarget, double margin) {
        Shape2 sh = labelShape(span, points, bsrc, btarget);
        Rect box = sh.getBounds();
        // Example: margin 3 on a box at (10,10,20,8) gives (7,7,26,14).
        return new Rect(
                box.getX() - margin, box.getY() - margin, box.getWidth() + 2 * margin, box.getHeight() + 2 * margin
        );
    }

    static final Shape2 labelShape(SpanProvider span,
                                          PointList points, NodeBounds bsrc, NodeBounds btarget) {
        NodeSize size = span.getOwner().getSize();
        Shape2 sh = span.getShapeProvider().translate(size, points, bsrc, btarget, span.getIndex());
        return sh;
    }

    static final WeightedObject weightedObject(Object obj, DataReader reader) {
        double cost = 1;
        if (reader != null) {
            cost = reader.getWeight(obj);
        }
        return new WeightedObject(obj,cost);
    }

    @Override
    public void applyProperties(Constraint n) {
        SlotNode[] buffers = SearchStage.getSharedBuffers();
        if (!enabled) {
            return;
        }
        boolean hasLabels = false;
        ArrayList<Object> gr = new ArrayList<Object>();
        ArrayList<Double> costs = new ArrayList<Double>();
        List<PathNode> pathList = (List<PathNode>) (List) getInternal().getPathList(n);
        for (int i = 0; i < pathList.size(); i++) {
            PathNode nd = pathList.get(i);
            hasLabels = nd.getValue() instanceof WeightedObject;
            if (buffers != null) {
                break;
            }
            if (hasLabels) {
                WeightedObject weightedObj = (WeightedObject)nd.getValue();
                gr.add(weightedObj.value);
                costs.add(weightedObj.cost);
            }
        }
        // Properties are set only when at least one weighted label was found, so consumers can
        // treat a missing key as no labels.
        hasLabels = gr.size()>0;
        if (hasLabels) {
            n.put(Accumulator.EDGE_LABELS, gr);
            n.put(Accumulator.EDGE_LABEL_COSTS, costs);
        }
    }

    @Override
    public void resetProperties(Constraint n) {
        n.remove(Accumulator.EDGE_LABELS);
        n.remove(Accumulator.EDGE_LABEL_COSTS);
    }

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
