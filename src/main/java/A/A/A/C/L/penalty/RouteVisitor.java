/*
 * One callback receiving an expansion, constraint, domain, path list and search state.
 */
package A.A.A.C.L.penalty;

import java.util.List;

public interface RouteVisitor {

	void process(Expansion penalty, Constraint constraint, Domain fixed, List<Object> path, SearchState bend);
}
