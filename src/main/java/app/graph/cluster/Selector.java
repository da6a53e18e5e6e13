package app.graph.cluster;

/** Helpers on the trees of handles ({@link RouteSolver}). */
final class Selector {

    private Selector() {
    }

    /** The tree as text: each handle's node, with the handles below it in brackets. */
    static String describe(RouteSolver tree) {
        StringBuilder text = new StringBuilder();
        describe(tree.getStartPort(), text);
        return text.toString();
    }

    private static void describe(ElementHandle handle, StringBuilder text) {
        if (handle == null) {
            return;
        }
        text.append(handle.getNode() == null ? "*" : String.valueOf(handle.getNode().getIndex()));
        if (!handle.isLeaf()) {
            text.append('[');
            boolean first = true;
            for (ElementHandle child : handle.getChildren()) {
                if (!first) {
                    text.append(", ");
                }
                first = false;
                describe(child, text);
            }
            text.append(']');
        }
    }
}
