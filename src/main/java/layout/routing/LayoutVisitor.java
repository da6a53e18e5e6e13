package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayoutGraph;

/**
 * One callback per layering phase. visitNodeOrder and visitNodeOrderAlt take the same parameters.
 */
interface LayoutVisitor {
    void visitLayering(LayoutGraph graph, EdgeSection layer, Lookup lookup);

    void visitNodeOrder(
            LayoutGraph graph, Branch source, EdgeLayout layout, GraphEditor editor, Node2 node, Edge edge
    );

    void visitNodeOrderAlt(
            LayoutGraph graph, Branch source, EdgeLayout layout, GraphEditor editor, Node2 node, Edge edge
    );

    void visitLayerSweep(LayoutGraph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerCrossings(LayoutGraph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerPriority(LayoutGraph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerPlacement(LayoutGraph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerSpacing(LayoutGraph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerBounds(LayoutGraph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

}
