package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.layout.Graph;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree stage of the orthogonal layout: a graph that is a tree of at least the least subtree
 * size is taken whole ({@link #acceptsNode}) and laid out as a tree ({@link #removeNode}): the
 * node with the most edges is the root, each level a row, the leaves in depth-first order one
 * column each and a parent over the middle of its children, all on the grid; an edge runs from
 * the parent half a row down, across, and down to the child. The rows run in the stage's
 * direction ({@link #getSpacing()}, a {@link Direction} code; auto-detect is top to bottom).
 * Other graphs it leaves to the orthogonal layout.
 */
class TreeLayoutAlgorithm extends AbstractTreeLayout {

    private final int gridSize;
    private final Callback packingStage;
    private boolean accepted;

    TreeLayoutAlgorithm(boolean placeEdgeLabels, boolean placeNodeLabels, int gridSize, byte orientation,
            boolean compactArrangement, Object unused, Callback packingStage, boolean rooted) {
        // A grid size below 1 becomes 1, so cell and place always divide by a positive unit.
        this.gridSize = Math.max(1, gridSize);
        this.packingStage = packingStage;
        setSpacing(orientation);
        setRooted(rooted);
    }

    /** True for a connected graph without cycles of at least the least subtree size. */
    boolean takes(Graph graph) {
        int n = graph.nodeCount();
        // A tree on n nodes has n − 1 edges. With that count, reaching all n nodes also rules out
        // cycles; for example 4 nodes, 3 edges and 4 reached is a tree.
        if (n < Math.max(2, getMinSubtreeSize()) || graph.edgeCount() != n - 1) {
            return false;
        }
        return reach(graph, graph.getNodeArray()[0], new HashMap<>()) == n;
    }

    private static int reach(Graph graph, Node2 start, Map<Node2, Node2> parent) {
        ArrayDeque<Node2> queue = new ArrayDeque<>();
        // The root maps to null, so containsKey, not get, is what tells whether a node has been
        // visited.
        parent.put(start, null);
        queue.add(start);
        int count = 0;
        while (!queue.isEmpty()) {
            Node2 v = queue.poll();
            count++;
            for (app.graph2.EdgeIterator it = v.edges(); it.ok(); it.next()) {
                Node2 w = it.edge().opposite(v);
                if (!parent.containsKey(w)) {
                    parent.put(w, v);
                    queue.add(w);
                }
            }
        }
        return count;
    }

    @Override
    public boolean acceptsNode(Graph graph) {
        // The answer is kept so that removeNode lays out only a graph this call took.
        accepted = takes(graph);
        return accepted;
    }

    /** Lays the graph out as a tree when it was taken whole. */
    @Override
    public void removeNode(Graph graph) {
        if (!accepted) {
            return;
        }
        // Reset, so a later call without acceptsNode does nothing.
        accepted = false;
        Node2 root = null;
        for (Node2 v : graph.getNodeArray()) {
            // The strict comparison keeps the first node of the highest degree.
            if (root == null || v.degree() > root.degree()) {
                root = v;
            }
        }
        Map<Node2, Node2> parent = new HashMap<>();
        reach(graph, root, parent);
        Map<Node2, List<Node2>> children = new HashMap<>();
        for (Node2 v : graph.getNodeArray()) {
            children.put(v, new ArrayList<>());
        }
        for (Node2 v : graph.getNodeArray()) {
            // Only the root has no parent.
            if (parent.get(v) != null) {
                children.get(parent.get(v)).add(v);
            }
        }
        double width = 0;
        double height = 0;
        for (Node2 v : graph.getNodeArray()) {
            width = Math.max(width, graph.getWidth(v));
            height = Math.max(height, graph.getHeight(v));
        }
        // Any direction other than left-to-right or right-to-left, including auto-detect, lays the
        // rows out vertically.
        boolean vertical = getSpacing() != (byte) Direction.LEFT_TO_RIGHT.getCode()
                && getSpacing() != (byte) Direction.RIGHT_TO_LEFT.getCode();
        double column = cell(vertical ? width : height);
        // The row is an even number of grid units, so half a row also lies on the grid. With grid
        // 10 and height 25, the row is 2 × 10 × ceil(2.25) = 60.
        double row = 2 * cell((vertical ? height : width) / 2);
        Map<Node2, double[]> at = new HashMap<>();
        place(root, 0, new double[] {0}, children, at, column, row);
        for (Node2 v : graph.getNodeArray()) {
            Point p = turn(at.get(v)[0], at.get(v)[1]);
            graph.setCenter(v, p.getX(), p.getY());
        }
        for (Edge e : graph.getEdgeArray()) {
            boolean down = parent.get(e.target()) == e.source();
            double[] from = at.get(down ? e.source() : e.target());
            double[] to = at.get(down ? e.target() : e.source());
            List<Object> bends = new ArrayList<>();
            // A child straight under its parent gets no bends.
            if (from[0] != to[0]) {
                // Depths differ by one, so this is half a row below the parent, on the grid.
                double middle = (from[1] + to[1]) / 2;
                bends.add(turn(from[0], middle));
                bends.add(turn(to[0], middle));
                // Bends are listed from parent to child; they are reversed when the edge runs from
                // child to parent, so that they go from source to target.
                if (!down) {
                    java.util.Collections.reverse(bends);
                }
            }
            graph.setBendPoints(e, new PointPath(bends));
            // Both ports sit at the node centers.
            graph.setSourceOffset(e, new Point(0, 0));
            graph.setTargetOffset(e, new Point(0, 0));
        }
    }

    /** Places the subtree: its leaves from the next free column on, the node over its children. */
    private void place(Node2 v, int depth, double[] next, Map<Node2, List<Node2>> children,
            Map<Node2, double[]> at, double column, double row) {
        List<Node2> kids = children.get(v);
        double x;
        if (kids.isEmpty()) {
            // Leaves take columns left to right in depth-first order; next is an array so the
            // whole recursion shares one counter.
            x = next[0];
            next[0] += column;
        } else {
            for (Node2 w : kids) {
                place(w, depth + 1, next, children, at, column, row);
            }
            double middle = (at.get(kids.get(0))[0] + at.get(kids.get(kids.size() - 1))[0]) / 2;
            // This snaps to the grid. Children at 0 and 50 with grid 10 give a middle of 25, and
            // round(2.5) = 3 gives 30.
            x = gridSize * Math.round(middle / gridSize);
        }
        at.put(v, new double[] {x, depth * row});
    }

    /** A whole number of grid units that holds the extent and one grid unit of space. */
    private double cell(double extent) {
        // With grid 10 and extent 25 this is 10 × ceil(35 / 10) = 40.
        return gridSize * Math.ceil((extent + gridSize) / gridSize);
    }

    /** The point of the top-to-bottom layout's (x, y) in the stage's direction. */
    private Point turn(double x, double y) {
        // Bottom-to-top mirrors y, left-to-right swaps the axes, and right-to-left swaps them and
        // mirrors the row axis.
        if (getSpacing() == (byte) Direction.BOTTOM_TO_TOP.getCode()) {
            return new Point(x, -y);
        } else if (getSpacing() == (byte) Direction.LEFT_TO_RIGHT.getCode()) {
            return new Point(y, x);
        } else if (getSpacing() == (byte) Direction.RIGHT_TO_LEFT.getCode()) {
            return new Point(-y, x);
        }
        return new Point(x, y);
    }

    /** The stage acts on whole trees only; the engine's later steps leave it nothing to do. */
    @Override
    public void updateNode(Graph graph) {
    }

    @Override
    public boolean isNodeVisible(Graph graph) {
        return isVisible();
    }

    /** The stage acts on whole trees only; the engine's later steps leave it nothing to do. */
    @Override
    public void layoutNode(Graph graph, LayoutContext context, Diagram hint) {
    }

    /** The stage acts on whole trees only; the engine's later steps leave it nothing to do. */
    @Override
    public void placeNode(Graph graph, LayoutContext context) {
    }

    /** The stage keeps no nodes from the engine's merging of edge chains. */
    @Override
    public Collection<Object> getNodes() {
        // A new empty list is made on every call.
        return new ArrayList<>();
    }
}
