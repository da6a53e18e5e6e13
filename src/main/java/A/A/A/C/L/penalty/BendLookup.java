package A.A.A.C.L.penalty;

import app.graph2.Rect;

import java.util.List;

/**
 * Lookup of the items that belong to a constraint or lie in an area.
 */
public interface BendLookup {

    /**
     * Returns the items for the given constraint.
     *
     * @param constraint The constraint.
     * @return The items for the constraint.
     */
    List<Object> listLanes(Constraint constraint);

    /**
     * Returns the items for the given rectangle.
     *
     * @param rect The rectangle.
     * @return The items for the rectangle.
     */
    List<Object> listLanesIn(Rect rect);

    /**
     * Returns the bounds of this lookup.
     *
     * @return The bounding rectangle.
     */
    Rect getBounds();
}
