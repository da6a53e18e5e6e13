package app.graph.cluster;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** Walks the trees of the cluster steps. */
final class EndpointStyleKind {

    private EndpointStyleKind() {
    }

    /**
     * Hands every element of the tree to the visitor, from the top element down, each element
     * before the ones below it and those in their order.
     */
    static void tempBounds(Visitor visitor, Context4 tree) {
        Deque<Element2> stack = new ArrayDeque<>();
        Element2 top = tree.getElement();
        // A tree with no top element visits nothing.
        if (top != null) {
            stack.push(top);
        }
        while (!stack.isEmpty()) {
            Element2 element = stack.pop();
            visitor.visit(element);
            List<? extends Element2> children = element.getChildren();
            // Children are pushed last to first, so the first child is popped and visited first.
            // This gives preorder without recursion, so deep trees cannot overflow the call stack.
            for (int i = children.size() - 1; i >= 0; i--) {
                stack.push(children.get(i));
            }
        }
    }
}
