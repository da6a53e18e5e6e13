/*
 * Declares a visitor over an app.layout.Graph with nine callbacks. The seven that take an
 * EdgeSection also get a Lookup, and six of those add a GraphEditor. The two node-order ones act
 * on one Branch, node and edge together with an EdgeLayout and GraphEditor. Nothing here fixes the
 * order in which they are called.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.Graph;

interface LayoutVisitor {
    void visitLayering(Graph graph, EdgeSection layer, Lookup lookup);

    void visitNodeOrder(
            Graph graph, Branch source, EdgeLayout layout, GraphEditor editor, Node2 node, Edge edge
    );

    void visitNodeOrderAlt(
            Graph graph, Branch source, EdgeLayout layout, GraphEditor editor, Node2 node, Edge edge
    );

    void visitLayerSweep(Graph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerCrossings(Graph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerPriority(Graph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerPlacement(Graph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerSpacing(Graph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

    void visitLayerBounds(Graph graph, EdgeSection layer, Lookup lookup, GraphEditor editor);

}
