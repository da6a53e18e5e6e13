package A.A.A.C.L.penalty;

import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;
import app.layout.Alignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cell of the routing grid: an axis-parallel rectangle that paths cross. The grid's extensions
 * attach their findings to a cell under a key (the obstacles that cover it, the label routes that
 * run through it, ...) with {@link #put(Object, Object)}; the cost stages read them with
 * {@link #get(Object)}.
 */
public class Constraint {

    /**
     * The four sides of a cell, where a path moving in one direction enters or leaves it.
     */
    public enum AnchorKind {
        TOP, RIGHT, BOTTOM, LEFT;

        /**
         * The side through which a path moving in the given direction enters a cell.
         */
        @Nonnull
        public static AnchorKind startOf(@Nonnull Alignment direction) {
            // A path enters through the side it would leave by moving the other way; moving RIGHT
            // enters through LEFT.
            return endOf(direction.opposite());
        }

        /**
         * The side through which a path moving in the given direction leaves a cell.
         */
        @Nonnull
        public static AnchorKind endOf(@Nonnull Alignment direction) {
            // Any direction other than UP, RIGHT or DOWN maps to LEFT.
            if (direction == Alignment.UP) {
                return TOP;
            } else if (direction == Alignment.RIGHT) {
                return RIGHT;
            } else if (direction == Alignment.DOWN) {
                return BOTTOM;
            }
            return LEFT;
        }
    }

    /**
     * The two ends of a cell: its least corner (top left) and its greatest (bottom right).
     */
    public enum Switches {
        START, END
    }

    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;
    private final Map<Object, Object> data = new HashMap<>();
    private Object visitor;
    private BendLookup lookup;
    private int rank;
    /**
     * The pre-router's eight lane nodes of the cell ({@link MazeRouter}), null until it builds
     * them.
     */
    MazeRouter.NetRoute route;
    /**
     * The distances the pre-router's last search reached at the cell's eight lane nodes, null
     * until a search filled them.
     */
    double[] costs;

    /**
     * Creates the cell between the given corners (in any order).
     */
    public Constraint(double x1, double y1, double x2, double y2) {
        // The corners are ordered so width and height are never negative. For example, (5,2,1,8)
        // gives x 1..5, y 2..8.
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }

    /**
     * The cell's number in its grid.
     */
    public int getRank() {
        return rank;
    }

    void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * The middle of the cell.
     */
    @Nonnull
    public Point getPosition() {
        return new Point((minX + maxX) * 0.5, (minY + maxY) * 0.5);
    }

    /**
     * The cell that spans the given cells.
     */
    @Nonnull
    public static Constraint fromPath(@Nonnull List<?> cells) {
        // An empty list leaves the bounds infinite, and the constructor's ordering then gives a
        // cell from minus to plus infinity. An item that is not a Constraint throws
        // ClassCastException.
        double x1 = Double.POSITIVE_INFINITY;
        double y1 = Double.POSITIVE_INFINITY;
        double x2 = Double.NEGATIVE_INFINITY;
        double y2 = Double.NEGATIVE_INFINITY;
        for (Object item : cells) {
            Constraint cell = (Constraint) item;
            x1 = Math.min(x1, cell.minX);
            y1 = Math.min(y1, cell.minY);
            x2 = Math.max(x2, cell.maxX);
            y2 = Math.max(y2, cell.maxY);
        }
        return new Constraint(x1, y1, x2, y2);
    }

    @Nonnull
    public Rect getBounds() {
        return new Rect(minX, minY, getWidth(), getHeight());
    }

    /**
     * The side of the cell as a domain: a horizontal one spans the cell's x values at the top or
     * bottom y, a vertical one its y values at the left or right x.
     */
    @Nonnull
    public Domain domainAt(@Nonnull AnchorKind side) {
        // y grows downward (see AttributeKeys.directionBetween), so TOP lies at minY. The last
        // flag is true only for the least sides, top and left.
        switch (side) {
            case TOP:
                return new Domain(new Interval(minX, maxX), minY, true, true);
            case BOTTOM:
                return new Domain(minX, maxX, maxY, true);
            case LEFT:
                return new Domain(new Interval(minY, maxY), minX, false, true);
            default:
                return new Domain(minY, maxY, maxX, false);
        }
    }

    /**
     * The corner of the cell at the given end, as a domain of no length (horizontal).
     */
    @Nonnull
    public Domain getLimit(@Nonnull Switches end) {
        // START is the least corner (minX, minY), END the greatest (maxX, maxY), each a horizontal
        // domain of no length.
        return end == Switches.START ? new Domain(new Interval(minX, minX), minY, true, true)
            : new Domain(maxX, maxX, maxY, true);
    }

    /**
     * The value stored under the key, or null.
     */
    @Nullable
    public Object get(@Nonnull Object key) {
        return data.get(key);
    }

    /**
     * A null value is stored, and get then returns null as for a missing key.
     */
    public void put(@Nonnull Object key, @Nullable Object value) {
        data.put(key, value);
    }

    /**
     * Same as put.
     */
    public void set(@Nonnull Object key, @Nullable Object value) {
        put(key, value);
    }

    public void remove(@Nonnull Object key) {
        data.remove(key);
    }

    /**
     * The nodes whose boxes cover the cell: the nodes among the areas that the grid's extensions
     * attached under {@link Accumulator#NODE_BOXES}; an empty list where they attached none.
     */
    @Nonnull
    public static List<Object> getNodes(@Nonnull Constraint cell) {
        Object boxes = cell.get(Accumulator.NODE_BOXES);
        // An absent value or one that is not a List gives an empty list.
        if (!(boxes instanceof List)) {
            return Collections.emptyList();
        }
        List<Object> nodes = new ArrayList<>();
        for (Object box : (List<?>) boxes) {
            // Boxes that are PathNodes are taken as their node; anything that is not a Node2 is
            // dropped, and a node is listed once.
            Object node = box instanceof PathNode ? ((PathNode) box).getNode() : box;
            if (node instanceof Node2 && !nodes.contains(node)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * The nodes whose obstacle areas (the node grown by the distance that edges keep from it), but
     * not their boxes, cover the cell, as attached under {@link Accumulator#NODES}; an empty list
     * where none were attached.
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public static List<Object> getEdges(@Nonnull Constraint cell) {
        Object nodes = cell.get(Accumulator.NODES);
        // The stored list itself is returned, unchecked and uncopied, so changes to it show in the
        // cell.
        return nodes instanceof List ? (List<Object>) nodes : Collections.emptyList();
    }

    /**
     * The grid the cell belongs to, null for a cell of no grid.
     */
    @Nullable
    public BendLookup getLookup() {
        return lookup;
    }

    void setLookup(@Nullable BendLookup lookup) {
        this.lookup = lookup;
    }

    /**
     * Attaches the object that watches the cell for the running layout (its crossing detector).
     */
    public void addVisitor(@Nullable Object visitor) {
        // A cell holds one visitor; a second call replaces the first.
        this.visitor = visitor;
    }

    @Nullable
    public Object getVisitor() {
        return visitor;
    }
}
