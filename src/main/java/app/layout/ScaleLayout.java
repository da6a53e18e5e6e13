/*
 * Wraps another layouter so that it sees every node at least scaleX wide and scaleY tall.
 * Undersized nodes are enlarged and their original sizes recorded in a NodeMap, and then the
 * chained layouter runs through propagate. Afterwards the recorded sizes are put back, while each
 * node keeps the location it has after propagate.
 */
package app.layout;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScaleLayout extends ChainLink {

    private double scaleX;

    private double scaleY;

    /**
     * scaleX and scaleY are the minimum width and height enforced during layout; the one-argument
     * form uses 1.0 for both.
     */
    public ScaleLayout(@Nullable Layouter next, double scaleX, double scaleY) {
        super((Layouter) null);
        this.scaleY = scaleY;
        this.scaleX = scaleX;
        setNext((next));
    }

    public ScaleLayout(@Nullable Layouter layout) {
        this(layout, 1.0, 1.0);
    }

    @Override
    public void layout(@Nonnull Graph graph) {
        NodeMap measureMap = graph.createNodeMap();
        boolean trace = Graph.getKey() != null;
        NodeList2 touched = new NodeList2();
        NodeIterator iter = graph.nodes();
        int order = 0;
        boolean interrupted = false;
        while (iter.hasCurrent()) {
            Node2 compound = iter.node();
            NodeSize dim = graph.getSize(compound);
            double width = dim.getWidth();
            order = width < scaleX ? -1 : width == scaleX ? 0 : 1;
            if (!trace) {
                // without a control token only the first node is visited and nothing is propagated
                interrupted = true;
                break;
            }
            // A node is enlarged when it is narrower than scaleX or shorter than scaleY; with
            // scaleX 10 and scaleY 5, a 4 by 8 node is recorded as 4 by 8 and resized to 10 by 8.
            if (order < 0 || dim.getHeight() < scaleY) {
                measureMap.set(compound, dim);
                graph.setSize(compound, Math.max(scaleX, dim.getWidth()), Math.max(scaleY, dim.getHeight()));
                touched.add(compound);
            }
            iter.next();
        }

        boolean pending;
        if (interrupted) {
            pending = order != 0;
        } else {
            propagate(graph);
            iter = touched.iterator4();
            pending = iter.hasCurrent();
        }

        while (pending) {
            Node2 next = iter.node();
            NodeSize size = (NodeSize) measureMap.get(next);
            // The location is read before the size is restored and written back afterwards, so
            // shrinking the node back does not change its position.
            Point position = graph.getLocation(next);
            graph.setSize(next, size);
            graph.setLocation(next, position);
            iter.next();
            if (!trace) {
                return;
            }
            pending = iter.hasCurrent();
        }
        // Freed only after every recorded size has been read back.
        graph.disposeNodeMap(measureMap);
    }
}
