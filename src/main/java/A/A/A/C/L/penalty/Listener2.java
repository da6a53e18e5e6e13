package A.A.A.C.L.penalty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the coarse search of one path search ({@link SearchState}) found: whether a direct path
 * exists, the start and goal cells, the cells and obstacles of the corridor between them (those
 * met going forward from the start and backward from the goal), the remaining steps of each
 * group of cells, and the largest weights met on the corridor.
 */
class Listener2 {

    private boolean found;
    private Constraint start;
    private Constraint goal;
    private final Set<Object> forward = new LinkedHashSet<>();
    private final Set<Object> backward = new LinkedHashSet<>();
    private final Map<Object, Integer> costs = new HashMap<>();
    private final List<Object> nodes = new ArrayList<>();
    private double maxA;
    private double maxB;
    private double maxC;

    void setFound(boolean found) {
        this.found = found;
    }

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
        costs.put(group, Integer.valueOf(steps));
    }

    /**
     * Records a cell of the corridor's best paths.
     */
    void addNode(Constraint cell) {
        nodes.add(cell);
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
}
