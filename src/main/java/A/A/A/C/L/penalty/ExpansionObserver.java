/*
 * Declares four callbacks, each handed a Constraint; onPath also gets the path as a list.
 */
package A.A.A.C.L.penalty;

import java.util.List;

public interface ExpansionObserver {

    void onStart(Constraint weights);

    void onPath(Constraint weights, List<Object> path);

    void onVisit(Constraint current);

    void onFinish(Constraint weights);
}
