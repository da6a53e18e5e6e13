package app.graph.cluster;

/**
 * The shared switch array that the classes of this package read before their loops. It is
 * installed once, non-null, when the class initializes; with null, the methods that read it take
 * their alternate branches instead of the normal paths (as with {@link app.graph2.Guard#getGuard()}).
 * Every accessor returns the same array.
 */
final class Diagram {

    private static int[] switches;

    static {
        if (switches == null) {
            switches = new int[3];
        }
    }

    private Diagram() {
    }

    static int[] getSwitches() {
        return switches;
    }

    static int[] getFlags() {
        return switches;
    }

    static int[] flags() {
        return switches;
    }

    static int[] markers() {
        return switches;
    }

    static int[] state() {
        return switches;
    }

    static int[] sentinel() {
        return switches;
    }
}
