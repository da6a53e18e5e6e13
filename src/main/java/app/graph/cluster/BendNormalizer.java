package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.Reader;

/**
 * Normalizes the bends of an orthogonal representation: every edge that the filter accepts and
 * whose shape has bends is split at each bend by a new node of the embedding, so that its pieces
 * run straight and the turns become the angles at the new nodes.
 */
final class BendNormalizer {

    private BendNormalizer() {
    }

    /**
     * Splits the accepted edges at their bends. The shapes are read from the map, and the pieces'
     * shapes written back to it.
     */
    static void normalize(Graph graph, LayoutContext context, Reader filter, EdgeMap shapes) {
        Diagram diagram = context.getDiagram();
        for (Edge e : graph.getEdgeArray()) {
            // Reversed twins are skipped; their pieces get angles and shapes when the forward edge
            // is split.
            if (!graph.contains(e) || e.isSelfLoop() || diagram.isReversed(e) || !filter.readBoolean(e)) {
                continue;
            }
            Object value = shapes.get(e);
            // A missing shape reads as "", so the edge stays whole.
            String shape = value == null ? "" : value.toString();
            Edge current = e;
            // Each pass splits the current piece at its first turn and goes on with the piece
            // after the new node; two turns give two new nodes and three pieces.
            for (int i = 0; i < shape.length(); i++) {
                int turn = NodeOrientation.fromChar(shape.charAt(i)).index();
                String rest = shape.substring(i + 1);
                Node2 source = current.source();
                Node2 target = current.target();
                Edge twin = diagram.getReverse(current);
                // Read before the split, which replaces current by two pieces.
                int angle = context.getAngle(current);
                int twinAngle = twin != null ? context.getAngle(twin) : 0;
                Node2 bend = diagram.splitEdge(current);
                diagram.markBend(bend);
                Edge first = null;
                // The pieces are found by their ends: the one from the old source and the one to
                // the old target.
                for (EdgeIterator it = bend.inEdges(); it.ok(); it.next()) {
                    if (it.edge().source() == source) {
                        first = it.edge();
                    }
                }
                Edge second = null;
                for (EdgeIterator it = bend.outEdges(); it.ok(); it.next()) {
                    if (it.edge().target() == target) {
                        second = it.edge();
                    }
                }
                context.setAngle(first, angle);
                context.setLabel(first, null);
                // counterclockwise from the piece going on to the way back
                int on = (turn + 2) % 4;
                context.setAngle(second, on);
                context.setLabel(second, rest);
                Edge back = diagram.getReverse(second);
                Edge home = diagram.getReverse(first);
                if (home != null) {
                    context.setAngle(home, on == 0 ? 4 : 4 - on);
                    context.setLabel(home, null);
                }
                if (back != null) {
                    // The way back keeps the old twin's angle at the far end.
                    context.setAngle(back, twinAngle);
                    context.setLabel(back, mirror(rest));
                }
                shapes.set(first, "");
                shapes.set(second, rest);
                current = second;
            }
        }
    }

    /** The shape of the way back: the turns in reverse order, each to the other side. */
    private static String mirror(String shape) {
        StringBuilder back = new StringBuilder(shape.length());
        for (int i = shape.length() - 1; i >= 0; i--) {
            // Index i becomes 4 - i, taken in reverse order.
            back.append(NodeOrientation.fromIndex(4 - NodeOrientation.fromChar(shape.charAt(i)).index()).symbol());
        }
        return back.toString();
    }
}
