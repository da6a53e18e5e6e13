package layout.routing;

import app.graph2.Node2;
import app.graph2.Rectangle2;
import app.graph2.Shape2;
import app.layout.EdgeRoute;
import app.layout.EdgeRouter;
import app.layout.Graph;
import app.layout.GraphUtils;

import javax.annotation.Nonnull;

/**
 * Lets a node stand for a box while a layout runs (LayoutGroup): it gives the node a node label
 * that covers the box, so that the layout keeps the box's room around the node. The labels it
 * returns are taken off again with the label layout factory's <code>setPosition</code>.
 */
final class RouteBuilder {

    /** Adds a label covering <code>box</code> (in graph coordinates) to the node and returns it. */
    @Nonnull
    EdgeRoute[] route(@Nonnull Graph graph, @Nonnull Node2 node, @Nonnull Rectangle2 box) {
        final EdgeRouter labels = GraphUtils.getEdgeRouter(graph);
        // The shape gets the box's bottom, top plus height, as its y, not the top.
        final EdgeRoute label = labels.measure(node,
                new Shape2(box.getX(), box.getY() + box.getHeight(), box.getWidth(), box.getHeight()));
        // The label stays on the node until it is taken off again with setPosition; until then the
        // layout keeps the box's room.
        labels.setMeasurement(node, label);
        return new EdgeRoute[]{label};
    }
}
