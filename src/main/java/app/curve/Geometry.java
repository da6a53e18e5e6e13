package app.curve;

import app.graph2.EdgeIterator;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Reader;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A radial tree layout: the root stands
 * in the centre and the nodes of each depth of a breadth-first tree on a ring around it, each
 * subtree on a wedge of its parent's wedge in proportion to its leaves. Settings are polar: x
 * runs along the radius, y along the angle.
 */
public class Geometry
{
    /**
     * The least ring of each node, bound by the layout data GraphStyle; no line shows how the
     * layout would use it, so the layout does not read it.
     */
    public static final Key<Integer> NODE_DEPTH_KEY = new Key<Integer>(Integer.class, Geometry.class, "NodeDepth");

    /**
     * A {@link Route} of each node, bound by the layout data GraphStyle; no line shows what a Route
     * holds or how the layout would use it, so the layout does not read it.
     */
    public static final Key<Route> NODE_POSITION_KEY = new Key<Route>(Route.class, Geometry.class, "NodePosition");

    /** The value type of {@link #NODE_POSITION_KEY}; no line calls a member of it. */
    public static final class Route
    {
    }

    private double x;
    private double y;
    private double width;
    private double height;
    private Object key;
    private EdgeKind kind;

    /** The least radius of the first ring (a guess: no caller shows what x means). */
    public void setX(double x) {
        this.x = x;
    }

    /** The angle (in radians) at which the wedge of the root's first child starts (a guess). */
    public void setY(double y) {
        this.y = y;
    }

    /** The least distance between two neighbours on one ring. */
    public void setWidth(double width) {
        this.width = width;
    }

    /** The least distance between two rings, beyond the room that their nodes take. */
    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * How the edges are drawn. The callers set only {@link Helpers#POLYLINE}, and a laid out copy's
     * edges have no bends, so there is nothing to keep.
     */
    public void setShape(byte shape) {
    }

    /** The key of the reader that marks the root when the kind is {@link EdgeKind#CUSTOM}. */
    public void setKey(Object key) {
        this.key = key;
    }

    /** How the root is chosen: CUSTOM takes the node that the reader under the key marks. */
    public void setKind(@Nonnull EdgeKind kind) {
        this.kind = kind;
    }

    /** Room added to the radius of every ring (half the ring distance is a guess). */
    protected double getExtraRadius() {
        return height / 2;
    }

    /** Lays out the graph's nodes that the root reaches; the others keep their place. */
    public void apply(@Nonnull Graph graph) {
        // An empty graph has no root to start from.
        if (graph.isEmpty()) {
            return;
        }
        Node2 root = findRoot(graph);
        List<Node2> order = new ArrayList<Node2>();
        Map<Node2, Node2> parent = new HashMap<Node2, Node2>();
        List<Integer> depth = new ArrayList<Integer>();
        order.add(root);
        depth.add(0);
        // The root is its own parent, so the breadth-first walk never adds it again.
        parent.put(root, root);
        // The order grows while it is walked. Depth stays parallel to it and never falls along it.
        for (int i = 0; i < order.size(); i++) {
            Node2 v = order.get(i);
            for (EdgeIterator it = v.edges(); it.hasMore(); it.advance()) {
                Node2 w = it.currentEdge().opposite(v);
                if (!parent.containsKey(w)) {
                    parent.put(w, v);
                    order.add(w);
                    depth.add(depth.get(i) + 1);
                }
            }
        }
        // leaves below each node, from the deepest up, and the widest node of each ring
        Map<Node2, Double> leaves = new HashMap<Node2, Double>();
        // Depths never fall along the order, so the last node holds the deepest ring.
        int rings = depth.get(order.size() - 1) + 1;
        double[] size = new double[rings];
        // In reverse order every child comes before its parent, so a parent's count is whole when
        // reached.
        for (int i = order.size() - 1; i >= 0; i--) {
            Node2 v = order.get(i);
            // A node without children counts as one leaf; a parent holds the sum of its children.
            double count = Math.max(1, leaves.getOrDefault(v, 0.0));
            leaves.put(v, count);
            // The root is skipped because its parent is itself.
            if (i > 0) {
                leaves.merge(parent.get(v), count, Double::sum);
            }
            // A ring's size is the diagonal of its largest node.
            size[depth.get(i)] = Math.max(size[depth.get(i)], Math.hypot(graph.getWidth(v), graph.getHeight(v)));
        }
        // wedges from the root outwards; then the least radius of each ring
        Map<Node2, double[]> wedge = new HashMap<Node2, double[]>();
        // The wedge holds its start, its span and the start of its next child's wedge.
        wedge.put(root, new double[] {y, 2 * Math.PI, y});
        double[] radius = new double[rings];
        for (int i = 1; i < order.size(); i++) {
            Node2 v = order.get(i);
            double[] p = wedge.get(parent.get(v));
            // Shares follow leaves: a parent of span 2 pi with 4 leaves gives a 1-leaf child pi/2.
            double share = p[1] * leaves.get(v) / leaves.get(parent.get(v));
            wedge.put(v, new double[] {p[2], share, p[2]});
            // Siblings take consecutive wedges in walk order.
            p[2] += share;
            int d = depth.get(i);
            // two neighbours on the ring need their chord: the angle share at this radius
            radius[d] = Math.max(radius[d], (size[d] + width) / (2 * Math.sin(Math.min(share, Math.PI) / 2)));
        }
        for (int d = 1; d < rings; d++) {
            // A ring clears the previous one by half of both sizes, plus height and the extra
            // radius.
            double least = radius[d - 1] + (size[d - 1] + size[d]) / 2 + height + getExtraRadius();
            // The x setting bounds only the first ring.
            radius[d] = Math.max(radius[d], d == 1 ? Math.max(least, x) : least);
        }
        double cx = graph.getCenterX(root);
        double cy = graph.getCenterY(root);
        // The root keeps its centre; nodes the root does not reach are left untouched.
        for (int i = 1; i < order.size(); i++) {
            Node2 v = order.get(i);
            double[] w = wedge.get(v);
            double angle = w[0] + w[1] / 2;
            double r = radius[depth.get(i)];
            graph.setCenter(v, cx + r * Math.cos(angle), cy + r * Math.sin(angle));
        }
    }

    /** The node that the reader marks; the first node where none is marked. */
    private Node2 findRoot(Graph graph) {
        // Marks are read only for the CUSTOM kind with a key set.
        Reader marks = kind == EdgeKind.CUSTOM && key != null ? graph.getReader(key) : null;
        for (NodeIterator it = graph.nodeIterator(); marks != null && it.hasMore(); it.advance()) {
            if (marks.readBoolean(it.current2())) {
                return it.current2();
            }
        }
        return graph.firstNode();
    }

    /**
     * A point in the layout's polar settings: x along the radius, y the angle (in radians), as the
     * curve builders of app.curve join them.
     */
    static final class Point
    {
        final double x;
        final double y;

        private Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        static Point of(double x, double y) {
            return new Point(x, y);
        }

        /**
         * Whether the other point's angle follows this one's within half a turn, so that the
         * shorter way from this point to the other runs with the angle.
         */
        boolean isBefore(Point other) {
            // Angle 0.1 to 6.2 turns 6.1, over pi, so this gives false.
            return turn(other.y - y) <= Math.PI;
        }

        /**
         * The angle swept from angle a to angle b: with the angle (0 to a full turn) when
         * forward, against it (0 to minus a full turn) otherwise.
         */
        static double delta(double a, double b, boolean forward) {
            double d = turn(b - a);
            // A zero sweep stays zero rather than becoming minus a full turn.
            return forward || d == 0 ? d : d - 2 * Math.PI;
        }

        /** The angle a, turned into [0, 2 pi). */
        private static double turn(double a) {
            // Java's remainder keeps the sign of a, so -0.5 becomes 2 pi - 0.5.
            double t = a % (2 * Math.PI);
            return t < 0 ? t + 2 * Math.PI : t;
        }
    }
}
