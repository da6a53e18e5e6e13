package A.A.A.C.L.penalty;

import app.graph2.Rect;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the coarse search of one path search ({@link SearchState}) found: the start and goal
 * cells, the cells and obstacles of the corridor between them (those met going forward from the
 * start and backward from the goal), the remaining steps of each group of cells, and the largest
 * weights met on the corridor. The search driver {@code PathSolver} fills it; the search of
 * {@link Settings} runs no coarse search, so there it stays empty.
 */
class Listener2 {

    private Constraint start;
    private Constraint goal;
    /**
     * Linked sets keep the order in which cells were first met, and they drop repeats, so
     * recording a cell twice changes nothing.
     */
    private final Set<Object> forward = new LinkedHashSet<>();
    private final Set<Object> backward = new LinkedHashSet<>();
    /**
     * Keys are cells or group values. A key that is absent means the cell is off the corridor, so
     * isBlocked is false for it and getCount gives 0.
     */
    private final Map<Object, Integer> costs = new HashMap<>();
    /**
     * The largest weights stay 0 until PathSolver sets them.
     */
    private double maxA;
    private double maxB;
    private double maxC;
    private boolean found;

    Constraint getStart() {
        return start;
    }

    void setStart(Constraint start) {
        this.start = start;
    }

    Constraint getGoal() {
        return goal;
    }

    void setGoal(Constraint goal) {
        this.goal = goal;
    }

    /**
     * The box that spans the start and goal cells, null before both are known.
     */
    Rect getBox() {
        if (start == null || goal == null) {
            return null;
        }
        // For example, a start cell spanning (0,0)-(10,10) and a goal cell spanning (20,5)-(30,15)
        // give Rect(0, 0, 30, 15): x, y, width, height.
        double minX = Math.min(start.getMinX(), goal.getMinX());
        double minY = Math.min(start.getMinY(), goal.getMinY());
        return new Rect(minX, minY, Math.max(start.getMaxX(), goal.getMaxX()) - minX,
            Math.max(start.getMaxY(), goal.getMaxY()) - minY);
    }

    /**
     * Whether the coarse search found a way between start and goal that crosses no constrained
     * cell, so that it gave no corridor.
     */
    void setFound(boolean found) {
        this.found = found;
    }

    /**
     * Records a cell of the corridor that the coarse search chose near the goal.
     */
    void addNode(Constraint cell) {
        // This shares the backward set, so isAllowed and isExcluded also answer true for a
        // corridor cell recorded here.
        backward.add(cell);
    }

    /**
     * Records a cell or obstacle met going forward from the start.
     */
    void addForward(Object element) {
        forward.add(element);
    }

    /**
     * Records a cell or obstacle met going backward from the goal.
     */
    void addBackward(Object element) {
        backward.add(element);
    }

    /**
     * Sets the steps left to the goal from the group with the given value.
     */
    void setCost(Object group, int steps) {
        // A later call for the same group replaces its earlier steps.
        costs.put(group, Integer.valueOf(steps));
    }

    /**
     * Whether the coarse search gave the cell (or the group with this value) its steps left to
     * the goal: the cell lies on the corridor's best paths.
     */
    boolean isBlocked(Object cell) {
        return costs.containsKey(cell);
    }

    /**
     * The steps left to the goal from the cell: how many constrained groups of cells (cells that
     * lie in other obstacles than their neighbours) a path from there still has to cross at the
     * least; 0 for a cell off the corridor.
     */
    int getCount(Object cell) {
        Integer steps = costs.get(cell);
        return steps != null ? steps.intValue() : 0;
    }

    /**
     * Whether the coarse search met the cell (or obstacle) going forward from the start or backward
     * from the goal.
     */
    boolean isAllowed(Object cell) {
        return forward.contains(cell) || backward.contains(cell);
    }

    /**
     * Whether the cell is the start or the goal cell of the coarse search.
     */
    boolean isFixed(Object cell) {
        // The null check keeps a null cell from matching while start or goal is still unset.
        return cell != null && (cell == start || cell == goal);
    }

    /**
     * Whether the coarse search met the obstacle going forward from the start.
     */
    boolean hasBlocker(Object obstacle) {
        return forward.contains(obstacle);
    }

    /**
     * Whether the coarse search met the obstacle going backward from the goal.
     */
    boolean isExcluded(Object obstacle) {
        return backward.contains(obstacle);
    }

    double getMaxA() {
        return maxA;
    }

    void setMaxA(double maxA) {
        this.maxA = maxA;
    }

    double getMaxB() {
        return maxB;
    }

    void setMaxB(double maxB) {
        this.maxB = maxB;
    }

    double getMaxC() {
        return maxC;
    }

    void setMaxC(double maxC) {
        this.maxC = maxC;
    }

    /**
     * Whether the coarse search met every one of the given obstacles (areas or the elements they
     * stand for) on the corridor: a path has to cross them anyway, so crossing them costs nothing.
     * False for an empty or null list.
     */
    boolean isIgnored(List<?> obstacles) {
        if (obstacles == null || obstacles.isEmpty()) {
            return false;
        }
        for (Object obstacle : obstacles) {
            if (!isOnCorridor(obstacle)) {
                return false;
            }
        }
        return true;
    }

    private boolean isOnCorridor(Object obstacle) {
        // An area counts as met when either the area itself or the element it stands for was
        // recorded.
        Object element = obstacle instanceof PathNode ? ((PathNode) obstacle).getPayload() : obstacle;
        return isAllowed(element) || isAllowed(obstacle);
    }
}
