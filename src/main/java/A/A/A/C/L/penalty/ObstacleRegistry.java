package A.A.A.C.L.penalty;

import app.graph2.Node2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The obstacles of the routing grid state ({@link LineLayout}): the areas its extensions added,
 * either those of nodes or all the others (labels, obstacle areas, waypoints).
 */
public class ObstacleRegistry {

    private final LineLayout state;

    public ObstacleRegistry(@Nonnull LineLayout state) {
        this.state = state;
    }

    /**
     * The obstacles of nodes, or the obstacles of no node.
     */
    @Nonnull
    public List<Object> listObstacles(boolean nodes) {
        List<Object> obstacles = new ArrayList<>();
        for (Object item : state.getWrappers()) {
            // Each wrapper lands in exactly one of the two lists, depending on whether its node is
            // a Node2.
            if (isNodeObstacle(item) == nodes) {
                obstacles.add(item);
            }
        }
        return obstacles;
    }

    /**
     * The obstacles of the kind that a move from one cell into the next enters through the given
     * domain: those at the next cell, not at the cell left, that the domain touches.
     */
    @Nonnull
    public Iterator<Object> query(@Nonnull Constraint from, @Nonnull Constraint to, @Nonnull Domain domain,
                                  boolean nodes) {
        // Obstacles already related to the cell being left are skipped, so a move inside an
        // obstacle does not count as entering it again.
        List<Object> left = state.getRelated(from);
        return state.getRelated(to).stream()
            .filter(item -> isNodeObstacle(item) == nodes && !left.contains(item)
                && Domain.intersects(((PathNode) item).getBounds(), domain))
            .iterator();
    }

    /**
     * The obstacles a query yields, as a list.
     */
    @Nonnull
    public List<Object> collect(@Nonnull Iterator<Object> matches) {
        List<Object> list = new ArrayList<>();
        // This drains the iterator, so the same query cannot be collected twice.
        matches.forEachRemaining(list::add);
        return list;
    }

    private static boolean isNodeObstacle(Object item) {
        // A PathNode with a null payload counts as a non-node obstacle.
        return ((PathNode) item).getNode() instanceof Node2;
    }
}
