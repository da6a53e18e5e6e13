package A.A.A.C.L.penalty;

import app.layout.Attribute;

import javax.annotation.Nullable;

/**
 * The element of the point area that fixes an edge's end where exactly one candidate fits at its
 * node ({@link EdgeLabelPlacer}): an end at such a point, or at a fixed candidate, is fixed.
 */
class Marker {

    /**
     * Whether the candidate fixes the end with the given element at a point: the element is such
     * a point, or the candidate is a fixed one.
     */
    static boolean matches(@Nullable Object element, Attribute candidate) {
        // instanceof is false for a null element, so a null element matches only through a fixed
        // candidate.
        return element instanceof Marker || candidate.isFixed();
    }
}
