/*
 * Holds one search entry, made of an edge, a line segment, a node and an opaque data object, plus
 * an active flag that starts true and can be switched off.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.LineSegment;
import app.graph2.Node2;

class SearchEntry {
    private final Object data;
    private Edge section;
    private LineSegment layerGraph;
    private Node2 edge;
    private boolean active;

    SearchEntry(Edge section, LineSegment layerGraph, Node2 edge, Object data) {
        this.section = section;
        this.layerGraph = layerGraph;
        this.edge = edge;
        this.data = data;
        active = true;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean value) {
        this.active = value;
    }

    Object getData() {
        return data;
    }

    Edge getSection() {
        return section;
    }

    LineSegment getLayerGraph() {
        return layerGraph;
    }

    Node2 getEdge() {
        return edge;
    }

    /**
     * An entry is complete exactly when its stored segment is horizontal.
     */
    boolean isComplete() {
        return layerGraph.isHorizontal();
    }
}
