package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.PointPath;
import java.util.ArrayList;
import java.util.List;

/**
 * The edge data that the port spacing ({@link PortSpacer}) reads, and the post-processor of a
 * routing run over a grouped graph ({@link RouteLayout}): the run's task has already made the
 * engine's embedding the one the representation is made from; after the layout each edge of the
 * run gets the bends its routed pieces' inner nodes were placed at, and the pieces, those nodes
 * and the edges the run added leave the graph, the edge going back in.
 */
final class Checker implements Router {

    /** Edge data: the free space ({@link NodeSpacing}) an edge's port keeps on each side. */
    static final Key<NodeSpacing> NODE_SPACING_KEY = new Key<>(NodeSpacing.class, Checker.class, "EdgePortSpacingDpKey");

    /** Edge data: the offsets ({@link SideOffsets}) of an edge's port on each side. */
    static final Key<SideOffsets> EDGE_TYPE_KEY = new Key<>(SideOffsets.class, Checker.class, "EdgePortOffsetsDpKey");

    /** Edge data: the group node whose border the edge's port lies on. */
    static final Key<Node2> NODE_KEY = new Key<>(Node2.class, Checker.class, "EdgeGroupDpKey");

    private GraphContext context;
    private ElementSet edges;
    private Diagram diagram;
    private int spacing;
    private Point2 sweep;

    private Checker() {
    }

    Checker(GraphContext context, ElementSet edges) {
        this.context = context;
        this.edges = edges;
    }

    @Override
    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
    }

    @Override
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void setSweep(Point2 sweep) {
        this.sweep = sweep;
    }

    @Override
    public void route() {
    }

    @Override
    public Diagram result() {
        return diagram;
    }

    @Override
    public void finish() {
        Graph graph = diagram.getGraph();
        for (EdgeIterator it = edges.edges(); it.ok(); it.next()) {
            Edge edge = it.edge();
            ElementSet pieces = context.getStructure(edge);
            if (pieces == null || pieces.size() == 0) {
                continue;
            }
            List<Object> points = new ArrayList<>();
            List<Node2> inner = new ArrayList<>();
            Edge[] path = pieces.toEdgeArray();
            for (int i = 0; i + 1 < path.length; i++) {
                Node2 n = path[i].target();
                inner.add(n);
                if (graph instanceof app.layout.Graph) {
                    points.add(new Point(((app.layout.Graph) graph).getCenterX(n), ((app.layout.Graph) graph).getCenterY(n)));
                }
            }
            for (Edge piece : path) {
                if (piece != edge && graph.contains(piece)) {
                    graph.removeEdge(piece);
                }
            }
            for (Node2 n : inner) {
                if (graph.contains(n)) {
                    graph.removeNode(n);
                }
            }
            if (!graph.contains(edge)) {
                graph.unhideEdge(edge);
            }
            if (graph instanceof app.layout.Graph) {
                ((app.layout.Graph) graph).setBendPoints(edge, new PointPath(points));
            }
        }
        for (Edge e : graph.getEdgeArray()) {
            if (context.isAuxiliary(e)) {
                graph.removeEdge(e);
            }
        }
    }
}
