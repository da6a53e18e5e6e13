/*
 * Combines child step factories: create asks the subclass for a node's children and adds each
 * child's result into the caller's accumulator. With no children, that accumulator comes back as
 * it was.
 */
package app.layout2;

import java.util.List;

abstract class ChildrenForce implements StepFactory {
    @Override
    public Vector2D create(LayoutNode node, LayoutContext src, ForceAccumulator values) {
        List entries = children(node, src);
        if (entries == null || entries.isEmpty()) return values;
        ForceAccumulator append = new Point3F();
        for (int i = 0; i < entries.size(); i++) {
            StepFactory sc = (StepFactory)entries.get(i);
            // Cleared before each child, so one child's scratch output never leaks into the next
            // child's result.
            append.reset();
            values.add(sc.create(node, src, append));
        }
        return values;
    }  // end of create()


    protected abstract List<Object> children(LayoutNode n, LayoutContext src);
}
