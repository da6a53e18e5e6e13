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

    /** True when both handles hang from the same handle. */
    static boolean inSameGroup(ElementHandle a, ElementHandle b) {
        return a.getParent() == b.getParent();
    }

    /**
     * The ancestors (or the handles themselves) of a and b that hang from one handle: the two
     * elements below the lowest common one that hold a and b; one and the same where one handle
     * holds the other.
     */
    static Element2[] distinctAncestors(ElementHandle a, ElementHandle b) {
        // The deeper handle is lifted first so both stand at one depth, then the two climb in
        // step.
        int da = depth(a);
        int db = depth(b);
        for (; da > db; da--) {
            a = a.getParent();
        }
        for (; db > da; db--) {
            b = b.getParent();
        }
        // This stops where both hang from one handle, or where one held the other and they have
        // met.
        while (a != b && a.getParent() != b.getParent()) {
            a = a.getParent();
            b = b.getParent();
        }
        return new Element2[] {a, b};
    }

    /** The lowest handle that holds both (one of them where it holds the other). */
    static Element2 commonAncestor(Element2 a, Element2 b) {
        Element2[] below = distinctAncestors((ElementHandle) a, (ElementHandle) b);
        // When one holds the other both entries are that handle; otherwise the common handle is
        // their shared parent.
        return below[0] == below[1] ? below[0] : below[0].parent();
    }

    /**
     * The handle of the endpoint whose helper node goes into its group: the deeper of the two, the
     * source's where they lie equally deep; null where both hang from the same handle.
     */
    static Element2 choose(ElementHandle source, ElementHandle target) {
        if (inSameGroup(source, target)) {
            return null;
        }
        // When both lie equally deep, the source wins.
        return depth(target) > depth(source) ? target : source;
    }

    private static int depth(ElementHandle h) {
        int depth = 0;
        // The head counts as depth 0 and a top-level handle as depth 1.
        for (ElementHandle p = h.getParent(); p != null; p = p.getParent()) {
            depth++;
        }
        return depth;
    }

    private static void describe(ElementHandle handle, StringBuilder text) {
        if (handle == null) {
            return;
        }
        // A "*" marks a handle with no node, such as the head, giving for example "*[1, 2[3]]".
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
