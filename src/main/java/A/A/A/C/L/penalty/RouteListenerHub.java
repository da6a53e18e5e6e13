/*
 * Extends BendLookup with change notification for an area, route lookup by constraint or path
 * node, and a reset.
 */
package A.A.A.C.L.penalty;

import java.util.List;

import app.graph2.Rect;

public interface RouteListenerHub extends BendLookup {

    public void notifyChanged(List<Object> items, Rect area);

    public List<Object> findRoutes(Constraint constraint);

    public List<Object> findRoutesFor(PathNode node);

    public void reset();

}
