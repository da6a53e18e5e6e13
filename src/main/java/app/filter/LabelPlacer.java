package app.filter;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Reader;
import app.graph2.Shape2;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.LabelState;
import app.layout.SpanProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves placed labels that come closer than the spacing to another label or to a node to a free
 * place nearby: it tries shifts in eight directions whose length grows by the padding up to the
 * maximum distance and takes the first place that keeps the spacing. With fit-inside, a node label
 * that lies inside its own node does not count as meeting it. When enabled, a moved label is put
 * on the place of its label model nearest to the free place; otherwise its box moves freely and
 * its model value stays.
 */
final class LabelPlacer {
    /**
     * Axis shifts come before diagonals, so at equal distance an axis shift wins. A diagonal shift
     * moves the full distance on both axes.
     */
    private static final double[][] DIRECTIONS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};

    private double padding = 5.0D;
    private double maxDistance = 35.0D;
    private double spacing = 5.0D;
    private boolean fitInside = false;
    private boolean allowShift = true;
    private boolean enabled = true;

    void setPadding(double padding) {
        this.padding = padding;
    }

    void setMaxDistance(double maxDistance) {
        this.maxDistance = maxDistance;
    }

    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    void setFitInside(boolean fitInside) {
        this.fitInside = fitInside;
    }

    void setAllowShift(boolean allowShift) {
        this.allowShift = allowShift;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Moves the labels that the reader accepts (all where it is null); the others stay but count
     * as obstacles.
     */
    void placeWithFilter(Graph graph, Reader reader) {
        // With a padding of 0 or less the search distance would never grow, so nothing is moved.
        if (!allowShift || padding <= 0) {
            return;
        }
        // All labels are gathered first, so labels the reader skips still count as obstacles.
        List<LabelState> labels = new ArrayList<>();
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
            for (EdgeRoute label : graph.getPorts(it.current2())) {
                labels.add(label);
            }
        }
        for (EdgeIterator it = graph.edgeIterator(); it.hasMore(); it.advance()) {
            for (SpanProvider label : graph.getLabels(it.currentEdge())) {
                labels.add(label);
            }
        }
        for (LabelState label : labels) {
            // Labels the reader rejects, or that already keep the spacing, stay where they are.
            if (reader != null && !reader.readBoolean(label) || isFree(graph, label, label.getBox(), labels)) {
                continue;
            }
            Shape2 free = findFree(graph, label, labels);
            // With no free place up to the maximum distance, the label stays.
            if (free != null) {
                moveTo(graph, label, free);
            }
        }
    }

    private Shape2 findFree(Graph graph, LabelState label, List<LabelState> labels) {
        // Example: padding 5 and maximum 35 try distances 5, 10, ..., 35, that is 7 rings of 8
        // shifts. A maximum below the padding tries none.
        for (double distance = padding; distance <= maxDistance; distance += padding) {
            for (double[] d : DIRECTIONS) {
                Shape2 moved = GraphUtils.offsetBy(label.getBox(), d[0] * distance, d[1] * distance);
                if (isFree(graph, label, moved, labels)) {
                    return moved;
                }
            }
        }
        return null;
    }

    private boolean isFree(Graph graph, LabelState label, Shape2 box, List<LabelState> labels) {
        for (LabelState other : labels) {
            if (other != label && Shape2.overlaps(box, other.getBox(), spacing)) {
                return false;
            }
        }
        Node2 owner = label instanceof EdgeRoute ? graph.getNode((EdgeRoute) label) : null;
        for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
            Node2 node = it.current2();
            // Only a box lying fully inside its own node is exempt. One that sticks out still
            // meets the node.
            if (fitInside && node == owner && Shape2.containsWithin(new Shape2(graph.getBounds(node)), box, 0.0D)) {
                continue;
            }
            if (Shape2.intersectsRect(box, graph.getBounds(node), spacing)) {
                return false;
            }
        }
        return true;
    }

    private void moveTo(Graph graph, LabelState label, Shape2 box) {
        Shape2 result = box;
        if (enabled && label instanceof EdgeRoute) {
            EdgeRoute nodeLabel = (EdgeRoute) label;
            app.layout.NodeBounds bounds = graph.getNodeBounds(graph.getNode(nodeLabel));
            // The model's nearest place may differ from the free box, and it is not checked
            // against the spacing again.
            Object value = nodeLabel.getLabelPlacer().createValue(box, bounds);
            result = nodeLabel.getLabelPlacer().createNode(box.getSize(), bounds, value);
            label.setValue(value);
        } else if (enabled && label instanceof SpanProvider) {
            SpanProvider edgeLabel = (SpanProvider) label;
            Edge edge = graph.getEdge(edgeLabel);
            app.layout.PointList path = graph.getPointList(edge);
            app.layout.NodeBounds source = graph.getNodeBounds(edge.getSource());
            app.layout.NodeBounds target = graph.getNodeBounds(edge.getTarget());
            Object value = edgeLabel.getStart().createTag(box, path, source, target);
            result = edgeLabel.getStart().createBounds(box.getSize(), path, source, target, value);
            label.setValue(value);
        }
        // When not enabled, or for other label types, the box takes the free place and the model
        // value stays.
        GraphUtils.setFrom(label.getBox(), result);
    }
}
