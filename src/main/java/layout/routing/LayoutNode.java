package layout.routing;

import app.layout.ColumnInfo;

import javax.annotation.Nullable;

/**
 * A swim lane of the layered layout: the nodes assigned to it are placed side by side in one
 * column. Lanes are ordered by rank, then by their client objects; a fixed lane keeps its rank
 * while the layout orders the others.
 */
public class LayoutNode implements Comparable<Object> {

    @Nullable
    private final Object client;
    private int rank;
    private boolean fixed;
    /**
     * This stays -1 until setIndex is called. Until then, measureFor reports the range -1 to -1.
     */
    private int index = -1;
    private double leftInset;
    private double rightInset;
    private double minimumWidth;
    private boolean compact;
    private double x;
    private double width;

    /**
     * The rank and fixed flag are stored as given, with no range check.
     */
    public LayoutNode(@Nullable Object client, int rank, boolean fixed) {
        this.client = client;
        this.rank = rank;
        this.fixed = fixed;
    }

    /** A lane ordered by its client alone. */
    public LayoutNode(@Nullable Object client) {
        this(client, 0, false);
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * The position of this lane among all lanes, as the layout computed it; -1 while no layout
     * placed the lane.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Orders by rank, then by the client objects when they are comparable.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(Object o) {
        // Passing anything that is not a LayoutNode throws ClassCastException.
        LayoutNode other = (LayoutNode) o;
        if (rank != other.rank) {
            // Ranks are compared rather than subtracted, so extreme ranks cannot overflow. For
            // example, Integer.MIN_VALUE minus 1 would wrap to a positive number and reverse the
            // order.
            return rank < other.rank ? -1 : 1;
        }
        // Only clients of the same class that implement Comparable are compared. This requires the
        // other client to be non-null; this lane's client must also be non-null to pass the
        // instanceof test.
        if (client instanceof Comparable && other.client != null && client.getClass() == other.client.getClass()) {
            return ((Comparable) client).compareTo(other.client);
        }
        // Lanes of equal rank with a null client, a non-comparable client or clients of different
        // classes tie. A stable sort keeps them in their given order.
        return 0;
    }

    /** The room kept free between the lane's left border and its leftmost node. */
    public double getLeftInset() {
        return leftInset;
    }

    public void setLeftInset(double leftInset) {
        this.leftInset = leftInset;
    }

    /** The room kept free between the lane's rightmost node and its right border. */
    public double getRightInset() {
        return rightInset;
    }

    public void setRightInset(double rightInset) {
        this.rightInset = rightInset;
    }

    public double getMinimumWidth() {
        return minimumWidth;
    }

    public void setMinimumWidth(double minimumWidth) {
        this.minimumWidth = minimumWidth;
    }

    /**
     * Whether the lane is moved against the lane before it; a lane that is not compact keeps the
     * place its nodes were given where it does not overlap that lane.
     */
    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /** The left border of the lane, as the layout computed it. */
    public double getX() {
        return x;
    }

    /** The width of the lane, as the layout computed it. */
    public double getWidth() {
        return width;
    }

    /** Sets the place the layout computed for the lane. */
    void setBounds(double x, double width) {
        this.x = x;
        this.width = width;
    }

    /**
     * The lane indices that this lane covers in the given row of a partition grid: a lane covers
     * its own place in every row.
     */
    IndexRange measureFor(ColumnInfo row) {
        // The row is not read. The result is the same single index for every row.
        return new IndexRange(index, index);
    }
}
