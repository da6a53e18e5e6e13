/*
 * Finds graph nodes near a pointer position or within a rectangle by testing the location of each
 * child node of the graph, with tolerances scaled by the tool context.
 */
package app.binding;

import app.geometry.Bounds;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.QueryIterable;
import app.util.Views;
import app.view.input.CellLookup;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

final class NearestNodeFinder2 implements CellLookup {
    private final Component2 graph;

    public NearestNodeFinder2(Component2 graph) {
        this.graph = graph;
    }

    @Override
    public final GraphNode cellAt(ToolContext context, @Nonnull Point point) {
        double minSqrDistance = Double.MAX_VALUE;
        GraphNode nearest = null;
        String guard = ControlFlags.getGuardToken();
        double scale = context.getScale();
        // Squared limit of 1.5 × scale², i.e. a distance under about 1.22 × scale. Example: scale
        // 2 gives 6, so a node offset by (2, 1), with squared distance 5, qualifies, while one
        // offset by (3, 0), with 9, does not.
        double maxSqrDistance = scale * (scale * 1.5);
        Iterator iterator = graph.getChildren().iterator();

        double diffX;
        do {
            if (!iterator.hasNext()) {
                return nearest;
            }

            GraphNode node = (GraphNode) iterator.next();
            diffX = node.getLocation().getX() - point.x;
            if (guard != null) {
                return node;
            }

            double diffY = node.getLocation().getY() - point.y;
            double sqrDist = diffX * diffX + diffY * diffY;
            // Both comparisons are strict: among equally distant nodes the first in child order is
            // kept, and with none in range the result is null.
            if (sqrDist < maxSqrDistance && sqrDist < minSqrDistance) {
                nearest = node;
                minSqrDistance = sqrDist;
            }
        } while (guard == null);

        return nearest;
    }

    @Override
    public final QueryIterable<GraphNode> cellsOf(ToolContext context, @Nonnull Bounds bounds) {
        List ret = null;
        String guard = ControlFlags.getGuardToken();
        Iterator iterator = graph.getChildren().iterator();

        while (true) {
            if (iterator.hasNext()) {
                GraphNode node = (GraphNode) iterator.next();
                if (guard != null) {
                    break;
                }

                // A node counts when a circle of radius context.getScale() around its location
                // touches the bounds.
                if (bounds.intersectsCircle(PointUtils.toPoint(node.getLocation()), context.getScale())) {
                    if (ret == null) {
                        // The list is created only on the first hit, sized to the child count, so
                        // a search without hits allocates nothing and returns QueryIterable.EMPTY.
                        ret = new ArrayList<>(graph.getChildren().size());
                    }

                    ret.add(node);
                }

                if (guard == null) {
                    continue;
                }
            }

            if (ret != null) {
                return Views.asQuery(ret);
            }

            break;
        }

        return QueryIterable.EMPTY;
    }
}
